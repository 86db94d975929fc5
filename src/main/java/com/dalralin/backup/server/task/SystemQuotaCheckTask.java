/*
 * Loads every host ordered by name, recounts each one's disk usage and counts the hosts over their
 * quota, then asks the key-check client whether total usage is within the licence. A host whose
 * recount fails is logged and skipped without failing the run. Only the licence check, or an error
 * from it, can put the run in the error state.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * System task: recounts each host's disk usage from its sets, warns about hosts over their quota and
 * checks the total usage against the licence.
 */
public class SystemQuotaCheckTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(SystemQuotaCheckTask.class.getName());
	public static final String NAME = "System Quota Check";
	public static final String DESCRIPTION = "Recount the disk usage of the hosts and check the quotas";
	public static final int[] REQUIRED_PERMISSIONS = { 0 };

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		// Stays empty if no hosts are found, so the loop is skipped and only the licence check
		// runs.
		Records hosts = new Records();
		try {
			hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0,
					Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			// no hosts
		}
		int over = 0;
		for (Object o : hosts) {
			signal.checkInterrupt();
			Host host = (Host) o;
			try {
				host.syncDiskUsageWithSets();
			} catch (ServerException e) {
				logger.warn(new TaskLog4JMsg(run.getTaskRunID(), "Cannot recount the usage of " + host.getHostName()
						+ ": " + e.getMessage()));
				// A skipped host is not compared with its quota, but it still counts in
				// hosts.size() in the summary below.
				continue;
			}
			// The comparison is strict, so a host using exactly its quota is not counted; hosts
			// without a quota are never compared.
			if (host.hasQuota() && host.getDiskUsage() > host.getQuota().getQuota()) {
				over++;
				logger.warn(new TaskLog4JMsg(run.getTaskRunID(), "The host " + host.getHostName() + " uses "
						+ host.getDiskUsageString() + ", more than its quota"));
			}
		}
		try {
			if (!KeyCheckClientFactory.getKeyCheckClient().checkDiskUsageOK()) {
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), "The disk usage exceeds what the licence allows"));
				// A licence overrun marks the run as failed even though every host was checked.
				setStateError();
			}
		} catch (KeyException e) {
			taskError(new ServerException(e.getMessage(), e));
		}
		// For example, five hosts, one failed recount and two over quota give "Checked 5 hosts; 2
		// over quota".
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Checked " + hosts.size() + " hosts; " + over
				+ " over quota"));
		if (run.getRunState() != TaskRun.STATE_ERROR) {
			setStateFinishedOK();
		}
		return run;
	}

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public String toString() {
		return NAME;
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return DESCRIPTION;
	}

	public String getClassName() {
		return SystemQuotaCheckTask.class.getName();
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

	public boolean isSystemTask() {
		return true;
	}

	public boolean isDeletableTask() {
		return false;
	}
}
