/*
 * Walks the host's partitions, either the paths given or every enabled one, and for each opens its
 * file layer and reads back every block listed in the change map of each chosen incremental. A
 * CorruptBlockException is counted and logged and reading goes on, so one run reports every
 * corrupt block rather than stopping at the first. Counts add up in the corruptBlocks field, and
 * any nonzero total fails the task after all partitions are done. Which incrementals are read is
 * decided by a fixed id first, then the last-only flag, else all finished, intact ones. Progress
 * is reported after each partition.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.bitmap.BlockFilter;
import com.dalralin.backup.server.filelayer.bitmap.ChangeMapFile;
import com.dalralin.backup.server.filelayer.bitmap.Cursor;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.block.BlockRecord;
import com.dalralin.backup.server.filelayer.index.BlockReader;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Verifies a disk safe: every block of the chosen recovery points is read back
 * from the partition store, which checks it; corrupt blocks are counted and
 * reported.
 */
public class VerifyDiskSafeWorker extends TaskWorker {
	private static Logger log = Logger.getLogger(VerifyDiskSafeWorker.class.getName());

	protected long setID;
	/**
	 * Device paths as Strings; null means every enabled partition of the host.
	 */
	protected Vector partitionDevicePaths;
	protected boolean verifyLastIncremental = false;
	/**
	 * -1 means no single incremental is chosen; any other id takes precedence over
	 * verifyLastIncremental.
	 */
	protected long verifyIncrementalID = -1;
	/**
	 * Running total over all partitions and incrementals of one doWork call.
	 */
	protected long corruptBlocks;

	public VerifyDiskSafeWorker(TaskSignal signal, TaskRun run, long setID) {
		super(signal, run);
		this.setID = setID;
	}

	public void setPartitionDevicePaths(Vector partitionDevicePaths) {
		this.partitionDevicePaths = partitionDevicePaths;
	}

	public void setVerifyLastIncremental(boolean verifyLastIncremental) {
		this.verifyLastIncremental = verifyLastIncremental;
	}

	public void setVerifyIncrementalID(long verifyIncrementalID) {
		this.verifyIncrementalID = verifyIncrementalID;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		Host host = run.getHost();
		Set set;
		Vector paths = partitionDevicePaths;
		try {
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
			if (paths == null) {
				paths = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient()
						.doGetPathsByHostEnabled(host, 0, Integer.MAX_VALUE);
			}
		} catch (OMNotFoundException e) {
			throw new ServerException("Set " + setID + " not found", e);
		}
		// Reset so that a second call on the same worker does not add to an earlier total.
		corruptBlocks = 0;
		int done = 0;
		for (Iterator i = paths.iterator(); i.hasNext();) {
			String path = (String) i.next();
			signal.checkInterrupt();
			try {
				// A path with no partition record is only warned about; it still counts toward
				// progress.
				Partition partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient()
						.doGetByPK(path, host);
				verifyPartition(host, set, partition, incrementalsOf(set, partition));
			} catch (OMNotFoundException e) {
				log.warn(new TaskLog4JMsg(run.getTaskRunID(), "Nothing to verify for " + path));
			}
			// Whole percent: with 3 paths progress goes 33, 66, 100; an empty list never reaches
			// this division.
			reportProgress(++done * 100 / paths.size());
		}
		if (corruptBlocks > 0) {
			throw new ServerException("Set " + setID + " has " + corruptBlocks + " corrupt blocks");
		}
		log.info(new TaskLog4JMsg(run.getTaskRunID(), "Set " + setID + " verified"));
	}

	/**
	 * The fixed id gives exactly that incremental and the last-only flag gives the last finished
	 * one, both added without further checks; otherwise every incremental that is finished and not
	 * partly deleted is kept, in the order the peer client returns them.
	 */
	protected Vector incrementalsOf(Set set, Partition partition) throws ServerException {
		Vector result = new Vector();
		if (verifyIncrementalID != -1) {
			result.add(PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doGetByPK(verifyIncrementalID, set, partition));
		} else if (verifyLastIncremental) {
			result.add(PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doGetLastFinishedSetBaseDevice(set, partition));
		} else {
			for (Iterator i = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doGetAllSetBaseDevice(set, partition, 0, Integer.MAX_VALUE).iterator(); i.hasNext();) {
				Incremental incremental = (Incremental) i.next();
				if (incremental.isIncrementalFinished() && !incremental.isPartiallyDeleted()) {
					result.add(incremental);
				}
			}
		}
		return result;
	}

	/**
	 * One reader serves all incrementals of the partition; each incremental's change map is
	 * acquired from the layer's scanner and released in a finally, even on interrupt or failure.
	 */
	protected void verifyPartition(Host host, Set set, Partition partition, Vector incrementals)
			throws ServerException, InterruptedException {
		PartitionFileLayer fileLayer = FileLayerFactory.getInstance().openFileLayer(host, set, partition, true);
		BlockReader reader = null;
		try {
			reader = new BlockReader(fileLayer);
			// filter, record and data are reused for every block of every incremental rather than
			// allocated per block.
			BlockFilter filter = new BlockFilter();
			BlockRecord record = new BlockRecord();
			BlockData data = new BlockData();
			for (Iterator i = incrementals.iterator(); i.hasNext();) {
				Incremental incremental = (Incremental) i.next();
				ChangeMapFile map = fileLayer.getScanner().acquire(incremental);
				long corrupt = 0;
				try {
					Cursor cursor = map.newCursor();
					long count = map.getBlockCount();
					// The loop runs getBlockCount times; a block is read only on the steps where
					// readNext returns true.
					for (long n = 0; n < count; n++) {
						signal.checkInterrupt();
						if (map.readNext(cursor, filter)) {
							try {
								reader.readBlock(filter, record, data);
							} catch (CorruptBlockException e) {
								// Counted per incremental so the log line below can give that
								// incremental's own total before it joins the overall one.
								corrupt++;
								log.warn(new TaskLog4JMsg(run.getTaskRunID(), "Corrupt block "
										+ record.getBlockNumber() + " in " + partition.getDevicePath()));
							}
						}
					}
				} finally {
					fileLayer.getScanner().release(map);
				}
				corruptBlocks += corrupt;
				log.info(new TaskLog4JMsg(run.getTaskRunID(), "Verified incremental "
						+ incremental.getIncrementalID() + " of " + partition.getDevicePath() + ": " + corrupt
						+ " corrupt blocks"));
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
			// The file layer is released after the reader is closed, on every path.
			FileLayerFactory.getInstance().release(fileLayer);
		}
	}
}
