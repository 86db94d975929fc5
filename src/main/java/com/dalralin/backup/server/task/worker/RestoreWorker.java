package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.bitmap.BlockFilter;
import com.dalralin.backup.server.filelayer.bitmap.ChangeMapFile;
import com.dalralin.backup.server.filelayer.bitmap.Cursor;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.index.BlockReader;
import com.dalralin.backup.server.filelayer.block.BlockRecord;
import com.dalralin.backup.server.filelayer.encryption.EncryptionHelper;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.freelist.BlockWriter;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.AgentProtocol;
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
import com.dalralin.backup.server.task.util.NetConsumer;
import com.dalralin.backup.server.task.util.ProducerConsumerBlockFactory;
import com.dalralin.backup.server.task.util.ProducerConsumerQueue;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherSpec;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * Worker that allow you to transfer all blocks in an incremental to an other server agent.
 * 
 */
public class RestoreWorker extends TaskWorker {
	// Message table, each entry is XOR-decoded with a five-character key when the class loads.
	private final static String[] MESSAGES = decodeAll(new String[] {
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "" });
	private static Logger logger = Logger.getLogger(RestoreWorker.class.getName());

	public final static int blockSize2 = 256;
	public final static int consumerRetries = 3;

	// How much work does the header and DEQUEUE_FINISHER represent, this is used
	// to track progress.

	public final static double HEADER_SHARE = 0.05;
	public final static double DEQUEUE_SHARE = 0.10;
	public final static double FINISH_SHARE = 0.05;
	public final static int PROGRESS_INTERVAL = 100;

	// Attributes

	private long setId;
	private long totalBlocks;
	private int corruptBlocks;
	private Vector /* of RestoreDevices */devices;
	private AgentSocket agentSocket;
	private AgentProtocol agentProtocol;
	private Host localHost;
	private Set set;
	private Partition partition;
	private Incremental incremental;
	private RestoreDevices restoreDevice;
	private String encryptionPassword;

	private boolean useLocalHost;
	private UUID agentHostId;
	private String agentHostName;
	private Host agentHost;
	private boolean agentHostCreated;
	private boolean compressionEnabled;
	private boolean encryptionEnabled;

	// Members for use during transfer

	private BlockReader blockReader;
	private BlockWriter blockWriter;
	private ChangeMapFile incrementalReader;
	private int blockSize;
	private int progressStep;
	private int progressBase;
	private int progressCounter;

