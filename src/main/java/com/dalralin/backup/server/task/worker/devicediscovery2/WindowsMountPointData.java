/*
 * A serializable holder for one mount point: the Windows volume name and the directory it is
 * mounted on, both null until their setters are called.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import java.io.Serializable;

/**
 * A Windows volume mounted in a directory, as reported by the agent.
 */
public class WindowsMountPointData implements Serializable {
	static final long serialVersionUID = 1L;

	private String windowsVolumeName;
	private String mountPointDir;

	public String getWindowsVolumeName() {
		return windowsVolumeName;
	}

	public void setWindowsVolumeName(String windowsVolumeName) {
		this.windowsVolumeName = windowsVolumeName;
	}

	public String getMountPointDir() {
		return mountPointDir;
	}

	public void setMountPointDir(String mountPointDir) {
		this.mountPointDir = mountPointDir;
	}
}
