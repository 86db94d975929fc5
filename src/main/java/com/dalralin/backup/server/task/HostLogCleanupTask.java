package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRunFilter;

/**
 * Deletes the old task runs of one host, on the host's own schedule.
 */
public class HostLogCleanupTask extends LogCleanupTask {

	private static final long serialVersionUID = 1L;
	/** System property: true to give every new host a weekly HostLogCleanupTask. */
	public static final String CREATE_FOR_NEW_HOSTS_PROPERTY = "backup.task.hostLogCleanupForNewHosts";
	public static final String NAME = "Host Task History Cleanup";

	public static boolean getCreateLogCleanupTaskForNewHosts() {
		// Boolean.getBoolean gives false when the property is unset or anything but "true",
		// ignoring case.
		return Boolean.getBoolean(CREATE_FOR_NEW_HOSTS_PROPERTY);
	}

	protected void restrict(TaskRunFilter filter) {
		// Only runs of this run's host are deleted.
		filter.setHostID(run.getHostID());
	}

	public String getTaskName() {
		return NAME;
	}

	/**
	 * Unlike the parent, a per-host task that a user may delete.
	 */
	public boolean isSystemTask() {
		return false;
	}

	public boolean isDeletableTask() {
		return true;
	}
}
