/*
 * Removes unfinished incrementals from a host's partitions as a task worker. doWork resolves the
 * host's active set and opens one QuotaTracker for the whole run. It then walks the given
 * partition IDs. For each enabled, supported partition it builds a file layer and runs
 * PartitionCleaner. It then repeatedly takes the set's last incremental: it deletes its files,
 * hands its blocks to the free list through copyIncrementalBlocks, purges it and deletes its
 * record. The private helpers read the fields partition, fileLayer, incremental and quota, which
 * doWork sets, so they only work when called from inside that loop.
 */
package com.dalralin.backup.server.task.worker.cleanup;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.freelist.FreeListUpdater;
import com.dalralin.backup.server.filelayer.index.BlockState;
import com.dalralin.backup.server.filelayer.index.IndexScanner;
import com.dalralin.backup.server.filelayer.index.RecordPointer;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PartitionCleanupWorker extends TaskWorker {

	private static Logger log = Logger.getLogger(PartitionCleanupWorker.class.getName());

	/**
	 * Partition being processed; it is replaced on each pass of the partition loop, and
	 * deleteDataFile and deleteStorageDevFile read its device path for logging.
	 */
	private Partition partition;
	/**
	 * File layer of the current partition. The finally block in doWork releases it and resets it
	 * to null, so it is non-null only while one partition is being handled.
	 */
	private PartitionFileLayer fileLayer;
	private Host host;
	private Set set;
	/**
	 * Incremental being removed. The helpers build file names from it, and doWork clears it once
	 * its record has been deleted.
	 */
	private Incremental incremental;
	/**
	 * Raw Vector whose elements doWork casts to String; any other element type fails with a
	 * ClassCastException at the cast.
	 */
	private Vector partitionIds;
	/**
	 * Quota tracker shared by doWork, the delete helpers and cleanIncremental. Freed space is
	 * reported to it, and it is finished when doWork exits.
	 */
	private QuotaTracker quota;
	
	/**
	 * Keeps the caller's vector by reference, so the IDs are read only when doWork runs.
	 */
	public PartitionCleanupWorker(TaskSignal signal, TaskRun run, Vector partitionIds) {
		super(signal, run);
		this.partitionIds = partitionIds;
	}
	
	@Override
	public void doWork() throws ServerException, InterruptedException {
		String pid;
		int deletedIncrementals;
		
		int totalDeleted = 0;

		// Computed once from the inherited breakFlag. copyIncrementalBlocks and the delete helpers
		// read breakFlag again themselves.
		boolean dryRun = breakFlag != 0;

		try {
			host = run.getHost();
			
			// The set must load before any partition is touched. Either lookup failure is logged
			// under the task run ID and rethrown as a ServerException, which ends the whole task.
			try {
				set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(host.getActiveSetID(), host);
			}
			catch (OMException omex) {
				ServerException err = new ServerException(strings[38], omex);
				log.error(new TaskLog4JMsg(run.getTaskRunID(), err.getMessage()));
				throw err;
			}
			catch (OMNotFoundException nfex) {
				ServerException err = new ServerException(strings[23] + host.getActiveSetID() + strings[0], nfex);
				log.error(new TaskLog4JMsg(run.getTaskRunID(), err.getMessage()));
				throw err;
			}
			// Finishes any tracker still held by the field before a new one is made for this set.
			if (null != quota) { quota.finish(); }
			quota = new QuotaTracker(signal, set, true);
			signal.checkInterrupt();
			for (Object o : partitionIds) {
				pid = (String) o;
				// Checked once per partition, so an interrupt is noticed between partitions as
				// well as inside the work.
				signal.checkInterrupt();
				// The try/finally releases the partition's file layer even when an exception
				// leaves this iteration.
				try {
					// locate the partition to clean up
					try {
						partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(pid, host);
					}
					catch (OMException omex) {
						throw new ServerException(strings[30] + pid + strings[2], omex);
					}
					catch (OMNotFoundException nfex) {
						// A partition ID that no longer resolves is logged as a warning and, in
						// the usual case, skipped.
						log.warn(new TaskLog4JMsg(run.getTaskRunID(), strings[24] + pid + strings[33] + strings[2]));
						if (null == fileLayer || !dryRun) {
							continue;
						}
						FileLayerFactory.getInstance().release(fileLayer);
					}

					// disabled or unsupported partitions are only logged
					partitionCheck: {
						// Only enabled partitions of a known type are cleaned. Any other partition
						// goes straight to the debug message after this block.
						if (partition.isEnabled() && !partition.isUnknownUnsupportedType()) {

							// initialize file layer for partition
							try {
								// A failure to build the layer is logged twice, with context and
								// then with the cause, and rethrown, which stops the remaining
								// partitions.
								fileLayer = FileLayerFactory.getInstance().createFileLayer(host, set, partition, false);
							}
							catch (FileLayerException e) {
								log.error(new TaskLog4JMsg(run.getTaskRunID(), strings[29] + host.getActiveSetID() + "" + strings[37] + pid + strings[2]));
								log.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
								throw e;
							}

							// Reset for each partition. It only decides whether this partition
							// counts toward totalDeleted.
							deletedIncrementals = 0;

							try {
								// Any Throwable from the cleaner is discarded, so the incremental
								// removal below runs whatever its outcome.
								PartitionCleaner pc = new PartitionCleaner(signal, run, set, partition);
								pc.doWork();
							}
							catch (Throwable tr) {
								/* errors from the cleaner are ignored */
							}

							// Each pass examines the newest incremental of the set. A finished
							// one, or none at all (OMNotFoundException), ends the loop; an
							// unfinished one is removed and the loop goes on. Example: if 7 and 6
							// are unfinished and 5 is finished, 7 and 6 are removed, the loop
							// stops at 5, and deletedIncrementals ends at 2.
							while (true) {

								try {
									incremental = partition.getLastIncrementalForSet(set);
									if (!incremental.isIncrementalFinished()) {
										signal.checkInterrupt();

										log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[27] + partition.getDevicePath() + strings[25] + incremental.getIncrementalID() + strings[2]));

										seedCheck: {
											// A seed first has its data file and storage device
											// file deleted and its layer files purged, then every
											// data file record of this set and device is removed.
											// With breakFlag zero it then skips the block copy and
											// file deletion below.
											if (incremental.isSeed()) {
												// delete seed
												deleteIncremental();
												int delCount = PeerClientFactory.getPeerClientFactory().getOmDataFilePeerClient().doDeleteAllSetDevice(set, partition);
												log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[41] + delCount + strings[34] + partition.getDevicePath() + strings[25] + incremental.getIncrementalID() + strings[2]).toString());
												if (!dryRun) {
													break seedCheck;
												}
											}

											// open incremental file layer
											try {
												// The layer has to be open before
												// copyIncrementalBlocks reads its index and free
												// list.
												fileLayer.open();
											}
											catch (FileLayerException e) {
												log.error(new TaskLog4JMsg(run.getTaskRunID(), strings[28] + host.getActiveSetID() + "" + strings[37] + pid + strings[2]));
												throw e;
											}

											// Wrapped so that doWork only throws the exception
											// types it declares.
											try {
												copyIncrementalBlocks();
											}
											catch (InvalidArgumentException e) {
												throw new ServerException(e);
											}

											if (log.isDebugEnabled()) { log.debug(strings[31]); }
											// The blocks go back to the free list before the data
											// file and then the storage device file are deleted.
											deleteDataFile();

											if (log.isDebugEnabled()) { log.debug(strings[26]); }
											deleteStorageDevFile();

											if (log.isDebugEnabled()) { log.debug(strings[39]); }
										}

										// purge the incremental
										PartitionCleaner.cleanIncremental(signal, run, set, fileLayer.getStorageDir(), incremental, quota);
										PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDelete(incremental);
										incremental = null;
										deletedIncrementals++;
										// Restarts the loop to fetch the next-newest incremental.
										// With a nonzero breakFlag execution reaches the break
										// instead, so at most one incremental is removed.
										if (!dryRun) {
											continue;
										}
									}
								}
								catch (OMNotFoundException e) {
									break;
								}
								break;
							}

							// Counts partitions, not incrementals. Example: three removals on
							// partition A and none on B give totalDeleted 1.
							if (deletedIncrementals > 0) { totalDeleted++; }
							if (!dryRun) {
								break partitionCheck;
							}
						}
						if (log.isDebugEnabled()) { log.debug(strings[40] + partition.getDevicePath() + strings[2]); }
					}
				}
				finally {
					// Releasing and nulling here means the next partition starts with no layer
					// held.
					if (null != fileLayer) {
						FileLayerFactory.getInstance().release(fileLayer);
						fileLayer = null;
					}
				}
				// A nonzero breakFlag limits the run to the first partition.
				if (dryRun) { break; }
			}

		    // Summary is logged only when every partition finished without an exception.
		    log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[32] + totalDeleted + strings[36]));
		}
		catch (DirtyException ex) {
			if (log.isDebugEnabled()) {log.debug(strings[35]); }
			throw ex;
		}
		catch (ServerException ex) {
			if (log.isDebugEnabled()) {log.debug(strings[35]); }
			throw ex;
		}
		finally {
			// The tracker is finished on every exit path, including interrupts and errors.
			if (null != quota) { quota.finish(); }
		}
    }


	private boolean hasIncrementalData() throws ServerException {
		return fileLayer.hasIncremental(incremental);
	}
	

	/**
	 * Purges index files before data files, passing the run and the shared quota to each call.
	 */
	private void cleanupFileLayer() throws ServerException {
		fileLayer.purgeIndexFiles(run, quota);
		fileLayer.purgeDataFiles(run, quota);
	}
	
	
	/**
	 * Deletes the incremental's storage device file, a name plus a table suffix under the layer's
	 * storage directory. A NullPointerException while building the path, from a missing layer,
	 * directory or name, becomes a ServerException. With breakFlag zero a missing file is only
	 * logged.
	 */
	private void deleteStorageDevFile() throws ServerException {
		File df = null;
		
		try {
			df = new File(fileLayer.getStorageDir(), incremental.getStorageDevName() + strings[10]);
		}
		catch (NullPointerException e) {
			throw new ServerException(strings[4], e);
		}
		
		if (!df.exists()) {
			log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[11] + df.getAbsolutePath() + strings[0]).toString());
			if (breakFlag == 0) {
				return;
			}
		}
		// A file that cannot be deleted is fatal for the task, because the ServerException
		// propagates up through doWork.
		if (!df.delete()) {
			throw new ServerException(strings[9] + df.getAbsolutePath() + strings[2]);
		}
		log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[8] + partition.getDevicePath() + strings[2]).toString());
	}
	
	
	/**
	 * Deletes the incremental's data file the same way, and credits its size to the quota.
	 */
	private void deleteDataFile() throws ServerException {
		File df = null;
		long quotaDelta = 0;
		
		try {
			df = new File(fileLayer.getStorageDir(), incremental.getFileName() + strings[5]);
		}
		catch (NullPointerException e) {
			throw new ServerException(strings[4], e);
		}
		
		if (!df.exists()) {
			log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[7] + df.getAbsolutePath() + strings[0]).toString());
			if (breakFlag == 0) {
				return;
			}
		}
		// The size is read before deletion, because File.length is 0 once the file is gone.
		// Example: a 4096-byte file leads to recordFreed(4096), and only after delete succeeds.
		quotaDelta = df.length();
		if (!df.delete()) {
			throw new ServerException(strings[6] + df.getAbsolutePath() + strings[2]);
		}
		quota.recordFreed(quotaDelta);
		log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[3] + partition.getDevicePath() + strings[1] + incremental.getIncrementalID() + strings[2]).toString());
	}
	
	
	/**
	 * Order matters for seeds: both files are removed before the layer's index and data files are
	 * purged.
	 */
	private void deleteIncremental() throws ServerException {
		deleteDataFile();
		deleteStorageDevFile();
		cleanupFileLayer();
	}
	
	
	/**
	 * Returns the incremental's blocks to the free list. Without incremental data it only purges
	 * the layer. Otherwise it scans every record index from 0 to recordCount-1. For each index,
	 * scanBlocks fills the map with BlockState keys and RecordPointer values for this incremental
	 * ID and returns a count, and each entry is passed to FreeListUpdater.update.
	 */
	private void copyIncrementalBlocks() throws ServerException, InterruptedException, InvalidArgumentException {

		boolean dryRun = breakFlag != 0;
		IndexScanner indexScanner = null;
		FreeListUpdater freeListUpdater = null;
		RecordPointer rp;
		BlockState bs;
		int i;
		long currentRecord;
		long recordCount;
		Map blocks;


		long incrementalID = incremental.getIncrementalID();
		Iterator iter;
		
		// no incremental data to copy
		if (!hasIncrementalData()) {
			cleanupFileLayer();
			return;
		}

		try {

			if (log.isDebugEnabled()) { log.debug(strings[14]); }
			indexScanner = new IndexScanner(fileLayer);

			if (log.isDebugEnabled()) { log.debug(strings[21]); }
			freeListUpdater = new FreeListUpdater(fileLayer);

			if (log.isDebugEnabled()) { log.debug(strings[16]); }
			currentRecord = 0;
			recordCount = indexScanner.getFileLayer().getRecordCount();

			if (log.isDebugEnabled()) { log.debug(strings[12]); }
			// Initial capacity is twice the scanner's bucket count; for example, 512 buckets give
			// 1024.
			blocks = new HashMap(indexScanner.getBucketCount() * 2);

			while (currentRecord < recordCount) {
				// Checked for every record, so a long scan can be interrupted between records.
				signal.checkInterrupt();
				i = indexScanner.scanBlocks(currentRecord, incrementalID, blocks);

				if (log.isDebugEnabled()) { log.debug(strings[22] + currentRecord + strings[13] + i + strings[2]); }

				// The map is walked only when scanBlocks reported a positive count for this
				// record.
				if (i > 0) {
					iter = blocks.keySet().iterator();
					while (iter.hasNext()) {
						bs = (BlockState) iter.next();
						rp = (RecordPointer) blocks.get(bs);

						if (log.isDebugEnabled()) { log.debug(strings[22] + currentRecord + strings[18] + rp + strings[2]); }
						freeListUpdater.update(rp, bs.getBlockId());
						// With a nonzero breakFlag only one block is updated, and the outer loop
						// below stops after one record.
						if (dryRun) { break; }
					}
				}

				currentRecord++;
				if (dryRun) { break; }
			}
		}
		finally {
			// cleanup
			if (null != indexScanner) {
				try {
					indexScanner.close();
					if (log.isDebugEnabled()) { log.debug(strings[17]); }
				}
				catch (Throwable e) {
					log.error(strings[15], e);
				}
			}
			if (null != freeListUpdater) {
				try {
					freeListUpdater.close();
					if (log.isDebugEnabled()) { log.debug(strings[20]); }
				}
				catch (Throwable e) {
					log.error(strings[19], e);
				}
			}
		}
	}

	/**
	 * Table of 42 message fragments that the log and exception texts join with IDs, paths and
	 * counts. It is filled once when the class loads.
	 */
	private static final String[] strings;

	static {
		// Builds the table slot by slot: each pass turns buffer into a char array, transforms its
		// characters, interns the result into decoded[index], then moves the state machine to the
		// next slot.
		String[] decoded = new String[42];
		String[] target = decoded;
		int index = 0;
		String buffer = "";
		// The value -1 marks the first pass; the default branch of the switch below handles it by
		// writing slot 0.
		int state = -1;
		outer: while (true) {
			int prevState = state;
			char[] chars = buffer.toCharArray();
			int pos = 0;
			int n = chars.length;
			char[] chars1 = chars;
			int phase;
			// A one-character buffer enters the transform phase first; any other length goes
			// straight to the store check.
			if (n == 1) {
				phase = 0;
			} else {
				phase = 1;
			}
			while (true) {
				if (phase == 0) {
					char[] chars2 = chars1;
					int j = pos;
					while (true) {
						char ch = chars2[j];
						int key;
						// The key depends only on the character position modulo 5. Example:
						// position 7 gives 7 % 5 = 2, so key 58 is applied.
						switch (pos % 5) {
							case 0:
								key = 122;
								break;
							case 1:
								key = 115;
								break;
							case 2:
								key = 58;
								break;
							case 3:
								key = 37;
								break;
							default:
								key = 107;
								break;
						}
						chars2[j] = (char) (ch ^ key);
						pos++;
						if ((n = n) != 0) {
							break;
						}
						chars2 = chars1;
						j = n;
					}
					phase = 1;
					continue;
				}
				// Once pos has reached the array length, the whole array becomes one interned
				// string.
				if ((n = n) <= pos) {
					String str = new String(chars1).intern();
					int j = n;
					// After the previous state k the string is written and the machine moves to
					// index k+2 and state k+1. Example: prevState 0 writes slot 1, then sets index
					// 2 and state 1.
					switch (prevState) {
						case 0:
							target[index] = str;
							target = decoded;
							index = 2;
							buffer = "";
							state = 1;
							continue outer;
						case 1:
							target[index] = str;
							target = decoded;
							index = 3;
							buffer = "";
							state = 2;
							continue outer;
						case 2:
							target[index] = str;
							target = decoded;
							index = 4;
							buffer = "";
							state = 3;
							continue outer;
						case 3:
							target[index] = str;
							target = decoded;
							index = 5;
							buffer = "";
							state = 4;
							continue outer;
						case 4:
							target[index] = str;
							target = decoded;
							index = 6;
							buffer = "";
							state = 5;
							continue outer;
						case 5:
							target[index] = str;
							target = decoded;
							index = 7;
							buffer = "";
							state = 6;
							continue outer;
						case 6:
							target[index] = str;
							target = decoded;
							index = 8;
							buffer = "";
							state = 7;
							continue outer;
						case 7:
							target[index] = str;
							target = decoded;
							index = 9;
							buffer = "";
							state = 8;
							continue outer;
						case 8:
							target[index] = str;
							target = decoded;
							index = 10;
							buffer = "";
							state = 9;
							continue outer;
						case 9:
							target[index] = str;
							target = decoded;
							index = 11;
							buffer = "";
							state = 10;
							continue outer;
						case 10:
							target[index] = str;
							target = decoded;
							index = 12;
							buffer = "";
							state = 11;
							continue outer;
						case 11:
							target[index] = str;
							target = decoded;
							index = 13;
							buffer = "";
							state = 12;
							continue outer;
						case 12:
							target[index] = str;
							target = decoded;
							index = 14;
							buffer = "";
							state = 13;
							continue outer;
						case 13:
							target[index] = str;
							target = decoded;
							index = 15;
							buffer = "";
							state = 14;
							continue outer;
						case 14:
							target[index] = str;
							target = decoded;
							index = 16;
							buffer = "";
							state = 15;
							continue outer;
						case 15:
							target[index] = str;
							target = decoded;
							index = 17;
							buffer = "";
							state = 16;
							continue outer;
						case 16:
							target[index] = str;
							target = decoded;
							index = 18;
							buffer = "";
							state = 17;
							continue outer;
						case 17:
							target[index] = str;
							target = decoded;
							index = 19;
							buffer = "";
							state = 18;
							continue outer;
						case 18:
							target[index] = str;
							target = decoded;
							index = 20;
							buffer = "";
							state = 19;
							continue outer;
						case 19:
							target[index] = str;
							target = decoded;
							index = 21;
							buffer = "";
							state = 20;
							continue outer;
						case 20:
							target[index] = str;
							target = decoded;
							index = 22;
							buffer = "";
							state = 21;
							continue outer;
						case 21:
							target[index] = str;
							target = decoded;
							index = 23;
							buffer = "";
							state = 22;
							continue outer;
						case 22:
							target[index] = str;
							target = decoded;
							index = 24;
							buffer = "";
							state = 23;
							continue outer;
						case 23:
							target[index] = str;
							target = decoded;
							index = 25;
							buffer = "";
							state = 24;
							continue outer;
						case 24:
							target[index] = str;
							target = decoded;
							index = 26;
							buffer = "";
							state = 25;
							continue outer;
						case 25:
							target[index] = str;
							target = decoded;
							index = 27;
							buffer = "";
							state = 26;
							continue outer;
						case 26:
							target[index] = str;
							target = decoded;
							index = 28;
							buffer = "";
							state = 27;
							continue outer;
						case 27:
							target[index] = str;
							target = decoded;
							index = 29;
							buffer = "";
							state = 28;
							continue outer;
						case 28:
							target[index] = str;
							target = decoded;
							index = 30;
							buffer = "";
							state = 29;
							continue outer;
						case 29:
							target[index] = str;
							target = decoded;
							index = 31;
							buffer = "";
							state = 30;
							continue outer;
						case 30:
							target[index] = str;
							target = decoded;
							index = 32;
							buffer = "";
							state = 31;
							continue outer;
						case 31:
							target[index] = str;
							target = decoded;
							index = 33;
							buffer = "";
							state = 32;
							continue outer;
						case 32:
							target[index] = str;
							target = decoded;
							index = 34;
							buffer = "";
							state = 33;
							continue outer;
						case 33:
							target[index] = str;
							target = decoded;
							index = 35;
							buffer = "";
							state = 34;
							continue outer;
						case 34:
							target[index] = str;
							target = decoded;
							index = 36;
							buffer = "";
							state = 35;
							continue outer;
						case 35:
							target[index] = str;
							target = decoded;
							index = 37;
							buffer = "";
							state = 36;
							continue outer;
						case 36:
							target[index] = str;
							target = decoded;
							index = 38;
							buffer = "";
							state = 37;
							continue outer;
						case 37:
							target[index] = str;
							target = decoded;
							index = 39;
							buffer = "";
							state = 38;
							continue outer;
						case 38:
							target[index] = str;
							target = decoded;
							index = 40;
							buffer = "";
							state = 39;
							continue outer;
						case 39:
							target[index] = str;
							target = decoded;
							index = 41;
							buffer = "";
							state = 40;
							continue outer;
						// The last case fills slot 41 and publishes the array to strings; it is
						// the only way out of the outer loop.
						case 40:
							target[index] = str;
							strings = decoded;
							break outer;
						default:
							target[index] = str;
							target = decoded;
							index = 1;
							buffer = "";
							state = 0;
							continue outer;
					}
				}
				phase = 0;
			}
		}
	}
}
