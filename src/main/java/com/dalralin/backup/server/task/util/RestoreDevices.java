package com.dalralin.backup.server.task.util;

import java.io.Serializable;

/**
 * One device to restore: the backed-up device, the device on the target host and the incremental.
 */
public class RestoreDevices implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fromDev;
	private final String toDev;
	private final long incrementalID;

	/**
	 * Every field is final and set only here; the fixed serialVersionUID keeps serialized
	 * instances readable by this class.
	 */
	public RestoreDevices(String fromDev, String toDev, long incrementalID) {
		this.fromDev = fromDev;
		this.toDev = toDev;
		this.incrementalID = incrementalID;
	}

	public String getFromDev() {
		return fromDev;
	}

	public String getToDev() {
		return toDev;
	}

	public long getIncrementalID() {
		return incrementalID;
	}
}
