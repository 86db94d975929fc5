/*
 * Persistent record of a storage directory: a path, a size limit held as a Quota, its usage, and
 * links to its pool and cluster node. The public constructors generate a fresh UUID. Without a
 * limit argument the disk keeps the Quota(-1L) set by the id constructor.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

/**
 * A directory that holds disk safes, in a storage pool, with a size limit and its usage.
 */
public class BaseStorageDisk extends BaseObject {
	private static final long serialVersionUID = 1L;

	public StorageDiskPeer peer;
	protected UUID storageDiskID;
	protected String path;
	protected Quota limit;
	protected long diskUsage;
	protected StoragePool storagePool;
	/**
	 * Only readable here; this class has no setter for it.
	 */
	protected ClusterNode clusterNode;

	protected BaseStorageDisk(UUID storageDiskID) {
		this.peer = new StorageDiskPeer();
		this.storageDiskID = storageDiskID;
		// Every disk starts with a limit object, which the two-argument constructor then replaces.
		this.limit = new Quota(-1L);
	}

	public BaseStorageDisk(String path) {
		this(new UUIDGenerator().generate());
		this.path = path;
	}

	public BaseStorageDisk(String path, Quota limit) {
		this(path);
		this.limit = limit;
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	@Override
	public String toString() {
		return path + " (" + storageDiskID + ")";
	}

	public UUID getStorageDiskID() {
		return storageDiskID;
	}

	protected void setStorageDiskID(UUID storageDiskID) {
		// Does not mark the object modified, unlike the public setters.
		this.storageDiskID = storageDiskID;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
		setModified(true);
	}

	public Quota getLimit() {
		return limit;
	}

	public void setLimit(Quota limit) {
		this.limit = limit;
		setModified(true);
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}

	public StoragePool getStoragePool() {
		return storagePool;
	}

	public void setStoragePool(StoragePool storagePool) {
		this.storagePool = storagePool;
		setModified(true);
	}

	/** The worker server whose disk this is; null on a stand-alone server. */
	public ClusterNode getClusterNode() {
		return clusterNode;
	}
}
