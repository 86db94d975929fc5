/*
 * Runs scheduler calls on this server's CronManager singleton: newTask stores the passphrase on
 * set tasks and then submits the task for the host, and interruptCronDaemon wakes the cron thread.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.CronManager;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;

/**
 * The scheduler on the server that runs it, through its CronManager.
 */
public class CrontabClientImpl implements CrontabClient {

	public long newTask(Host host, Task task, ScheduledTask scheduledTask, String runBy, String passphrase)
			throws CronException {
		// Only TaskForSet tasks take a passphrase; a null passphrase leaves the task's own
		// unchanged.
		if (passphrase != null && task instanceof TaskForSet) {
			((TaskForSet) task).setPassphrase(passphrase);
		}
		return CronManager.getInstance().submitTaskForHost(host, task, scheduledTask, false, runBy);
	}

	public void interruptCronDaemon() throws CronException {
		CronManager.getInstance().wakeUpCronThread();
	}
}
