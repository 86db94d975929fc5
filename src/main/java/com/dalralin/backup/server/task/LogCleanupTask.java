/*
 * A system task that deletes old task runs. executeTask builds a TaskRunFilter covering the epoch
 * up to KEEP_DAYS days ago, lets restrict narrow it, fetches every matching run, and deletes each
 * one that has ended, except the current run. It then logs the count and finishes OK. Subclasses
 * override restrict, as HostLogCleanupTask does to limit the runs to one host.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * System task: deletes the task runs (and so their logs) that ended more than KEEP_DAYS days ago.
 */
public class LogCleanupTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(LogCleanupTask.class.getName());
	public static final int KEEP_DAYS = 30;
	public static final String NAME = "Task History Cleanup";
	public static final String DESCRIPTION = "Delete the task runs that ended more than " + KEEP_DAYS + " days ago";
	public static final int[] REQUIRED_PERMISSIONS = { 0 };

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		TaskRunFilter filter = new TaskRunFilter();
		filter.setPeriodType(TaskRunFilter.DATE_RANGE);
		filter.setFromDate(new Date(0));
		// The 24L makes the product a long. For 30 days it is 30 * 24 * 3600 * 1000 = 2592000000
		// ms, which would overflow an int.
		filter.setToDate(new Date(System.currentTimeMillis() - KEEP_DAYS * 24L * 3600 * 1000));
		filter.setUseExactDateRange(true);
		// Called after the date range is set, so a subclass can only narrow the filter further.
		restrict(filter);
		Records runs = new Records();
		try {
			runs = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByTaskRunFilter(filter, 0,
					Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			// nothing to delete
		}
		int deleted = 0;
		for (Object o : runs) {
			// Checked before each deletion, so a cancelled cleanup keeps the deletions already
			// made.
			signal.checkInterrupt();
			TaskRun old = (TaskRun) o;
			// Runs still in progress and the current run are never deleted, even if the filter
			// returns them.
			if (old.hasEnded() && old.getTaskRunID() != run.getTaskRunID()) {
				PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(old);
				deleted++;
			}
		}
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted " + deleted + " task runs older than " + KEEP_DAYS
				+ " days"));
		setStateFinishedOK();
		return run;
	}

	/** Narrows the runs to delete; all hosts here. */
	protected void restrict(TaskRunFilter filter) {
	}

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public String toString() {
		return getTaskName();
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return DESCRIPTION;
	}

	public String getClassName() {
		return getClass().getName();
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	/**
	 * Marked as a system task that cannot be deleted; HostLogCleanupTask reverses both settings.
	 */
	public boolean isSystemTask() {
		return true;
	}

	public boolean isDeletableTask() {
		return false;
	}
}
