/*
 * Holds one data file record: its numeric id, its set, its partition and a storage disk that may
 * be null. Each instance creates its own OMDataFilePeer for persistence.
 */
package com.dalralin.backup.server.om;

/**
 * One data file of a partition's store in a set, kept on a storage disk.
 */
public class OMDataFile extends BaseObject {
	private static final long serialVersionUID = 1L;

	public OMDataFilePeer peer;
	protected long dataFileID;
	protected Set set;
	protected StorageDisk disk;
	protected Partition partition;

	/**
	 * Leaves every field unset; OMDataFilePeer.newObject uses it, and rs2Obj then fills the
	 * fields.
	 */
	protected OMDataFile() {
		this.peer = new OMDataFilePeer();
	}

	public OMDataFile(long dataFileID, Set set, StorageDisk disk, Partition partition) {
		this();
		this.dataFileID = dataFileID;
		this.set = set;
		this.disk = disk;
		this.partition = partition;
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	@Override
	public String toString() {
		return dataFileID + " " + partition + " " + set;
	}

	public long getDataFileID() {
		return dataFileID;
	}

	public Set getSet() {
		return set;
	}

	public StorageDisk getDisk() {
		return disk;
	}

	public Partition getPartition() {
		return partition;
	}
}
