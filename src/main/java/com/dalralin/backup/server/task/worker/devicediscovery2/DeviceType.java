package com.dalralin.backup.server.task.worker.devicediscovery2;

/**
 * The kind of a device reported by the agent's device discovery; the agent
 * sends the ordinal.
 */
public enum DeviceType {
	/**
	 * The order is the wire value, so constants may only be appended.
	 */
	UNKNOWN, DISK, PARTITION, VOLUME, MD, LVM;

	// counter of the discovery worker; stays 0 unless ScreenCounter.count is set
	public static int state = 0;

	/**
	 * Any value outside the constants, negatives included, gives UNKNOWN instead of throwing.
	 */
	public static DeviceType valueOf(long value) {
		DeviceType[] types = values();
		if (value < 0 || value >= types.length) {
			return UNKNOWN;
		}
		return types[(int) value];
	}
}
