/*
 * For each enabled partition of the run's host, opens the set's file layer, trims the unused
 * trailing pages of every chunk and saves the chunk's cursor, reporting each freed byte count to a
 * QuotaTracker. Each layer is released to the factory after use, and the tracker is finished even
 * if a step throws. Errors here propagate out of executeTask instead of becoming a task error.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.freelist.PagedFileLayer;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Shrinks a disk safe: cuts the unused pages off the end of each data file of each partition and gives
 * the space back to the quota.
 */
public class ShrinkTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(ShrinkTask.class.getName());
	public static final String NAME = "Shrink Disk Safe";
	public static final String DESCRIPTION = "Give the unused space at the end of the disk safe files back";
	public static final int[] REQUIRED_PERMISSIONS = { 4, 8 };

	private final long setID;

	/**
	 * Keeps only the set's ID; executeTask fetches the Set again when the task runs.
	 */
	public ShrinkTask(Set set) {
		this(set.getSetID());
	}

	public ShrinkTask(long setID) {
		this.setID = setID;
	}

	public long getSetID() {
		return setID;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		PeerClientFactory peers = PeerClientFactory.getPeerClientFactory();
		Host host = run.getHost();
		Set set = peers.getSetPeerClient().doGetByPK(setID, host);
		Records partitions = new Records();
		try {
			// A not-found result leaves the empty Records, so the loop does nothing and the run
			// finishes OK with 0 bytes freed.
			partitions = peers.getPartitionPeerClient().doGetAllHostEnabled(host, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			// no partitions
		}
		long freed = 0;
		QuotaTracker quota = new QuotaTracker(signal, set, true);
		try {
			for (Object p : partitions) {
				// Checked once per partition, so an interrupt takes effect between partitions, not
				// in the middle of one.
				signal.checkInterrupt();
				PartitionFileLayer layer = FileLayerFactory.getInstance().createFileLayer(host, set, (Partition) p, false);
				try {
					layer.open();
					for (Object c : layer.getChunks()) {
						PagedFileLayer chunk = (PagedFileLayer) c;
						// The cursor is loaded before trimming and saved after it, so the trimmed
						// state of each chunk is written back before the next chunk.
						chunk.loadCursor();
						// The cast makes the product a long: 600000 pages of 4096 bytes is
						// 2457600000 bytes, past Integer.MAX_VALUE, which an int product would
						// wrap.
						long bytes = (long) chunk.trimTrailingPages() * chunk.getPageByteSize();
						chunk.getCursor().save();
						// Reported per chunk, so space freed before a later failure has already
						// reached the tracker by the time finish() runs in the finally below.
						quota.recordFreed(bytes);
						freed += bytes;
					}
				} catch (InvalidArgumentException e) {
					// Converted so the failure leaves executeTask as a ServerException; the
					// finally blocks still release the layer and finish the quota tracker.
					throw new ServerException(e.getMessage(), e);
				} finally {
					FileLayerFactory.getInstance().release(layer);
				}
			}
		} finally {
			quota.finish();
		}
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Gave back " + freed + " bytes of disk safe " + setID));
		// Reached only when no exception escaped the loop, so this task never checks the run for
		// an error state.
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
		return ShrinkTask.class.getName();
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
