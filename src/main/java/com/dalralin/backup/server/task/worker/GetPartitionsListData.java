package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Host;

import java.io.Serializable;

/**
 * One device of the agent's partition list (see GetPartitionsListWorker).
 */
public class GetPartitionsListData implements Serializable {
	static final long serialVersionUID = 1L;

	protected String devicePath;
	// for a disk its name; for a partition the path of the disk it lies on
	protected String alias;
	protected String diskID;
	protected boolean entireDisk;
	protected boolean requested;
	protected boolean validated;
	protected long sizeBytes;
	protected int type;
	// the two address fields the agent sends for each device
	protected long major;
	protected long minor;
	protected int hostType;
	/**
	 * Set only through setParentType, and null until then.
	 */
	protected Integer parentType;

	public GetPartitionsListData(String devicePath, String alias, String diskID, boolean entireDisk, boolean requested,
			boolean validated, long sizeBytes, int type, long major, long minor, int hostType) {
		this.devicePath = devicePath;
		this.alias = alias;
		this.diskID = diskID;
		this.entireDisk = entireDisk;
		this.requested = requested;
		this.validated = validated;
		this.sizeBytes = sizeBytes;
		this.type = type;
		this.major = major;
		this.minor = minor;
		this.hostType = hostType;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public boolean isEntireDisk() {
		return entireDisk;
	}

	public long getMajor() {
		return major;
	}

	public long getMinor() {
		return minor;
	}

	public long getSizeInBlocks() {
		return sizeBytes;
	}

	public int getType() {
		return type;
	}

	/**
	 * A device is backed up when the agent reports it as requested and its disk
	 * identity as validated.
	 */
	public Boolean isEnabled() {
		return Boolean.valueOf(requested && validated);
	}

	/**
	 * Null for an entire disk; for a partition this is the alias, which holds the path of its
	 * disk.
	 */
	public String getParentDiskPath() {
		return entireDisk ? null : alias;
	}

	/**
	 * On Windows a partition is reached through its own volume path; the list
	 * carries no mount point for other hosts (the backup reports it).
	 */
	public String getMountPoint() {
		// A disk, or a partition of a host other than Windows, gets null, so isMounted is false
		// for it.
		if (entireDisk || hostType != Host.WINDOWS_HOST_TYPE) {
			return null;
		}
		return devicePath;
	}

	public boolean isMounted() {
		return getMountPoint() != null;
	}

	public void setParentType(Integer parentType) {
		this.parentType = parentType;
	}
}
