/*
 * A disk device that has the partition-table type and starts enabled unless the caller passes
 * other values.
 */
package com.dalralin.backup.server.om;

/**
 * A whole disk of a host.
 */
public class BaseDisk extends BaseDevice {
	private static final long serialVersionUID = 1L;

	public DiskPeer peer;

	public BaseDisk(String devicePath) {
		this(devicePath, null, PART_TABLE_TYPE);
	}

	public BaseDisk(String devicePath, int deviceType) {
		this(devicePath, null, deviceType);
	}

	public BaseDisk(String devicePath, Host host) {
		this(devicePath, host, PART_TABLE_TYPE);
	}

	public BaseDisk(String devicePath, Host host, int deviceType) {
		this(devicePath, host, deviceType, true);
	}

	public BaseDisk(String devicePath, Host host, int deviceType, boolean enabled) {
		super(devicePath, host, deviceType);
		this.peer = new DiskPeer();
		// Replaces whatever flags the superclass left, so a disk starts with only the ENABLED bit
		// or with none.
		this.flags = enabled ? ENABLED : 0;
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}
}
