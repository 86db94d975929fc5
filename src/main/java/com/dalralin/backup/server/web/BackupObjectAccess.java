package com.dalralin.backup.server.web;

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
 *  (read and loaded by WebTaskBinding.ActionPermissions and WebTaskBinding.ObjectLoader).
 */
public interface BackupObjectAccess {
	/** The device path of the partition. */
	String getTargetName();
	void setTargetName(String value);
	/** The device path of the disk. */
	String getFileName();
	void setFileName(String value);
	/** The device path of the device. */
	String getPath();
	void setPath(String value);
	Host getHost();
	void setHost(Host value);
	/** The id of the host. */
	String getHostAddress();
	void setHostAddress(String value);
	Incremental getIncremental();
	void setIncremental(Incremental value);
	/**
	 * The id the request gave for the incremental.
	 */
	long getIncrementalId();
	void setIncrementalId(long value);
	Partition getPartition();
	void setPartition(Partition value);
	Disk getDisk();
	void setDisk(Disk value);
	BaseDevice getDevice();
	void setDevice(BaseDevice value);
	Set getSet();
	void setSet(Set value);
	/** The id of the disk safe (Set). */
	long getDiskId();
	void setDiskId(long value);
	StorageDisk getStorageDisk();
	/**
	 * The storage disk comes both as the object and as the path the request gave.
	 */
	String getStorageDiskPath();
	void setStorageDisk(StorageDisk value);
	void setStorageDiskPath(String value);
	Volume getVolume();
	void setVolume(Volume value);
	/**
	 * The name the request gave for the volume.
	 */
	String getVolumeName();
	void setVolumeName(String value);
	StoragePool getStoragePool();
	void setStoragePool(StoragePool value);
	/** The id of the storage pool. */
	String getStoragePoolName();
	void setStoragePoolName(String value);
	User getUser();
	void setUser(User value);
	/**
	 * The name the request gave for the user.
	 */
	String getUserName();
	void setUserName(String value);
	ScheduledTask getScheduledTask();
	void setScheduledTask(ScheduledTask value);
	/** The id of the scheduled task. */
	String getTaskName();
	void setTaskName(String value);
	ClusterNode getClusterNode();
	void setClusterNode(ClusterNode value);
	/** The id of the cluster node. */
	String getClusterNodeName();
	void setClusterNodeName(String value);
	MYSQLIncremental getMysqlIncremental();
	void setMysqlIncremental(MYSQLIncremental value);
	/**
	 * The id the request gave for the MySQL incremental.
	 */
	long getMysqlIncrementalId();
	void setMysqlIncrementalId(long value);
	MYSQLInstance getMysqlInstance();
	void setMysqlInstance(MYSQLInstance value);
	/** The id of the MySQL instance. */
	String getMysqlInstanceName();
	void setMysqlInstanceName(String value);
}
