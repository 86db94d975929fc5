package com.dalralin.backup.server.task.worker.devicediscovery2;

/**
 * What a device discovered by the agent holds; the agent sends the ordinal.
 */
public enum ContentType {
	/**
	 * The order is the wire value. Reordering or inserting constants changes what the agent's
	 * numbers mean.
	 */
	UNKNOWN, EMPTY, PARTITION_TABLE, FILE_SYSTEM, MD_MEMBER, LVM_MEMBER, SWAP;

	/**
	 * Any value outside the constants, negatives included, gives UNKNOWN instead of throwing.
	 */
	public static ContentType valueOf(long value) {
		ContentType[] types = values();
		if (value < 0 || value >= types.length) {
			return UNKNOWN;
		}
		return types[(int) value];
	}
}
