/*
 * Common state of a host's block devices, told apart by deviceType: 1 is a partition and 2 through
 * 6 count as disks. Setters mark the object modified, and setEnabled goes through setFlags for the
 * same reason. Equality and hashing use only the path and the host. hasBackupsInAnySet asks the
 * peer clients whether any set of the host holds an incremental for this device.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.om.Records;

/**
 * A block device of a host: a disk (types 2 to 6) or a partition (type 1).
 */
public abstract class BaseDevice extends BaseObject {
	private static final long serialVersionUID = 1L;

	public static final int PARTITION_TYPE = 1;
	public static final int PART_TABLE_TYPE = 2;
	public static final int LDM_TYPE = 6;

	public static final int ENABLED = 1;

	protected String devicePath;
	protected Host host;
	protected int deviceType;
	protected int flags;
	protected long size;

	protected BaseDevice(String devicePath, Host host, int deviceType) {
		this.devicePath = devicePath;
		this.host = host;
		this.deviceType = deviceType;
	}

	/**
	 * Inclusive range check: 2 and 6 pass, while 1 (a partition) and 7 do not.
	 */
	public static boolean isValidDisk(int deviceType) {
		return deviceType >= PART_TABLE_TYPE && deviceType <= LDM_TYPE;
	}

	@Override
	public String toString() {
		return devicePath + " (" + host + ")";
	}

	public boolean isDisk() {
		return isValidDisk(deviceType);
	}

	public boolean isPartition() {
		return deviceType == PARTITION_TYPE;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
		setModified(true);
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
		setModified(true);
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	public boolean isEnabled() {
		return Util.getBits(flags, ENABLED);
	}

	public void setEnabled(boolean enabled) {
		setFlags(Util.setBits(flags, enabled, ENABLED));
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
		setModified(true);
	}

	public String getDescription() {
		return devicePath;
	}

	/** The device path as a file name: every character other than a letter, digit, '.', '_' or '-' becomes '_'. */
	public String getStorageDevName() {
		// For example "/dev/sda1" becomes "_dev_sda1".
		return devicePath.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** True when any set of the host, deleted ones included, holds an incremental of this device. */
	public boolean hasBackupsInAnySet() throws OMException {
		Records sets;
		try {
			sets = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHostIncludeDeleted(host, 0,
					Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			return false;
		}
		for (Object set : sets) {
			// Stops at the first set whose count for this device is above zero; later sets are not
			// queried.
			if (PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doCountAllSetBaseDevice((Set) set, this) > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BaseDevice)) {
			return false;
		}
		BaseDevice d = (BaseDevice) o;
		// Two devices are equal only when they have the same non-null path and the same host,
		// where two null hosts count as the same.
		return devicePath != null && devicePath.equals(d.devicePath)
				&& (host == null ? d.host == null : host.equals(d.host));
	}

	@Override
	public int hashCode() {
		// Sums the same two fields that equals compares, so equal devices give equal hash codes.
		return (devicePath == null ? 0 : devicePath.hashCode()) + (host == null ? 0 : host.hashCode());
	}
}