	public RestoreWorker(TaskSignal sourceSignal, TaskRun taskRun, long sourceSetId, Vector sourceDevices, String sourceEncryptionPassword) {
		super(sourceSignal, taskRun);
		setId = sourceSetId;
		devices = sourceDevices;
		encryptionPassword = sourceEncryptionPassword;

		useLocalHost = true;
		compressionEnabled = false;
		encryptionEnabled = false;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		boolean stopProcessingAgents = breakFlag != 0;
		int devicesIndex = 0;

		try {

			localHost = run.getHost();

			if (useLocalHost) {
				agentHost = localHost;
			}

			if (!useLocalHost || stopProcessingAgents) {
				if (agentHostId == null) {
					if (agentHostName != null) {
						agentHost = new Host(null, agentHostName, -1, new Quota(-1L));
						agentHostCreated = true;
					}
					if (agentHostName == null || stopProcessingAgents) {
						throw new ServerException(cs(26));
					}
				} else {

					// Retrieve agent host, a host that represents the agent.

					try {
						agentHost = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(agentHostId);
					} catch (OMException ome) {
						throw new ServerException(cs(30) + agentHostId + cs(12), ome);
					} catch (OMNotFoundException omnfe) {
						throw new ServerException(cs(36) + agentHostId + cs(28), omnfe);
					}
				}
			}

			logger.info(new TaskLog4JMsg(run.getTaskRunID(), cs(31) + localHost.getHostName() + cs(27) + agentHost.getHostName() + cs(12)));

			//
			// Retrieve the set we need to backup

			try {
				set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId, localHost);
			} catch (OMException ome) {
				ServerException se = new ServerException(cs(20), ome);
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), se.getMessage()));
				throw se;
			} catch (OMNotFoundException omnfe) {
				ServerException se = new ServerException(cs(21) + setId + cs(37), omnfe);
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), se.getMessage()));
				throw se;
			}

			progressStep = 100 / devices.size();

			for (Enumeration e = devices.elements(); e.hasMoreElements();) {

				restoreDevice = (RestoreDevices) e.nextElement();

				// Retrieve the partition we need to backup

				try {
					partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(restoreDevice.getFromDev(), localHost);
				} catch (OMException ome) {
					throw new ServerException(cs(34) + restoreDevice.getFromDev() + cs(12), ome);
				} catch (OMNotFoundException omnfe) {
					throw new ServerException(cs(33) + restoreDevice.getFromDev() + cs(37), omnfe);
				}

				//
				// Perform some validation to ensure integrity of the backup.
				//

				// Ensure incremental exists

				try {
					incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(restoreDevice.getIncrementalID(), set, partition);
				} catch (OMException me) {
					throw new ServerException(cs(25) + restoreDevice.getIncrementalID() + cs(24) + restoreDevice.getFromDev() + cs(12), me);
				} catch (OMNotFoundException ne) {
					throw new ServerException(cs(23) + restoreDevice.getIncrementalID() + cs(24) + restoreDevice.getFromDev() + cs(37), ne);
				}

				// Ensure incremental finished

				if (!incremental.isIncrementalFinished()) {
					throw new ServerException(cs(23) + incremental.getIncrementalID() + cs(29) + setId + cs(22) + partition.getDevicePath() + cs(32));
				}

				// Ensure incremental not being deleted

				if (incremental.isPartiallyDeleted()) {
					throw new ServerException(cs(23) + incremental.getIncrementalID() + cs(29) + setId + cs(22) + partition.getDevicePath() + cs(19));
				}

				// Calculate progressBase this indicates where our progress status should start
				// because the previous partitions already did progress seeking.

				progressBase = progressStep * devicesIndex;

				// Run the transfer for this device.

				runTransfer();
				devicesIndex++;

				if (stopProcessingAgents) {
					break;
				}
			}
		} catch (ServerException se) {
			if (logger.isDebugEnabled()) {
				logger.debug(cs(35));
			}

			throw se;
		}
	}

	/*
	 * This method performs the actual backup, it writes blocks to the agent using a consumer thread.
	 */

	private void runTransfer() throws ServerException, InterruptedException {
		boolean stopDequeueing = breakFlag != 0;
		int i;
		DataBlock dataBlock;

		// This boolean tells if we must simulate a backup, if true no
		// socket communication will happen, this way we can check if
		// all blocks on disk can be correctly read.

		boolean dryRun = Boolean.getBoolean(cs(58));

		if (dryRun) {
			logger.warn(new TaskLog4JMsg(run.getTaskRunID(), cs(54)));
		}

		// Declare our local objects, we do this because we want to
		// be able to clean them up in a finally statement.

		ProducerConsumerQueue sharedQueue = null;
		GenericObjectPool sharedPool = null;
		long blocksQueued = 0;
		long blocksTransfered = 0;
		long bytes = 0;

		long byteStart = 0;
		long byteEnd = 0;
		long ioStartTime = 0;
		long ioEndTime = 0;

		BlockData diskData = new BlockData();
		BlockFilter filter = new BlockFilter();
		BlockRecord encData = new BlockRecord();

		corruptBlocks = 0;
		long startTime = System.currentTimeMillis();

		// Create the local file layers
		PartitionFileLayer partitionFileLayer = FileLayerFactory.getInstance().openFileLayer(localHost, set, partition, true);

		try {

			// Open the block reader and writer and the change map of the incremental.

			blockReader = new BlockReader(partitionFileLayer);
			blockWriter = new BlockWriter(partitionFileLayer);
			incrementalReader = partitionFileLayer.getScanner().acquire(incremental);
			blockSize = blockWriter.getBlockSize();

			totalBlocks = incrementalReader.getRecordCount();

			// Connect to agent host.

			if (!dryRun) {

				try {
					agentSocket = new AgentSocket(run.getTask(), agentHost, true, agentHostCreated);
				} catch (CryptoException ce) {
					throw new ServerException(ce);
				}

				agentProtocol = new AgentProtocol(agentSocket);

				// Send header info, header info is needed so the data can be correctly stored
				// in the agent.

				sendHeader();

				if (logger.isDebugEnabled()) {
					logger.debug(cs(60));
				}

				// If the agent supports this protocol version, expect its acknowledgement message.
				if (agentSocket.supportsVersion(65539L)) {
					agentSocket.expectMessage(3790071681L);
				}
			}

			int sharedQueueLength = blockSize2 * Integer.getInteger(cs(48), 5).intValue();
			sharedQueue = new ProducerConsumerQueue(sharedQueueLength);

			logger.info(new TaskLog4JMsg(run.getTaskRunID(), cs(51) + sharedQueueLength + cs(56)).toString());

			// Create a factory that we use to generate blocks then place them in pool.

			sharedPool = new GenericObjectPool(new ProducerConsumerBlockFactory(blockSize, set.getEncryptionType()));
			sharedPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
			sharedPool.setMaxWait(500);
			sharedPool.setMinIdle(2);
			sharedPool.setMaxIdle(sharedQueueLength);
			sharedPool.setMaxActive(sharedQueueLength + 2);

			// Create the consumer thread for transferring blocks over the network.

			NetConsumer netConsumer = new NetConsumer(sharedQueue, sharedPool, signal, run, agentSocket, agentProtocol, blockSize2, consumerRetries, dryRun);

			netConsumer.setName(cs(41) + partitionFileLayer.getIdentity() + cs(46) + incremental.getIncrementalID() + "");

			// Start our file sender thread, this thread runs while we read blocks from disk.

			ioStartTime = System.currentTimeMillis();

			if (!dryRun) {
				byteStart = agentSocket.getBytesWritten();
			}

			netConsumer.start();

			// Create a cursor to deliver all the offsets after a change.

			Cursor cursor = incrementalReader.newCursor();

			// Progress Estimate

			double progressEstimate = progressBase + progressStep * DEQUEUE_SHARE;
			reportProgress((int) progressEstimate);
			progressCounter = 0;
			long count = incrementalReader.getBlockCount();

			for (i = 0; i < count; i++) {

				signal.checkInterrupt();

				// Advance cursor and read block into local buffer before borrowing
				// a pool object.

				if (incrementalReader.readNext(cursor, filter)) {
					try {
						blockReader.readBlock(filter, encData, diskData);
					} catch (CorruptBlockException cbe) {
						corruptBlocks++;

						// Corrupt block warnings are not logged for file system type 4.
						if (partition.getFSType() != 4) {
							logger.warn(new TaskLog4JMsg(run.getTaskRunID(), cs(55) + encData.getBlockNumber() + cs(12)));
						}
						if (!stopDequeueing) {
							continue;
						}
					}

					// Then obtain a buffer to put the buffer data in.

					dataBlock = null;

					while (dataBlock == null) {
						try {
							dataBlock = (DataBlock) sharedPool.borrowObject();
						} catch (NoSuchElementException e) {
							signal.checkInterrupt();
						} catch (Exception e) {
							throw new ServerException(e);
						}
					}

					encData.setDataBlock(dataBlock);

					dataBlock.setLength(0);

					if (dataBlock.getBuffer() != null) {
						blockWriter.writeBlock(diskData, filter, true, dataBlock.getBuffer(), 0, encData.getSequence());
					} else {
						throw new NullPointerException(cs(50));
					}

					if (logger.isDebugEnabled()) {
						logger.debug(cs(42) + dataBlock.toString());
					}

					// Now spin trying to enqueue the buffer, we do this so we can check
					// if we must stop, this way the thread can quit properly.

					boolean blockEnqueued = false;

					while (!blockEnqueued && !sharedQueue.mustStop()) {

						signal.checkInterrupt();

						try {
							blockEnqueued = sharedQueue.offer(dataBlock, 500L);
						} catch (InterruptedException ie) {
							if (stopDequeueing) {
								break;
							}
						}
					}

					// If we are stopping stop enqueuing.

					if (sharedQueue.mustStop()) {
						break;
					}

					// Everything ok, we successfully enqueued the block
					// increase the stats.

					bytes += dataBlock.getLength();
					blocksQueued++;
					blocksTransfered++;


					// Progress reporting
					progressCounter++;

					if (progressCounter == PROGRESS_INTERVAL) {
						reportProgress((int) (progressEstimate + ((double) blocksTransfered / totalBlocks) * (progressStep - progressStep * (FINISH_SHARE + DEQUEUE_SHARE))));

						progressCounter = 0;
					}
				}

				if (stopDequeueing) {
					break;
				}
			}

			// We have read all our requested block, so tell the consumer it can stop now.

			sharedQueue.setMayStop(true);

			// Wait till the consumer thread stops.

			while (netConsumer.isAlive()) {

				signal.checkInterrupt();

				try {
					netConsumer.join(500L);
				} catch (InterruptedException ie) {
					if (stopDequeueing) {
						break;
					}
				}
			}

			// If consumer failed I need to throw an exception

			netConsumer.throwExceptionIfError();
			ioEndTime = System.currentTimeMillis();

			// I have sent everything now disconnect cleanly. First send the summary to tell
			// agent we have finished everything, then disconnect.

			if (!dryRun) {
				byteEnd = agentSocket.getBytesWritten();

				sendSummary();

				// wait for agent to send a message
				if (agentSocket.supportsVersion(65539L)) {
					agentSocket.expectMessage(3790071695L);
				}

				agentSocket.disconnect();
			}

			agentSocket = null;

		} finally {

			// Ensure everything we have opened is closed even if we
			// get interrupted or an exception is thrown in a bad order.

			if (sharedQueue != null) {
				sharedQueue.setMustStop(true);
			}

			if (agentSocket != null) {
				agentSocket.disconnect();
			}

			if (sharedPool != null) {
				try {
					sharedPool.close();
				} catch (Throwable e) {
					logger.error(cs(53), e);
				}
			}

			if (blockReader != null) {
				blockReader.close();
			}

			if (blockWriter != null) {
				blockWriter.close();
			}

			if (incrementalReader != null && partitionFileLayer != null) {
				try {
					partitionFileLayer.getScanner().release(incrementalReader);
				} catch (Throwable e) {
					logger.error(cs(44), e);
				}
			}

			// Return the leased file layer.
			if (partitionFileLayer != null) {
				try {
					FileLayerFactory.getInstance().release(partitionFileLayer);
				} catch (Throwable e) {
					logger.error(cs(40), e);
				}
			}

		}

		// Perform the statistics and log report.

		if ((System.currentTimeMillis() - startTime) == 0) {
			long endTime = 1;
		}

		// Prevent division by 0
		long ioTime = ioEndTime - ioStartTime;

		if (ioTime == 0) {
			ioTime = 1;
		}

		long total = blockSize * incrementalReader.getBlockCount();

		logger.info(new TaskLog4JMsg(run.getTaskRunID(), cs(49) + partition.getDevicePath() + cs(12)));

		logger.info(new TaskLog4JMsg(run.getTaskRunID(), cs(59) + blocksTransfered + cs(12)));

		logger.info(new TaskLog4JMsg(run.getTaskRunID(), cs(57) + Quota.getFriendlyString(bytes) + cs(45)));

		if (!dryRun) {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),
					cs(63)
							+ Quota.getFriendlyBPSString(((byteEnd - byteStart) / (ioTime / 1000d))) + cs(12)));

			if (!stopDequeueing) {
				return;
			}
		}

		logger.info(new TaskLog4JMsg(run.getTaskRunID(),
				cs(61)
						+ (new DecimalFormat(cs(43))).format(blocksTransfered / (ioTime / 1000d)) + cs(47) + cs(62)
						+ Quota.getFriendlyBPSString(bytes / (ioTime / 1000d)) + cs(52)));

	}

	/**
	 * Sends the transfer header (set, incremental, devices, block layout and encryption parameters) to the agent and checks the
	 * agent's reply.
	 */
	private void sendHeader() throws ServerException {

		logger.info(new TaskLog4JMsg(run.getTaskRunID(), cs(13) + set.getSetID() + cs(4) + incremental.getIncrementalID() + cs(9)
				+ incremental.getTimeIncrementalCreated() + cs(12)));

		logger.info(new TaskLog4JMsg(run.getTaskRunID(), cs(0) + restoreDevice.getFromDev() + cs(2) + restoreDevice.getToDev() + cs(12)));

		logger.info(new TaskLog4JMsg(run.getTaskRunID(), cs(10) + incrementalReader.getBlockCount() + cs(11)));

		logger.info(new TaskLog4JMsg(run.getTaskRunID(), cs(17) + totalBlocks + cs(1)));

		logger.info(new TaskLog4JMsg(run.getTaskRunID(), cs(16)));

		if (blockWriter.getEncryptionType() != 0) {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), cs(8) + set.getEncryptionTypeString() + ""));
		}

		if (isEncryptionEnabled()) {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), cs(3)));
		}


		agentProtocol.reset();

		agentProtocol.writeInt(3790071678L);

		agentProtocol.writeInt(set.getSetID());

		agentProtocol.writeInt(incremental.getIncrementalID());

		agentProtocol.writeInt(partition.getFSType());

		agentProtocol.writeInt(restoreDevice.getToDev().getBytes().length);
		agentProtocol.writeBytes(restoreDevice.getToDev().getBytes());

		agentProtocol.writeInt(restoreDevice.getFromDev().getBytes().length);
		agentProtocol.writeBytes(restoreDevice.getFromDev().getBytes());

		agentProtocol.writeInt(incremental.getTimeIncrementalCreated().toString().length());
		agentProtocol.writeBytes(incremental.getTimeIncrementalCreated().toString().getBytes());

		// Block size and counts

		agentProtocol.writeInt(blockSize);
		agentProtocol.writeInt(incrementalReader.getBlockCount());
		agentProtocol.writeInt(totalBlocks);
		agentProtocol.writeInt(blockSize2);

		// Encryption stuff.

		agentProtocol.writeInt(blockWriter.getEncryptionType());
		agentProtocol.writeBoolean(isCompressionEnabled());
		agentProtocol.writeBoolean(isEncryptionEnabled());

		// The cipher spec is only sent when a key exchange is required and the set
		// uses encryption.

		if (agentSocket.isKeyExchangeRequired() && set.isUsingEncryption()) {
			CipherSpec cipherSpec;

			try {
				cipherSpec = EncryptionHelper.buildCipherSpec(set, encryptionPassword.toCharArray());
			} catch (Exception e) {
				throw new ServerException(cs(15), e);
			}

			if (logger.isDebugEnabled()) {
				logger.debug(cs(6) + cipherSpec);
			}

			// Send the cipher spec

			agentProtocol.writeBoolean(true);
			agentProtocol.writeBytes(cipherSpec.getSalt());
			agentProtocol.writeBytes(cipherSpec.getIv());
			agentProtocol.writeInt(cipherSpec.getIterations());
			agentProtocol.writeBytes(cipherSpec.getCheckValue());
			agentProtocol.writeInt(cipherSpec.getKeyLength());

			if (breakFlag != 0) {
				agentProtocol.writeBoolean(false);
			}
		} else {
			agentProtocol.writeBoolean(false);
		}

		agentProtocol.send();

		try {
			agentProtocol.receive();
		} catch (CryptoException ce) {
			throw new ServerException(ce);
		}

		// Check the agent's reply.

		if (agentProtocol.readInt() != 4) {
			throw new ServerException(cs(18));
		}

		long msgType = agentProtocol.readInt();

		if (msgType == 3790071286L) {
			throw new ServerException(cs(14));
		}

		if (msgType == 3790071280L) {
			throw new ServerException(cs(5));
		}

		if (msgType != 3790071281L) {
			throw new ServerException(cs(7) + msgType + cs(12));
		}

		reportProgress((int) (progressBase + progressStep * HEADER_SHARE));
	}

	/**
	 * Tells the agent that the transfer is finished and sends the number of corrupt blocks.
	 */
	private void sendSummary() throws ServerException {
		agentProtocol.reset();
		agentProtocol.writeInt(3790071679L);
		agentProtocol.writeInt(corruptBlocks);
		agentProtocol.send();

		try {
			agentProtocol.receive();
		} catch (CryptoException cke) {
			throw new ServerException(cke);
		}

		if (agentProtocol.readInt() == 4) {

			long status = agentProtocol.readInt();

			if (status == 3790071283L) {
				throw new ServerException(cs(39));
			} else if (status != 3790071281L) {
				throw new ServerException(cs(7) + status + cs(12));
			}
		} else {
			throw new ServerException(cs(18));
		}
	}

	/**
	 * Sends the encryption parameters of the set to the agent in a separate message.
	 */
	private void sendEncryptionParams() throws ServerException {
		agentProtocol.reset();
		agentProtocol.writeInt(3790071540L);

		CipherSpec cipherSpec;

		try {
			cipherSpec = EncryptionHelper.buildCipherSpec(set, encryptionPassword.toCharArray());
		} catch (Exception e) {
			throw new ServerException(cs(15), e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(cs(6) + cipherSpec);
		}

		// Send the cipher spec

		agentProtocol.writeBytes(cipherSpec.getSalt());
		agentProtocol.writeBytes(cipherSpec.getIv());
		agentProtocol.writeInt(cipherSpec.getIterations());
		agentProtocol.writeBytes(cipherSpec.getCheckValue());
		agentProtocol.writeInt(cipherSpec.getKeyLength());
		agentProtocol.send();

		try {
			agentProtocol.receive();
		} catch (CryptoException ce) {
			throw new ServerException(ce);
		}

		long status = agentProtocol.readInt();

		if (status != 3790071281L) {
			throw new ServerException(cs(38));
		}
	}

	//
	// Accessors
	//

	public UUID getAgentHostId() {
		return agentHostId;
	}

	public void setAgentHostId(UUID agentHostId) {
		this.agentHostId = agentHostId;
	}

	public String getAgentHostName() {
		return agentHostName;
	}

	public void setAgentHostName(String agentHostName) {
		this.agentHostName = agentHostName;
	}

	public boolean isUseLocalHost() {
		return useLocalHost;
	}

	public void setUseLocalHost(boolean value) {
		useLocalHost = value;
	}

	public void setAgentHost(boolean value, UUID id, String name) {
		setUseLocalHost(value);
		setAgentHostId(id);
		setAgentHostName(name);
	}

	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public void setCompressionEnabled(boolean value) {
		compressionEnabled = value;
	}

	public boolean isEncryptionEnabled() {
		return encryptionEnabled;
	}

	public void setEncryptionEnabled(boolean value) {
		encryptionEnabled = value;
	}

	private static String cs(int i) {
		return MESSAGES[i];
	}

	private static String[] decodeAll(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 0x46;
						break;
					case 1:
						key = 0x68;
						break;
					case 2:
						key = 0x58;
						break;
					case 3:
						key = 0x59;
						break;
					default:
						key = 0x4a;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}
}
