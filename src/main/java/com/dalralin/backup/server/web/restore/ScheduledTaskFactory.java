package com.dalralin.backup.server.web.restore;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.devicediscovery2.GetDeviceListTask;

/**
 *  Creates the scheduled tasks that the web UI and the API run once on request.
 */
public class ScheduledTaskFactory {

	/**
	 *  A task that discovers the devices of a host, run once (no recurrence, not enabled for the schedule).
	 */
	public static ScheduledTask createHostDiscoveryTask(Host host) {
		GetDeviceListTask task = new GetDeviceListTask();
		// A null recurrence and false give a task that runs once and is not enabled on the
		// schedule.
		return new ScheduledTask(task.getTaskName(), host, task, null, false);
	}
}
