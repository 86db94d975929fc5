/*
 * A delete task whose executeTask loads disk safe setID of the run's host, deleted sets included,
 * and removes it through DeleteTask.deleteSet. It then has the host recompute its disk usage from
 * its sets before finishing OK.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;

/**
 * Deletes one disk safe of the run's host (marked deleted before the task is queued).
 */
public class DeleteSafeSetTask extends DeleteTask {

	private static final long serialVersionUID = 1L;
	public static final String NAME = "Delete Disk Safe";
	public static final String DESCRIPTION = "Delete a disk safe and its recovery points";

	/**
	 * Only the ID is stored; the set itself is loaded again when the task runs.
	 */
	private final long setID;

	public DeleteSafeSetTask(long setID) {
		this.setID = setID;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		Host host = run.getHost();
		deleteSet(PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPKIncludeDeleted(setID, host));
		// Runs after the deletion, so the recomputed usage no longer includes the removed set.
		host.syncDiskUsageWithSets();
		setStateFinishedOK();
		return run;
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return DESCRIPTION;
	}
}
