package com.dalralin.backup.server.task.util;

import java.io.Serializable;

/**
 * A directory that a control-panel user may browse, as the agent reports it at sign-in: its name,
 * its path on the host, the device that holds it and its path within that device.
 */
public class CPUserDir implements Serializable {

	private static final long serialVersionUID = 1L;

	public static boolean enabled;

	private final String name;
	private final String path;
	private final String device;
	private final String pathInDevice;

	/**
	 * Every field is fixed at construction and stored as passed.
	 */
	public CPUserDir(String name, String path, String device, String pathInDevice) {
		this.name = name;
		this.path = path;
		this.device = device;
		this.pathInDevice = pathInDevice;
	}

	public String getName() {
		return name;
	}

	public String getDevice() {
		return device;
	}

	public String getPathInDevice() {
		return pathInDevice;
	}
}
