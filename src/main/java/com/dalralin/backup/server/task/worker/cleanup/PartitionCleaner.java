/*
 * Loads every incremental of one partition in a set, and for each one marked partially deleted it
 * removes its change-map file from the set's storage directory, credits the freed bytes to a quota
 * tracker, then deletes the incremental's record. A partition with no incrementals ends the task
 * at once. The file goes before the record, so when the file cannot be deleted the record stays
 * for a later run. cleanIncremental is public and static and takes all it needs as arguments.
 */
package com.dalralin.backup.server.task.worker.cleanup;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.io.File;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Removes what is left of the incrementals of one partition in a set:
 * incrementals whose deletion was interrupted are finished off.
 */
public class PartitionCleaner extends TaskWorker {
	private static Logger log = Logger.getLogger(PartitionCleaner.class.getName());

	private Set set;
	private Partition partition;

	public PartitionCleaner(TaskSignal signal, TaskRun run, Set set, Partition partition) {
		super(signal, run);
		this.set = set;
		this.partition = partition;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		Records incrementals;
		try {
			incrementals = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doGetAllSetBaseDevice(set, partition, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			// No incrementals for this partition means nothing to clean.
			return;
		}
		File storageDir = PartitionFileLayer.getSetDir(run.getHost(), set, set.getStorageDisk(), true);
		QuotaTracker quota = new QuotaTracker(signal, set, true);
		try {
			for (Iterator i = incrementals.iterator(); i.hasNext();) {
				Incremental incremental = (Incremental) i.next();
				signal.checkInterrupt();
				if (incremental.isPartiallyDeleted()) {
					cleanIncremental(signal, run, set, storageDir, incremental, quota);
					PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDelete(incremental);
				}
			}
		} finally {
			// Called once whether the loop completes, fails or is interrupted.
			quota.finish();
		}
	}

	/**
	 * Deletes the change map of an incremental from the set's storage directory
	 * and gives its space back to the quota.
	 */
	public static void cleanIncremental(TaskSignal signal, TaskRun run, Set set, File storageDir,
			Incremental incremental, QuotaTracker quota) throws ServerException, InterruptedException {
		signal.checkInterrupt();
		// Only the file name is kept and resolved against storageDir, so the file is looked up in
		// the directory passed in.
		File changeMap = new File(storageDir,
				PartitionFileLayer.getIncrementalFile(incremental, set.getHost()).getName());
		// A file already gone counts as cleaned: nothing is freed, no error is raised, and the
		// caller still deletes the record.
		if (!changeMap.exists()) {
			return;
		}
		// The length is taken before deletion, since the file's size can no longer be read once it
		// is gone.
		long length = changeMap.length();
		if (!changeMap.delete()) {
			throw new ServerException("Could not delete " + changeMap.getAbsolutePath());
		}
		quota.recordFreed(length);
		log.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted " + changeMap.getName() + " of incremental "
				+ incremental.getIncrementalID()));
	}
}
