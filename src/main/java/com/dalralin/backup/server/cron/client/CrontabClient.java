package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;

/**
 * The scheduler of the server that runs it (a standalone or control server).
 */
public interface CrontabClient {
	/**
	 * Submits a task for the host (null for none), with its schedule if it has one and the passphrase
	 * of its disk safe if it needs one.
	 *
	 * @return the ID of the task run, or -1 if the task was not submitted
	 */
	long newTask(Host host, Task task, ScheduledTask scheduledTask, String runBy, String passphrase)
			throws CronException;

	/** Wakes the scheduler so that it reloads the schedules. */
	void interruptCronDaemon() throws CronException;
}
