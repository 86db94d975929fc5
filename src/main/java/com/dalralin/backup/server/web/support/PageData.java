package com.dalralin.backup.server.web.support;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;

/**
 *  The backup objects a screen works on, each with the name or id the request gave for it
 *  (read by PageDataParams, loaded by PageDataLoader).
 */
public interface PageData {
	/** The device path of the partition. */
	String getServerName();
	void setServerName(String val);
	/** The device path of the disk. */
	String getDescription();
	void setDescription(String val);
	/** The device path of the device. */
	String getOwnerName();
	void setOwnerName(String val);
	BaseDevice getBaseDevice();
	void setBaseDevice(BaseDevice baseDevice);
	/**
	 * Partition, disk, device and disk safe are looked up with the host, so the host must be
	 * loaded before them.
	 */
	Host getHost();
	void setHost(Host host);
	/** The id of the host. */
	String getHostName();
	/**
	 * Null when neither the request nor, with remember, the session gave a value. The same holds
	 * for the other string ids.
	 */
	void setHostName(String hostName);
	/**
	 * Looked up with the disk safe and the device chosen by PageDataLoader.deviceOf, so those must
	 * be loaded first.
	 */
	Incremental getIncremental();
	void setIncremental(Incremental incremental);
	/** The id of the incremental. */
	long getRequestCount();
	/**
	 * -1 when the request gave no numeric id. PageDataLoader then reports the id as not given.
	 */
	void setRequestCount(long val);
	Partition getPartition();
	void setPartition(Partition partition);
	Disk getDisk();
	void setDisk(Disk disk);
	Set getSet();
	void setSet(Set set);
	/** The id of the disk safe (Set). */
	long getStartTime();
	/**
	 * -1 when absent or not a number, as with the incremental's id.
	 */
	void setStartTime(long startTime);
	StorageDisk getStorageDisk();
	/** The path of the storage disk. */
	String getStorageName();
	void setStorageDisk(StorageDisk storageDisk);
	void setStorageName(String storageName);
	Volume getVolume();
	void setVolume(Volume volume);
	String getVolumeName();
	void setVolumeName(String volumeName);
	StoragePool getStoragePool();
	void setStoragePool(StoragePool storagePool);
	/** The id of the storage pool. */
	String getPoolName();
	void setPoolName(String poolName);
	User getUser();
	void setUser(User user);
	String getUserName();
	void setUserName(String userName);
	ScheduledTask getScheduledTask();
	void setScheduledTask(ScheduledTask scheduledTask);
	/** The id of the scheduled task. */
	String getTaskName();
	void setTaskName(String taskName);
	ClusterNode getClusterNode();
	void setClusterNode(ClusterNode clusterNode);
	/** The id of the cluster node. */
	String getClusterName();
	void setClusterName(String clusterName);
	/**
	 * Looked up with the MySQL instance, the host and the disk safe, so all three must be loaded
	 * first.
	 */
	MYSQLIncremental getMysqlIncremental();
	void setMysqlIncremental(MYSQLIncremental mysqlIncremental);
	/** The id of the MySQL incremental. */
	long getLastTransactionId();
	/**
	 * -1 when absent or not a number.
	 */
	void setLastTransactionId(long lastTransactionId);
	MYSQLInstance getMysqlInstance();
	void setMysqlInstance(MYSQLInstance mysqlInstance);
	/** The id of the MySQL instance. */
	String getInstanceName();
	void setInstanceName(String instanceName);
}
