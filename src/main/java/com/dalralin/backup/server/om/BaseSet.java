/*
 * Persistent record of a disk safe. The id constructor leaves diskUsage at -1. The constructor for
 * a new set passes setID -1, stamps the creation time and starts usage at 0. Compression type,
 * encryption type and key size are fixed at creation, as this class has no setters for them. The
 * deleted and encrypt-init states are bits of flags, and each of their setters updates the bit and
 * then marks the object modified.
 */
package com.dalralin.backup.server.om;

import java.util.Date;

/**
 * A disk safe (backup set) of a host: where it is stored, how its blocks are compressed and
 * encrypted, how much free space it may keep, and its usage.
 */
public class BaseSet extends BaseObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Distinct bits, so both can be set at once.
	 */
	public static final int DELETED = 1;
	public static final int ENCRYPT_INIT_DONE = 2;

	public SetPeer peer;
	protected long setID;
	/**
	 * Set only by the constructor; this class has no setter for it.
	 */
	protected Host host;
	protected StorageDisk storageDisk;
	protected long diskUsage;
	protected int compressionType;
	protected int compressionLevel;
	protected int encryptionType;
	protected int encryptionKeySize;
	protected double maxFreeSpace;
	protected int flags;
	protected Date timeSetCreated;

	protected BaseSet(long setID) {
		this.peer = new SetPeer();
		this.setID = setID;
		this.diskUsage = -1L;
	}

	public BaseSet(Host host, int compressionType, int compressionLevel, int encryptionType, int encryptionKeySize) {
		this(-1L);
		this.host = host;
		this.compressionType = compressionType;
		this.compressionLevel = compressionLevel;
		this.encryptionType = encryptionType;
		this.encryptionKeySize = encryptionKeySize;
		this.timeSetCreated = new Date();
		// Overrides the -1 left by this(-1L), so a new set starts at zero usage.
		this.diskUsage = 0L;
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	@Override
	public String toString() {
		return setID + " (" + host + ")";
	}

	public long getSetID() {
		return setID;
	}

	protected void setSetID(long setID) {
		// Does not mark the object modified, unlike the public setters.
		this.setID = setID;
	}

	public Host getHost() {
		return host;
	}

	public StorageDisk getStorageDisk() {
		return storageDisk;
	}

	public void setStorageDisk(StorageDisk storageDisk) {
		this.storageDisk = storageDisk;
		setModified(true);
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}

	public int getCompressionType() {
		return compressionType;
	}

	public int getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
		setModified(true);
	}

	public int getEncryptionType() {
		return encryptionType;
	}

	public int getEncryptionKeySize() {
		return encryptionKeySize;
	}

	public double getMaxFreeSpace() {
		return maxFreeSpace;
	}

	public void setMaxFreeSpace(double maxFreeSpace) {
		this.maxFreeSpace = maxFreeSpace;
		setModified(true);
	}

	public void setDeleted(boolean deleted) {
		this.flags = Util.setBits(flags, deleted, DELETED);
		setModified(true);
	}

	public boolean isEncryptInitDoneFinished() {
		return Util.getBits(flags, ENCRYPT_INIT_DONE);
	}

	public void setEncryptInitDone(boolean done) {
		this.flags = Util.setBits(flags, done, ENCRYPT_INIT_DONE);
		setModified(true);
	}

	public Date getTimeSetCreated() {
		return timeSetCreated;
	}
}
