/*
 * Persistent record of a storage pool: its id, its name and the cluster node it belongs to. Each
 * setter marks the object modified, and BaseObject.save clears that mark after saving.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

/**
 * A named group of storage disks, served by one cluster node (or the local server).
 */
public class BaseStoragePool extends BaseObject {
	private static final long serialVersionUID = 1L;

	public StoragePoolPeer peer;
	protected UUID storagePoolID;
	protected String storagePoolName;
	protected ClusterNode clusterNode;

	/**
	 * The only constructor, so the name and node stay null until their setters run.
	 */
	protected BaseStoragePool(UUID storagePoolID) {
		this.peer = new StoragePoolPeer();
		this.storagePoolID = storagePoolID;
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	@Override
	public String toString() {
		return storagePoolName + " (" + storagePoolID + ")";
	}

	public UUID getStoragePoolID() {
		return storagePoolID;
	}

	public void setStoragePoolID(UUID storagePoolID) {
		// Public and marking the object modified, as in BaseClusterNode, while Host, Set and
		// StorageDisk keep their id setters protected and unmarked.
		this.storagePoolID = storagePoolID;
		setModified(true);
	}

	public String getStoragePoolName() {
		return storagePoolName;
	}

	public void setStoragePoolName(String storagePoolName) {
		this.storagePoolName = storagePoolName;
		setModified(true);
	}

	public ClusterNode getClusterNode() {
		return clusterNode;
	}

	public void setClusterNode(ClusterNode clusterNode) {
		this.clusterNode = clusterNode;
		setModified(true);
	}
}
