package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import edu.columbia.cpl.Recurrence;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * The base of the API handlers for scheduled tasks of the given task types: load, check and store a
 * scheduled task, build its schedule, and run it now.
 */
public abstract class BaseScheduledTaskApi extends BaseApi {
	private static Logger logger = Logger.getLogger(BaseScheduledTaskApi.class.getName());

	/**
	 * The task types this handler accepts. loadScheduledTask refuses a task of any other type.
	 * With a null array nothing is accepted, since ArrayUtils.contains is then false.
	 */
	private final String[] taskTypes;
	/**
	 * Null until loadScheduledTask has run. It is set together with host.
	 */
	protected ScheduledTask scheduledTask;

	protected BaseScheduledTaskApi(String[] taskTypes) {
		this.taskTypes = taskTypes;
	}

	/** The name the handler is registered under. */
	protected abstract String getHandlerName();

	/** Loads the scheduled task, of one of this handler's task types, and its host. */
	protected void loadScheduledTask(String scheduledTaskId) throws ServerException {
		try {
			scheduledTask = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByPK(
					new UUID(scheduledTaskId));
		} catch (UUIDFormatException e) {
			throw new ServerException("Not a scheduled task id: " + scheduledTaskId);
		} catch (OMNotFoundException e) {
			throw new ServerException("No scheduled task " + scheduledTaskId, e);
		}
		// The type check comes after the load, so a task of another type is reported as not
		// handled by this handler rather than as missing.
		if (!ArrayUtils.contains(taskTypes, scheduledTask.getTaskType())) {
			throw new ServerException("Scheduled task " + scheduledTaskId + " is not handled by " + getHandlerName());
		}
		// host is set only once the task has passed the type check.
		host = scheduledTask.getHost();
	}

	protected void storeScheduledTask(ScheduledTask task) throws ServerException {
		// createdBy is set only on the first save. lastEditedBy is set on every save.
		if (task.isNew()) {
			task.setCreatedBy(user.getUsername());
		}
		task.setLastEditedBy(user.getUsername());
		try {
			task.save();
		} catch (OMException e) {
			throw new ServerException("Could not save scheduled task: " + getMessage(e), e);
		}
	}

	/** Refuses a schedule frequency that the host's volume does not allow for the task type. */
	protected void checkFrequency(String taskType, int frequency) throws ServerException {
		// host must already be set, for example by loadScheduledTask, before this is called.
		if (!host.getVolume().isScheduleAllowed(taskType, frequency)) {
			throw new ServerException("Volume " + host.getVolume().getVolumeName() + " does not allow "
					+ ScheduledTask.frequencyToString(frequency) + " schedules");
		}
	}

	/** The schedule of the API's arguments (see ApiRecurrenceUtil). */
	protected Recurrence createRecurrence(int frequency, int interval, Object[] hrsMins, Object[] daysInMonth)
			throws ServerException {
		return ApiRecurrenceUtil.createRecurrence(frequency, interval, TypeUtil.toIntArray(hrsMins),
				TypeUtil.toIntArray(daysInMonth));
	}

	/** Queues the scheduled task to run now, as the API user; returns the id of its task run. */
	protected double runNow(String scheduledTaskId, String passphrase) throws ServerException {
		// Loading first makes the permission check below use the task's own host.
		loadScheduledTask(scheduledTaskId);
		if (!user.canBackupHost(host)) {
			throw new ServerException(user.getUsername() + " may not run tasks on host " + host.getHostName());
		}
		try {
			return CrontabClientFactory.getCrontabClient().newTask(host, scheduledTask.getClonedTask(),
					scheduledTask, user.getUsername(), passphrase);
		} catch (CronException e) {
			// The cause is logged here because the ServerException message carries only getMessage
			// of it.
			logger.error(getHandlerName() + ": could not run scheduled task " + scheduledTaskId, e);
			throw new ServerException("Could not run scheduled task " + scheduledTaskId + ": " + getMessage(e), e);
		}
	}
}
