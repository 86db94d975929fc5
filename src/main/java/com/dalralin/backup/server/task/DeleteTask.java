/*
 * Base class for tasks that remove disk safes. Subclasses load the sets and call deleteSet, which
 * removes the set's directory tree through deleteTree and reports freed bytes to a QuotaTracker,
 * unless onlyDeleteFromDB is set. It then deletes the set's incremental records, its data-file
 * records for each of the host's partitions, and finally the set record. All these tasks are fast
 * tasks that take the task lock.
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
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * A task that deletes disk safes: their files on the storage disk, then their records. When the
 * cluster node that holds the files is disconnected, only the records are deleted.
 */
public abstract class DeleteTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DeleteTask.class.getName());
	public static final int[] REQUIRED_PERMISSIONS = { 4 };

	/**
	 * Defaults to false; setOnlyDeleteFromDB must be called before the task runs to skip the
	 * files.
	 */
	private boolean onlyDeleteFromDB;

	public boolean supportsOnlyDeleteFromDB() {
		return true;
	}

	public void setOnlyDeleteFromDB(boolean onlyDeleteFromDB) {
		this.onlyDeleteFromDB = onlyDeleteFromDB;
	}

	/** Deletes the set's directory (unless only the records go), its incrementals, data files and itself. */
	protected void deleteSet(Set set) throws ServerException, InterruptedException {
		Host host = set.getHost();
		PeerClientFactory peers = PeerClientFactory.getPeerClientFactory();
		if (!onlyDeleteFromDB) {
			File dir = PartitionFileLayer.getSetDir(host, set, set.getStorageDisk(), false);
			// Freed bytes from deleteTree go to this tracker. finish runs in the finally block
			// even when deletion fails or is interrupted.
			QuotaTracker quota = new QuotaTracker(signal, set, true);
			try {
				deleteTree(dir, quota);
			} finally {
				quota.finish();
			}
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted the files of disk safe " + set.getSetID()
					+ " in " + dir.getAbsolutePath()));
		}
		try {
			// The interrupt check sits between deletions, so a cancelled task stops with some
			// incrementals already gone.
			for (Object o : peers.getIncrementalPeerClient().doGetAllSet(set, 0, Integer.MAX_VALUE)) {
				signal.checkInterrupt();
				peers.getIncrementalPeerClient().doDelete((Incremental) o);
			}
		} catch (OMNotFoundException e) {
			// no incrementals
		}
		try {
			// Data-file records are removed for every partition of the host, found with a limit of
			// Integer.MAX_VALUE. No partitions means there is nothing to remove here.
			for (Object o : peers.getPartitionPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE)) {
				peers.getOmDataFilePeerClient().doDeleteAllSetDevice(set, (Partition) o);
			}
		} catch (OMNotFoundException e) {
			// no partitions
		}
		// The set record is deleted last, so a failure in any earlier step leaves it to be deleted
		// again later.
		peers.getPeerClient().doDelete(set);
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted disk safe " + set.getSetID() + " of "
				+ host.getHostName()));
	}

	/**
	 * Deletes depth first, children before their parent, so each directory is empty by the time it
	 * is deleted. listFiles returns null for plain files and missing paths, which ends the
	 * recursion.
	 */
	private void deleteTree(File file, QuotaTracker quota) throws ServerException, InterruptedException {
		signal.checkInterrupt();
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child, quota);
			}
		}
		// The length is read before deletion. Directories and missing paths count 0.
		long length = file.isFile() ? file.length() : 0;
		// A path that no longer exists is skipped instead of raising an error, but a failed delete
		// of an existing path aborts the whole set.
		if (file.exists() && !file.delete()) {
			throw new ServerException("Cannot delete " + file.getAbsolutePath());
		}
		quota.recordFreed(length);
	}

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public String toString() {
		return getTaskName();
	}

	public String getClassName() {
		return getClass().getName();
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
