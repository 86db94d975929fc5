/*
 * A task that trims a disk safe's recovery points partition by partition. executeTask loads the
 * set, resolves its storage directory and lists the host's enabled partitions. For each partition
 * it collects the finished incrementals not yet partially deleted. It then removes the oldest
 * beyond maxIncrementals, stopping at the first that cannot be deleted. One QuotaTracker gathers
 * the freed space across all partitions and is finished in a finally block.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.cleanup.PartitionCleaner;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps at most maxIncrementals finished recovery points per partition of a disk safe: the oldest ones
 * that may be deleted are marked partially deleted, their change maps removed, then their records.
 */
public class EnforceMaxIncrementalsTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(EnforceMaxIncrementalsTask.class.getName());
	public static final String NAME = "Enforce Recovery Point Limit";
	public static final String DESCRIPTION = "Delete the oldest recovery points beyond the limit";
	public static final int[] REQUIRED_PERMISSIONS = { 4, 8 };

	/**
	 * Only the set ID is kept; the set is loaded again for the run's host when the task executes.
	 */
	private final long setID;
	private final int maxIncrementals;

	public EnforceMaxIncrementalsTask(Set set, int maxIncrementals) {
		this.setID = set.getSetID();
		this.maxIncrementals = maxIncrementals;
	}

	/** A limit of zero or less keeps every recovery point. */
	public static boolean isUnlimitedIncrementals(int maxIncrementals) {
		return maxIncrementals <= 0;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		// An unlimited setting ends the run OK without touching the database or the disk.
		if (isUnlimitedIncrementals(maxIncrementals)) {
			setStateFinishedOK();
			return run;
		}
		PeerClientFactory peers = PeerClientFactory.getPeerClientFactory();
		Host host = run.getHost();
		Set set = peers.getSetPeerClient().doGetByPK(setID, host);
		File storageDir = PartitionFileLayer.getSetDir(host, set, set.getStorageDisk(), true);
		Records partitions = new Records();
		try {
			// Only enabled partitions are trimmed. With none, the empty Records leaves the loop
			// with nothing to do.
			partitions = peers.getPartitionPeerClient().doGetAllHostEnabled(host, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			// no partitions
		}
		int deleted = 0;
		QuotaTracker quota = new QuotaTracker(signal, set, true);
		try {
			for (Object p : partitions) {
				Partition partition = (Partition) p;
				// Holds the candidates in the order the query returned them; index 0 is treated as
				// the oldest.
				List<Incremental> kept = new ArrayList<Incremental>();
				try {
					for (Object i : peers.getIncrementalPeerClient().doGetAllSetBaseDevice(set, partition, 0,
							Integer.MAX_VALUE)) {
						Incremental incremental = (Incremental) i;
						if (incremental.isIncrementalFinished() && !incremental.isPartiallyDeleted()) {
							kept.add(incremental);
						}
					}
				} catch (OMNotFoundException e) {
					// A partition with no recovery points in this set is skipped.
					continue;
				}
				// The number deleted is the excess over the limit. With 7 kept and a limit of 5,
				// indices 0 and 1 go. With 5 or fewer kept, the loop does not run.
				for (int i = 0; i < kept.size() - maxIncrementals; i++) {
					signal.checkInterrupt();
					Incremental oldest = kept.get(i);
					if (!oldest.canBeDeleted()) {
						// Stops rather than skipping ahead, so a newer recovery point is never
						// deleted while an older one stays.
						break;
					}
					// The mark is saved before any files are cleaned, so an interruption during
					// cleanup leaves the recovery point marked and excluded from the next run's
					// candidates.
					oldest.setPartiallyDeleted(true);
					oldest.save();
					PartitionCleaner.cleanIncremental(signal, run, set, storageDir, oldest, quota);
					// The record is deleted only after PartitionCleaner has returned for it.
					peers.getIncrementalPeerClient().doDelete(oldest);
					deleted++;
				}
			}
		} finally {
			quota.finish();
		}
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted " + deleted + " recovery points to keep at most "
				+ maxIncrementals + " per partition"));
		setStateFinishedOK();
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
		return EnforceMaxIncrementalsTask.class.getName();
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	public boolean needsTaskLock() {
		return true;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
