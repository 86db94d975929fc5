/*
 * Runs one backup task over a list of partitions. For each usable partition it saves a new
 * Incremental, talks to the agent over AgentSocket and AgentProtocol, and stores what comes back.
 * doWork drives the loop and the cleanup. backupPartition opens the partition's store and calls
 * negotiate, which may call sendBlocks and sendBatch to hand the agent the blocks of the previous
 * incremental. It then receives the change map through receiveVerifiedData and drains blocks from
 * a NetProducer thread into the store. Fields such as incremental, lastIncremental, agentSocket,
 * blockSize and blockCount carry state between these calls and are set anew for each partition, so
 * the methods depend on this order.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.BlockFilter;
import com.dalralin.backup.server.filelayer.bitmap.ChangeMapFile;
import com.dalralin.backup.server.filelayer.bitmap.Cursor;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.block.BlockRecord;
import com.dalralin.backup.server.filelayer.freelist.BlockWriter;
import com.dalralin.backup.server.filelayer.index.BlockReader;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.NetProducer;
import com.dalralin.backup.server.task.util.ProducerConsumerBlockFactory;
import com.dalralin.backup.server.task.util.ProducerConsumerQueue;
import com.dalralin.backup.server.task.worker.backup.MySQLBackupWorker;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.Checksum;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * The normal partition backup: for each partition a new incremental is taken
 * from the agent (the protocol of MySQLBackupWorker, without MySQL dumps) and
 * kept in the partition store: the agent's change map becomes the change map
 * of the incremental and every block the agent sends is written to the store.
 */
public class IncrementalBackupWorker extends TaskWorker {
	private static Logger log = Logger.getLogger(IncrementalBackupWorker.class.getName());

	/**
	 * The queue holds workerCount times this many blocks: 4 agent workers give 20 slots.
	 */
	public static final int QUEUE_BLOCKS_PER_WORKER = 5;

	protected Vector partitionNames;
	protected IncrementalGroup incrementalGroup;
	protected Host host;
	protected Set set;
	protected Incremental incremental;
	protected Incremental lastIncremental;
	protected QuotaTracker quota;
	protected AgentSocket agentSocket;
	protected AgentProtocol agentStream;
	/**
	 * workerCount, blockSize and blockCount are read from the agent in negotiate.
	 */
	protected int workerCount;
	protected int blockSize;
	protected long blockCount;
	/**
	 * partitionShare is the percent of progress per partition; progressBase is where the current
	 * partition's range starts.
	 */
	protected int partitionShare;
	protected int progressBase;

	public IncrementalBackupWorker(TaskSignal signal, TaskRun run, Vector partitionNames,
			IncrementalGroup incrementalGroup) {
		super(signal, run);
		this.partitionNames = partitionNames;
		this.incrementalGroup = incrementalGroup;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		host = run.getHost();
		try {
			try {
				set = host.getActiveSet();
			} catch (OMNotFoundException e) {
				throw new ServerException("No active set for " + host.getHostName(), e);
			}
			quota = new QuotaTracker(signal, set);
			// Integer division: 3 partitions get 33 each, so progress tops out below 100. An empty
			// list divides by zero and fails here.
			partitionShare = 100 / partitionNames.size();
			int done = 0;
			for (Iterator i = partitionNames.iterator(); i.hasNext();) {
				String name = (String) i.next();
				signal.checkInterrupt();
				Partition partition;
				try {
					// A partition missing for this host is only logged and skipped.
					partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(name, host);
				} catch (OMNotFoundException e) {
					log.warn(new TaskLog4JMsg(run.getTaskRunID(), "Partition " + name + " not found"));
					continue;
				}
				// Unsupported, disabled or non-backupable partitions are skipped before any
				// incremental is saved.
				if (partition.isUnknownUnsupportedType() || !partition.isEnabled() || !partition.isBackupable()) {
					log.warn(new TaskLog4JMsg(run.getTaskRunID(), "Partition " + name + " is not backed up"));
					continue;
				}
				incremental = new Incremental(set, partition, incrementalGroup);
				incremental.setScheduledTask(run.getScheduledTask());
				lastIncremental = null;
				// A seed has no predecessor. Otherwise the last incremental of this set must be
				// finished, or the whole run fails before this partition's incremental is saved.
				if (!incremental.isSeed()) {
					lastIncremental = partition.getLastIncrementalForSet(set);
					if (!lastIncremental.isIncrementalFinished()) {
						throw new ServerException("The last incremental of " + name + " is not finished");
					}
				}
				signal.checkInterrupt();
				// Saved unfinished before the transfer; it is marked finished and saved again only
				// after backupPartition returns.
				incremental.save();
				// done is used, then incremented: with 3 partitions, the second one starts at 33.
				progressBase = partitionShare * done++;
				log.info(new TaskLog4JMsg(run.getTaskRunID(), "Backing up " + name + " to set " + set.getSetID()
						+ " as incremental " + incremental.getIncrementalID()));
				backupPartition(partition);
				incremental.setIncrementalFinished(true);
				incremental.save();
			}
		} catch (ServerException e) {
			// The socket is non-null only while a transfer is open. A failure to send the abort is
			// ignored so the original exception is rethrown; an InterruptedException skips this
			// step.
			if (agentSocket != null) {
				// tell the agent the backup is aborted
				try {
					agentSocket.writeInt(0xE1E7E5F3L);
				} catch (ServerException e2) {
				}
			}
			throw e;
		} finally {
			// The quota is released on every exit path.
			if (quota != null) {
				quota.release();
			}
			if (agentSocket != null) {
				agentSocket.disconnect();
				agentSocket = null;
			}
		}
	}

	protected void backupPartition(Partition partition) throws ServerException, InterruptedException {
		PartitionFileLayer fileLayer = FileLayerFactory.getInstance().createFileLayer(host, set, partition, true);
		ChangeMapFile changeMap = null;
		BlockWriter writer = null;
		ProducerConsumerQueue queue = null;
		GenericObjectPool pool = null;
		try {
			try {
				// A new socket for each partition. It stays in the field so doWork can abort and
				// disconnect it on failure.
				agentSocket = new AgentSocket(run.getTask(), host);
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
			agentStream = new AgentProtocol(agentSocket);
			negotiate(partition, fileLayer);

			// the agent's change map: the blocks that follow
			byte[] bitmap = receiveVerifiedData();
			try {
				// blockCount was set by negotiate, so the change map is sized for the agent's
				// block count.
				changeMap = fileLayer.getScanner().write(incremental, blockCount, bitmap, bitmap.length, quota);
			} catch (UtilException e) {
				throw new ServerException(e);
			}
			writer = new BlockWriter(fileLayer);

			// Example with 4 workers: a queue of 20, up to 20 idle blocks and 22 active. Because
			// the pool blocks when exhausted, the producer waits for returned blocks, so a slow
			// store also slows the network read.
			int queueLength = workerCount * QUEUE_BLOCKS_PER_WORKER;
			queue = new ProducerConsumerQueue(queueLength);
			pool = new GenericObjectPool(new ProducerConsumerBlockFactory(blockSize, set.getEncryptionType()));
			pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
			pool.setMinIdle(2);
			pool.setMaxIdle(queueLength);
			pool.setMaxActive(queueLength + 2);
			NetProducer producer = new NetProducer(queue, pool, signal, run, agentSocket, agentStream, blockSize,
					workerCount, set.getEncryptionType());
			producer.setName("NetProducer " + fileLayer.getIdentity() + " " + incremental.getIncrementalID());
			producer.start();

			// Progress starts after the data share of this partition. The loop then moves inside
			// the fraction left after the init, data and final shares, in proportion to the block
			// offset.
			double progressStart = progressBase + partitionShare * MySQLBackupWorker.PROGRESS_DATA_SHARE;
			reportProgress((int) progressStart);
			long stored = 0;
			while (!queue.consumerShouldStop()) {
				DataBlock block = null;
				// Polls in 500 ms steps so an interrupt is noticed between waits.
				while (block == null && !queue.consumerShouldStop()) {
					signal.checkInterrupt();
					block = (DataBlock) queue.poll(500);
				}
				if (block == null) {
					break;
				}
				long offset = block.offset;
				try {
					// a new record owned by this incremental, numbered by the block's offset
					BlockData record = new BlockData();
					record.getState().setOwner(incremental.getIncrementalID());
					BlockFilter filter = new BlockFilter();
					// Each received block becomes a new record at its offset, and the filter
					// passed to the writer is then stored in the change map at that same offset.
					writer.writeBlock(record, filter, false, block.getBuffer(), 0, offset);
					changeMap.writeBlock(offset, filter);
				} finally {
					try {
						// Returned even if writing fails, so a producer blocked on the exhausted
						// pool is not left waiting.
						pool.returnObject(block);
					} catch (Exception e) {
						log.error("Could not return a block to the pool", e);
					}
				}
				// Reports every BLOCKS_PER_PROGRESS_UPDATE blocks; the blockCount check avoids
				// dividing by zero.
				if (++stored % MySQLBackupWorker.BLOCKS_PER_PROGRESS_UPDATE == 0 && blockCount > 0) {
					reportProgress((int) (progressStart + (double) offset / blockCount * partitionShare
							* (1 - MySQLBackupWorker.PROGRESS_INIT_SHARE - MySQLBackupWorker.PROGRESS_DATA_SHARE
									- MySQLBackupWorker.PROGRESS_FINAL_SHARE)));
				}
			}
			// Waits for the producer to end, still honouring interrupts, then rethrows any error
			// it recorded, so a failure inside the producer fails this partition.
			while (producer.isAlive()) {
				signal.checkInterrupt();
				producer.join(500);
			}
			producer.throwExceptionIfError();

			// the end of the stream carries the incremental header
			byte[] header = new byte[PartitionFileLayer.HEADER_SIZE];
			agentStream.readFully(header);
			// The header stored here is the one negotiate reads back for a later incremental and
			// sends to the agent.
			PartitionFileLayer.writeIncrementalHeader(incremental, header);
			// Verified like the change map, but its content is not kept.
			receiveVerifiedData();
			agentSocket.writeInt(0xE1E7E5F1L);
			if (agentSocket.supportsVersion(0x1000AL) && host.isLinuxHost()) {
				// results of the MySQL dumps: none were asked for
				receive();
				// A count followed by that many longs, all read and dropped; this matches the zero
				// dump count sent in negotiate.
				for (long n = agentStream.readLong(); n > 0; n--) {
					agentStream.readLong();
				}
			}
			if (agentSocket.supportsVersion(0x10003L)) {
				// Newer agents send a closing message that must arrive before the disconnect.
				agentSocket.expectMessage(0xE1E7E8F5L);
			}
			agentSocket.disconnect();
			// Cleared so the catch and finally blocks in doWork leave this socket alone.
			agentSocket = null;
			// Dirty bytes are the bytes of block data the producer read.
			incremental.setDirtyBytes(producer.getTotalBytesOfBlockDataRead());
			log.info(new TaskLog4JMsg(run.getTaskRunID(), "Stored " + stored + " blocks ("
					+ Quota.getFriendlyString(producer.getTotalBytesOfBlockDataRead()) + ") of "
					+ partition.getDevicePath()));
		} finally {
			// Runs on success and failure alike: the queue is told to stop, then the pool and
			// writer are closed and the change map and store are released.
			if (queue != null) {
				queue.setMustStop(true);
			}
			if (pool != null) {
				try {
					pool.close();
				} catch (Exception e) {
					log.error("Could not close the block pool", e);
				}
			}
			if (writer != null) {
				writer.close();
			}
			if (changeMap != null) {
				fileLayer.getScanner().release(changeMap);
			}
			FileLayerFactory.getInstance().release(fileLayer);
		}
	}

	protected void negotiate(Partition partition, PartitionFileLayer fileLayer)
			throws ServerException, InterruptedException {
		boolean linux = host.isLinuxHost();
		String path = partition.getDevicePath();
		agentStream.reset();
		agentStream.writeLong(0xE1E7E8EEL);
		// The request fields follow a fixed order the agent reads: count, path length and bytes,
		// compression type and level, encryption type, two zero longs, then the header.
		agentStream.writeInt(incremental.getIncrementalCount());
		// Both getBytes calls use the platform default charset, so the length matches the bytes
		// written.
		agentStream.writeInt(path.getBytes().length);
		agentStream.writeBytes(path.getBytes());
		agentStream.writeInt(set.getCompressionType());
		agentStream.writeInt(set.getCompressionLevel());
		agentStream.writeInt(set.getEncryptionType());
		agentStream.writeLong(0L);
		agentStream.writeLong(0L);
		byte[] header = null;
		if (!incremental.isSeed()) {
			try {
				header = PartitionFileLayer.readIncrementalHeader(incremental);
			} catch (FileLayerException e) {
				log.info(new TaskLog4JMsg(run.getTaskRunID(), "No incremental header: " + e.getMessage()));
			}
		}
		// If no header could be read, a zero-filled header of the same size is sent instead.
		agentStream.writeBytes(header != null ? header : new byte[PartitionFileLayer.HEADER_SIZE]);
		// These fields are version-gated and sent only for Linux hosts; their order must match
		// what the agent expects.
		if (agentSocket.supportsVersion(0x1000CL) && linux) {
			agentStream.writeInt(partition.getFSType());
		}
		if (agentSocket.supportsVersion(0x1000AL) && linux) {
			// no MySQL instances are dumped with this backup
			agentStream.writeInt(0);
		}
		agentStream.send();
		signal.checkInterrupt();

		receive();
		// The reply must start with the int 4, followed by a long that checkReply judges.
		if (agentStream.readInt() != 4) {
			throw new ServerException("Unexpected reply type from the agent");
		}
		checkReply(agentStream.readLong());
		if (agentSocket.supportsVersion(0x1000BL) && linux) {
			// MySQL dumps: none were asked for
			receive();
			// For each reported dump there is another receive, then a length-prefixed blob that is
			// read and dropped.
			for (long n = agentStream.readLong(); n > 0; n--) {
				receive();
				agentStream.readFully(new byte[(int) agentStream.readLong()]);
			}
		}

		boolean blocksSent = false;
		while (true) {
			receive();
			long status = agentStream.readLong();
			if (status == 0xE1E7E5F3L) {
				throw new ServerException("The agent aborted the backup of " + path);
			}
			if (status == 0xE1E7E8EFL) {
				break;
			}
			// Besides abort and ready, only the request for the last incremental's blocks is
			// accepted, and only once and when a last incremental exists: a seed backup that gets
			// this request fails.
			if (status != 0xE1E7E93EL || lastIncremental == null || blocksSent) {
				throw new ServerException("Unexpected reply " + status + " from the agent");
			}
			// the agent asks for the blocks of the last incremental
			sendBlocks(fileLayer);
			blocksSent = true;
		}
		workerCount = (int) agentStream.readLong();
		blockSize = (int) agentStream.readLong();
		blockCount = agentStream.readLong();
		// The product is computed in long: 1,000,000 blocks of 4096 bytes give 4,096,000,000
		// bytes.
		partition.setSize(blockCount * blockSize);
		if (agentSocket.supportsVersion(0x10006L)) {
			partition.setDeviceMountPoint(agentStream.readString());
		}
		partition.save();
		agentSocket.writeInt(0xE1E7E5F1L);
		// Negotiation ends at the partition's base plus its init share.
		reportProgress((int) (progressBase + partitionShare * MySQLBackupWorker.PROGRESS_INIT_SHARE));
	}

	protected void checkReply(long reply) throws ServerException {
		// Two codes count as a refusal; any other code besides the accepted one is unexpected.
		if (reply == 0xE1E7E5F6L || reply == 0xE1E7E5F0L) {
			throw new ServerException("The agent refused the backup (" + reply + ")");
		}
		if (reply != 0xE1E7E5F1L) {
			throw new ServerException("Unexpected reply " + reply + " from the agent");
		}
	}

	protected void receive() throws ServerException {
		try {
			agentStream.receive();
		} catch (CryptoException e) {
			// Crypto failures on receive surface as ServerException like all other protocol
			// errors.
			throw new ServerException(e);
		}
	}

	/**
	 * Receives a block of data from the agent, checked against the agent's MD5;
	 * on a mismatch the agent sends it again.
	 */
	protected byte[] receiveVerifiedData() throws ServerException {
		byte[] theirHash = new byte[16];
		// Loops until the hashes match or MAX_RETRIES attempts have failed.
		for (int attempt = 1;; attempt++) {
			agentSocket.expectMessage(0xE1E7E8F1L);
			long size = agentSocket.readUnsignedInt();
			// The size is read as unsigned 32 bits; values above Integer.MAX_VALUE cannot fit a
			// Java array.
			if (size > Integer.MAX_VALUE) {
				throw new ServerException("Invalid package size " + size);
			}
			byte[] data = new byte[(int) size];
			agentSocket.readFully(ByteBuffer.wrap(data));
			// The data is acknowledged before the agent's digest is read.
			agentSocket.writeInt(0xE1E7E5F1L);
			Checksum checksum = new Checksum();
			checksum.update(data, 0, data.length);
			byte[] ourHash = checksum.digest();

			receive();
			long code = agentStream.readLong();
			if (code == 0xE1E7E5F3L) {
				throw new ServerException("The agent aborted the transfer");
			}
			if (code != 0xE1E7E8F2L) {
				throw new ServerException("Unexpected reply " + code + " from the agent");
			}
			agentStream.readFully(theirHash);
			// Compares the local MD5 of every received byte with the agent's 16-byte digest.
			if (Arrays.equals(ourHash, theirHash)) {
				agentSocket.writeInt(0xE1E7E8F3L);
				return data;
			}
			if (attempt >= MySQLBackupWorker.MAX_RETRIES) {
				throw new ServerException("Data from the agent failed verification " + attempt + " times");
			}
			log.warn(new TaskLog4JMsg(run.getTaskRunID(), "Data from the agent failed verification, resending"));
			// Asks for a resend; the loop then expects the data message again.
			agentSocket.writeInt(0xE1E7E8F4L);
		}
	}

	/**
	 * Sends the blocks of the last incremental to the agent, in batches of block
	 * id and data, each checked by an MD5.
	 */
	protected void sendBlocks(PartitionFileLayer fileLayer) throws ServerException, InterruptedException {
		agentSocket.writeInt(0xE1E7E5F1L);
		// The change map of the last incremental is released in the finally block.
		ChangeMapFile map = fileLayer.getScanner().acquire(lastIncremental);
		BlockReader reader = null;
		BlockWriter writer = null;
		try {
			reader = new BlockReader(fileLayer);
			writer = new BlockWriter(fileLayer);
			agentStream.reset();
			agentStream.writeLong(0xE1E7E944L);
			// The announcement carries the record count and the batch size.
			agentStream.writeLong(map.getRecordCount());
			agentStream.writeLong(MySQLBackupWorker.BATCH_SIZE);
			agentStream.send();

			// One DataBlock is reused for every block sent.
			DataBlock block = (DataBlock) new ProducerConsumerBlockFactory(writer.getBlockSize(),
					writer.getEncryptionType()).makeObject();
			BlockFilter filter = new BlockFilter();
			BlockRecord record = new BlockRecord();
			BlockData data = new BlockData();
			ByteArrayOutputStream batch = new ByteArrayOutputStream();
			byte[] id = new byte[4];
			int inBatch = 0;
			Cursor cursor = map.newCursor();
			for (long n = map.getBlockCount(); n > 0; n--) {
				signal.checkInterrupt();
				// Positions for which readNext returns false are skipped but still counted against
				// the block total.
				if (!map.readNext(cursor, filter)) {
					continue;
				}
				reader.readBlock(filter, record, data);
				record.setDataBlock(block);
				// Cleared before each write so that getLength counts only this block's bytes.
				block.setLength(0);
				writer.writeBlock(data, filter, true, block.getBuffer(), 0, record.getSequence());
				// Each batch entry is a 4-byte block number followed by the block's bytes.
				ByteFormat.writeInt(id, 0, record.getBlockNumber());
				batch.write(id);
				batch.write(block.getData(), 0, block.getLength());
				if (++inBatch == MySQLBackupWorker.BATCH_SIZE) {
					sendBatch(batch, inBatch);
					inBatch = 0;
				}
			}
			// Sends the remainder; sendBatch returns at once when the count is zero.
			sendBatch(batch, inBatch);
			agentSocket.writeInt(0xE1E7E93FL);
			agentSocket.expectMessage(0xE1E7E5F1L);
		} catch (CorruptBlockException e) {
			throw new ServerException(e);
		} catch (UtilException e) {
			throw new ServerException(e);
		} catch (ServerException e) {
			throw e;
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			throw new ServerException(e);
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (writer != null) {
				writer.close();
			}
			fileLayer.getScanner().release(map);
		}
	}

	protected void sendBatch(ByteArrayOutputStream batch, int count) throws ServerException, InterruptedException {
		if (count == 0) {
			return;
		}
		signal.checkInterrupt();
		// The bytes are copied and the buffer cleared, so the caller can refill it at once.
		byte[] data = batch.toByteArray();
		batch.reset();
		Checksum checksum = new Checksum();
		checksum.update(data);
		byte[] digest = checksum.digest();
		// The code and count are written once; a retry repeats only the data and the digest.
		agentSocket.writeInt(0xE1E7E940L);
		agentSocket.writeInt(count);
		for (int attempt = 1;; attempt++) {
			agentSocket.writeFully(ByteBuffer.wrap(data));
			agentSocket.writeInt(0xE1E7E941L);
			agentSocket.writeFully(ByteBuffer.wrap(digest));
			long reply = agentSocket.readResponse();
			if (reply == 0xE1E7E942L) {
				return;
			}
			// Any reply other than success or a resend request fails at once; resend requests fail
			// after MAX_RETRIES attempts.
			if (reply != 0xE1E7EAF1L || attempt >= MySQLBackupWorker.MAX_RETRIES) {
				throw new ServerException("Batch of " + count + " blocks not accepted by the agent (" + reply + ")");
			}
			log.warn(new TaskLog4JMsg(run.getTaskRunID(), "The agent asked for a batch again"));
		}
	}
}
