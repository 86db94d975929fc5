/*
 * Backs up each named partition of a host by streaming its blocks from a remote agent into a block
 * store, and stores MySQL dumps that the agent sends along the way. doWork loads the host's active
 * set and, for each partition, creates and saves an incremental, then calls backupPartition.
 * backupPartition opens the agent connection and runs negotiatePartition, which sends the request,
 * receives dumps and, when the agent asks, sends the previous incremental's blocks through
 * sendBlocks and sendBlockBatch. It then drains blocks from a NetProducer thread through a bounded
 * queue into a block store writer. Connection, incremental, dump list and negotiated block
 * geometry live in fields, so these calls must run in that order.
 */
package com.dalralin.backup.server.task.worker.backup;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.datafile.ByteBlock;
import com.dalralin.backup.server.filelayer.datafile.DataFileWriter;
import com.dalralin.backup.server.filelayer.blockstore.BlockData;
import com.dalralin.backup.server.filelayer.blockstore.BlockReadHandle;
import com.dalralin.backup.server.filelayer.blockstore.BlockStore;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreException;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreKey;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreManager;
import com.dalralin.backup.server.filelayer.blockstore.BlockWriteHandle;
import com.dalralin.backup.server.filelayer.blockstore.CompressionType;
import com.dalralin.backup.server.filelayer.blockstore.EncryptionType;
import com.dalralin.backup.server.filelayer.blockstore.SqliteJDBCBlockStore;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.BlockCursor;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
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
import com.dalralin.backup.server.task.worker.MySQLDumper;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.Checksum;
import com.dalralin.util.ServerException;
import com.dalralin.util.Stopwatch;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.DigestException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class MySQLBackupWorker extends TaskWorker {
	private static Logger LOG = Logger.getLogger(MySQLBackupWorker.class.getName());
	
	/**
	 * Largest batch count announced to the agent in sendBlocks; a batch is flushed when it holds
	 * BATCH_SIZE - 1 entries (10239) and the next block arrives.
	 */
	public static final int BATCH_SIZE = 10240;
        /**
         * Number of times sendBlockBatch sends one batch while the agent keeps replying with the
         * retry code; after the third such reply it throws.
         */
        public static final int MAX_RETRIES = 3;
        /**
         * Fractions of one partition's progress share: init is reported after negotiation, data
         * marks where block progress starts. With a share of 50, init reports 2.5 and data starts
         * 5 points above the base.
         */
        public static final double PROGRESS_INIT_SHARE = 0.05;
        public static final double PROGRESS_DATA_SHARE = 0.10;
        public static final double PROGRESS_FINAL_SHARE = 0.05;
        /**
         * Progress is reported at most once per this many stored blocks, and only if the block
         * offset has moved forward since the last report.
         */
        public static final int BLOCKS_PER_PROGRESS_UPDATE = 20;
        
        protected Vector partitionNames;
        protected QuotaTracker quota;

	/**
	 * Opened per partition in backupPartition and set back to null after a clean disconnect.
	 * doWork's catch blocks and finally use a non-null value as the sign that a connection is
	 * still open.
	 */
	protected AgentSocket agentSocket;
	protected AgentProtocol agentStream;
        
        protected Host host;
        protected Set set;
        protected Incremental incremental;
        protected Incremental lastIncremental;
        
        protected int workerCount;
        /**
         * workerCount, blockSize and blockCount are filled in by negotiatePartition from the
         * agent's reply. They must be set before backupPartition creates a seed store or opens the
         * writer.
         */
        protected int blockSize;
        protected long blockCount;
        protected String deviceMountPoint = null;
        /**
         * digestBuffer wraps the digest array, so a checksum written into digest is what the
         * buffer sends once it is cleared back to position zero.
         */
        protected ByteBuffer digestBuffer;
        protected byte[] digest;
        
        /**
         * Whole percent per partition (100 / partition count) and the starting percent of the
         * current partition (share times its index). Three partitions give a share of 33 and bases
         * 0, 33 and 66.
         */
        protected int partitionProgressShare;
        protected int progressBase;
        /**
         * Block offset and block count since the last progress report; both are reset before each
         * partition's block loop.
         */
        protected long lastReportedOffset;
        protected int blocksSinceReport;
        
        protected IncrementalGroup incrementalGroup;
        /**
         * One MYSQLIncremental per MySQL instance on the current partition, rebuilt by
         * loadMysqlIncrementals. Its order is the index order used by sendMysqlInstanceInfo,
         * receiveMysqlDumps and the dump status read.
         */
        protected transient List mysqlIncrementals;

	// encoded string table, decoded once when the class loads
	private static final String[] STRINGS;

	static {
		// Every message text used below is taken from STRINGS by index; the table is filled once
		// in this static block.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", ""
		};
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			STRINGS[index] = decode(encoded[index]);
		}
	}

	/**
	 * Reverses the table encoding by XOR-ing each character with one of five fixed keys, chosen by
	 * the character's position modulo 5. The result is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 97;
					break;
				case 1:
					key = 27;
					break;
				case 2:
					key = 33;
					break;
				case 3:
					key = 9;
					break;
				default:
					key = 107;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	public MySQLBackupWorker(TaskSignal signal, TaskRun run, Vector partitionNames, IncrementalGroup incrementalGroup){
		super(signal,run);
		this.incrementalGroup = incrementalGroup;
		this.partitionNames = partitionNames;
                
                // The 16-byte digest matches the 16-byte checksum that sendBlockBatch writes and
                // receiveVerifiedData compares.
                this.digest = new byte[16];
                this.digestBuffer = ByteBuffer.wrap(digest);
	}

	@Override
	public void doWork() throws DirtyException, ServerException, InterruptedException {
		// once is true whenever the inherited breakFlag is nonzero; loops in this class then end
		// after a single pass.
		boolean once = breakFlag != 0;
		int partitionIndex;
		try{
			this.host = this.run.getHost();
                        
                        signal.checkInterrupt();
                        
                        try{
                            // The active set supplies storage disk, compression and encryption
                            // settings for every partition. A lookup failure is logged against the
                            // task run and rethrown as ServerException.
                            this.set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(this.host.getActiveSetID(), this.host);
                        }catch(OMException err){
                            ServerException serverErr = new ServerException(STRINGS[9],err);
                            LOG.error(new TaskLog4JMsg(this.run.getTaskRunID(),serverErr.getMessage()));
                            throw serverErr;
                        }catch(OMNotFoundException err){
                            ServerException serverErr = new ServerException(STRINGS[23] + this.host.getActiveSetID() + STRINGS[14],err);
                            LOG.error(new TaskLog4JMsg(this.run.getTaskRunID(),serverErr.getMessage()));
                            throw serverErr;
                        }

                        // One quota tracker serves all partitions and dump writes of this run. It
                        // is released in the finally block below.
                        this.quota = new QuotaTracker(this.signal, this.set);
			
			signal.checkInterrupt();
			// Requires a non-empty partitionNames list, since the share is 100 divided by its
			// size; integer division leaves a remainder unused, e.g. 3 partitions give 33 each.
			this.partitionProgressShare = 100 / this.partitionNames.size();
			partitionIndex = 0;

			for(Iterator it = this.partitionNames.iterator();it.hasNext();){
				String partitionName = (String) it.next();
				signal.checkInterrupt();
				Partition partition= null;
				try{
					partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionName, this.host);
				}catch(OMException err){
					// A peer client error aborts the whole run, while a partition that is not
					// found is only logged and skipped. That skip uses continue, so partitionIndex
					// does not advance for it.
					throw new ServerException(STRINGS[8] + partitionName + STRINGS[4],err);
				}catch(OMNotFoundException err){
						LOG.warn(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[22] + partitionName + STRINGS[11]));
						continue;
				}
				
				// Leaving this labelled block skips the backup but still runs partitionIndex++.
				// Unsupported or disabled partitions therefore keep their slot in the progress
				// range.
				checkPartition: {
				if(partition.isUnknownUnsupportedType()){
					LOG.warn(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[7] + partition.getDevicePath()+ STRINGS[4]));
					if(!once){
						break checkPartition;
					}
				}
				if(partition.isEnabled() && partition.isBackupable()){
					this.incremental = new Incremental(this.set, partition, this.incrementalGroup);
					this.incremental.setScheduledTask(this.run.getScheduledTask());

					// A non-seed incremental builds on the set's last incremental for this
					// partition, so that one must be finished or the run fails.
					if(!this.incremental.isSeed()){
						this.lastIncremental = partition.getLastIncrementalForSet(this.set);
						if(!this.lastIncremental.isIncrementalFinished()){
							throw new ServerException(STRINGS[13] + partitionName + STRINGS[12]);
						}
					}

					signal.checkInterrupt();

					// Saved before the backup so the incremental has an ID for the log line and
					// for the MYSQLIncremental records that backupPartition creates.
					this.incremental.save();
					
					this.progressBase = this.partitionProgressShare * partitionIndex;
					LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[16] + partition.getDevicePath() + STRINGS[15]+ this.set.getSetID() + STRINGS[21]+ this.incremental.getIncrementalID() + STRINGS[4]));	
					this.backupPartition(partition);
					LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[5] + partition.getDevicePath()+ STRINGS[15] +this.set.getSetID() + STRINGS[21] +this.incremental.getIncrementalID()+ STRINGS[4]));
					
					try{
						// mysqlIncrementals is only filled inside backupPartition, so this loop
						// must follow it. A dump with status 0 gets flag 1, is saved and is not
						// sent. Others are sent with DumpSender, and a failure there is only
						// logged, so one bad dump does not fail the partition.
						this.incremental.setIncrementalFinished(true);
						this.incremental.save();
                                                
                                                for(int y=0; y < this.mysqlIncrementals.size(); y++){
                                                    if(((MYSQLIncremental)this.mysqlIncrementals.get(y)).getStatus() == 0){
                                                        ((MYSQLIncremental)this.mysqlIncrementals.get(y)).setFlags(1);
                                                        ((MYSQLIncremental)this.mysqlIncrementals.get(y)).save();
                                                        if(!once){
                                                            continue;
                                                        }
                                                    }
                                                    try{
                                                        File setDir = PartitionFileLayer.getSetDir(this.host, this.set, this.set.getStorageDisk(), true);
                                                        MySQLDumper.DumpSender.send(this.signal, this.run, this.set, setDir , (MYSQLIncremental)this.mysqlIncrementals.get(y), this.quota);
                                                    }catch(Throwable errA){
                                                        LOG.error(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[19]));
                                                    }
                                                    if(once){
                                                        break;
                                                    }
                                                }
					}catch(OMException err){
						throw new ServerException(STRINGS[24] ,err);
					}
					
				}else{
					if((!partition.isBackupable()) && partition.isEnabled()){
						LOG.warn(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[10] + partition.getDevicePath()+STRINGS[4]));
						if(!once){
							break checkPartition;
						}
					}
					if(!partition.isEnabled()){
						LOG.warn(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[6] + partition.getDevicePath()+STRINGS[4]));
					}
				}
				}
				partitionIndex++;
				if(once){
					break;	
				}
			}
		}catch(DirtyException err){
			if(LOG.isDebugEnabled()){
				LOG.debug(STRINGS[18]);
			}
			throw err;		
		}catch(BlockStoreException err){
			if(LOG.isDebugEnabled()){
				LOG.debug(STRINGS[17]);
			}
                        if(this.agentSocket != null) {
                            // indicate an error to the agent
                            try {
                                    this.agentSocket.writeInt(3790071283L);
                            } catch(ServerException errB) {
                            }
                        }
			throw new ServerException(STRINGS[20],err);
		}catch(ServerException err){
			if(LOG.isDebugEnabled()){
				LOG.debug(STRINGS[17]);
			}
                        if(this.agentSocket != null) {
                            // indicate an error to the agent
                            try {
                                    this.agentSocket.writeInt(3790071283L);
                            } catch(ServerException errB) {
                            }
                        }
			throw err;
		}finally{
                        if(this.quota != null) {
                            this.quota.release();
                        }
			if(agentSocket != null){
				this.agentSocket.disconnect();
			}
		}
	}

        /**
         * Builds a fresh mysqlIncrementals list for the partition. Instances are only fetched when
         * the host has the MySQL module enabled and the key check allows the feature. A licence
         * check failure becomes ServerException; not-found or other lookup errors leave the list
         * empty. Each instance becomes a MYSQLIncremental tied to the current incremental and is
         * saved right away.
         */
        private void loadMysqlIncrementals(Partition partition) throws OMException, ServerException{
            boolean once = breakFlag != 0;
            Records listPartition = null;
            this.mysqlIncrementals = new Vector();
            try{
                if(this.host.isMySQLBackupModuleEnabled() && KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883050L)){
                    listPartition = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHostPartitionPath(this.host, partition, 0, Integer.MAX_VALUE);
                }
                if(listPartition != null && !listPartition.isEmpty() && !this.host.isMySQLBackupModuleEnabled()){
                    LOG.warn(Feature.featureToString(3974883050L) + STRINGS[66]);
                    listPartition = null;
                }
            }catch(KeyException err){
                throw new ServerException(STRINGS[65]);
            }catch(OMNotFoundException err){
                // no MySQL instances found
            }catch(OMException err){
                LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[67]));
            }
           
            if(listPartition != null){
                Iterator dbit = listPartition.iterator();
                while(dbit.hasNext()){
                    MYSQLInstance tmpInstance = ((MYSQLInstance)dbit.next());
                    MYSQLIncremental tmpInc = new MYSQLIncremental(tmpInstance, this.incremental);
                    this.mysqlIncrementals.add(tmpInc);
                    tmpInc.save();
                    if(once){
                        break;
                    }
                }
            }   
        }
	
        /**
         * Runs one partition backup over a new agent connection and records dirty bytes and timing
         * stats. The inner finally closes the block writer, committing only when every step
         * completed. The outer finally stops the queue, disconnects, closes the pool and releases
         * the store, each in its own try so one failure does not skip the rest.
         */
        private void backupPartition(Partition partition) throws DirtyException, ServerException, InterruptedException, BlockStoreException {
            boolean once = breakFlag != 0;
            BlockStore blockStore = null;
            NetProducer worker = null;
            ProducerConsumerQueue q = null;
            GenericObjectPool pool = null;
            DataBlock blockData;
            CompressionType compressionType;
            boolean didFinish;
            EncryptionType blockStoreEncryptionType;
            int blocksStored = 0;
            int numBlocksSkipped = 0;
            double progressStart;
            long startTimePartition = System.currentTimeMillis();
            BlockWriteHandle writeHandle ;
            long bytesReadBefore, timeInQueue = 0, readTime = 0;
            long endTimePartition = 0;
            double approxNetworkLinkSpeedBPS = 0;
            long endTimeRead = 0;
            long totalRead = 0;

            this.signal.checkInterrupt();
            // Must come before negotiatePartition, which sends the instance list and reads the
            // dumps into these records.
            this.loadMysqlIncrementals(partition);
            this.signal.checkInterrupt();
			
            BlockStoreKey key = new BlockStoreKey(this.host, this.set, partition);
            long startTimeQ = 0;
            try{
                // The previous store is opened before negotiation because the agent may ask for
                // the last incremental's blocks. For a seed it stays null until after negotiation.
                if(!this.incremental.isSeed()) {
                    blockStore = BlockStoreManager.getInstance().openStore(this.host, this.set, this.set.getStorageDisk(), key);
                }

                try{
                	this.agentSocket = new AgentSocket(this.run.getTask(), this.host);
                }catch(CryptoException err){
                	throw new ServerException(err);
                }
                this.agentStream = new AgentProtocol(this.agentSocket);
				
                this.signal.checkInterrupt();

                this.negotiatePartition(partition, blockStore);

                if(LOG.isDebugEnabled()) {
                    LOG.debug(STRINGS[63]);
                }

                this.receiveVerifiedData();
				
                this.signal.checkInterrupt();
				
                // A seed store can only be created here, since createStore needs the blockSize
                // that negotiatePartition reads from the agent.
                if(this.incremental.isSeed()) {
                    blockStoreEncryptionType = EncryptionType.NONE;
                    if(this.set.getEncryptionType() == 1){
                        blockStoreEncryptionType = EncryptionType.BLOWFISH;
                    }
                    blockStore = BlockStoreManager.getInstance().createStore(this.host, this.set, this.set.getStorageDisk(), key, 32768, SqliteJDBCBlockStore.VacuumMode.VACUUM_MODE_INCREMENTAL, blockStoreEncryptionType, this.blockSize);
                }
                assert (blockStore != null) : STRINGS[56];

                this.signal.checkInterrupt();

                compressionType = CompressionType.NONE;
                if(this.set.getCompressionType() == 1){
                    compressionType = CompressionType.ZLIB;
                }
                
                // The writer is sized by the negotiated blockCount; didFinish stays false until
                // the whole exchange below succeeds.
                writeHandle = blockStore.openWriter(this.blockCount, compressionType);
                didFinish = false;

                try{
                    // The queue holds workerCount times a system property (default 5), e.g. 4
                    // workers give 20 slots. The pool allows two more active blocks than slots and
                    // blocks callers when exhausted.
                    int queueLength = this.workerCount * Integer.getInteger(STRINGS[45], 5).intValue();
                    q = new ProducerConsumerQueue(queueLength);
                    LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[58]+queueLength+STRINGS[53]).toString());			

                    pool = new GenericObjectPool(new ProducerConsumerBlockFactory(blockStore.getBlockSource(), this.set.getEncryptionType()));
                    pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
                    pool.setMinIdle(2);
                    pool.setMaxIdle(queueLength);
                    pool.setMaxActive(queueLength + 2);

                    worker = new NetProducer(q, pool, this.signal, this.run, this.agentSocket, this.agentStream, 
                                blockStore.getBlockSource(), 
                                this.workerCount, this.set.getEncryptionType());
				
                    worker.setName(STRINGS[62]+key+STRINGS[49]+this.incremental.getIncrementalID()+"");
                    
                    startTimeQ = System.currentTimeMillis();
                    // Bytes read before the producer starts are captured so the link speed below
                    // covers only the block stream.
                    bytesReadBefore = this.agentSocket.getBytesRead();
                    worker.start();

                    progressStart = this.progressBase + this.partitionProgressShare * PROGRESS_DATA_SHARE;
                    this.reportProgress((int) progressStart);
                    this.blocksSinceReport = 0;
                    this.lastReportedOffset = 0;

                    while(true) {
                        long startTimeDQ;
                        if(q.consumerShouldStop()) {
                            break;
                        }

                        blockData = null;
                        startTimeDQ = System.currentTimeMillis();
                        while(blockData == null && !q.consumerShouldStop()) {
                            this.signal.checkInterrupt();

                            try{
                                // Polls in 500 ms steps so interrupts are checked while waiting;
                                // an InterruptedException from poll is swallowed and the wait
                                // continues.
                                blockData = (DataBlock) q.poll(500);
                            }catch(InterruptedException errA) {
                                if(once) {
                                    break;
                                }
                            }
                        }
                        timeInQueue += (System.currentTimeMillis() - startTimeDQ);

                        if(blockData != null){
                            try {
                                // The pooled block is returned to the pool in the finally below
                                // and may be reused, so its bytes are copied into a new array
                                // before writing.
                                byte[] localData = new byte[blockData.length];
                                System.arraycopy(blockData.data, 0, localData, 0, blockData.length);
                                writeHandle.write(new BlockData(blockData.blockId, blockData.hash, false, localData,blockData.sequence));
                                ++blocksStored;
                                this.blocksSinceReport++;
                                if(this.blocksSinceReport == BLOCKS_PER_PROGRESS_UPDATE &&
                                        blockData.getOffset() > this.lastReportedOffset) {
                                    this.lastReportedOffset = blockData.getOffset();
                                    // Maps the offset onto the partition share minus the init and
                                    // data fractions. With share 50, base 50 and half the blocks
                                    // done, progress is 55 + 0.5 × 42.5, reported as 76.
                                    this.reportProgress((int) (progressStart + ((double)this.lastReportedOffset / this.blockCount) * 
                                        (this.partitionProgressShare - this.partitionProgressShare * (PROGRESS_INIT_SHARE + PROGRESS_DATA_SHARE))));
                                    this.blocksSinceReport = 0;
                                }
                            }finally{
                                try {
                                    pool.returnObject(blockData);
                                    blockData = null;
                                }catch(Throwable errB) {
                                    LOG.error(STRINGS[54], errB);
                                }
                            }
                        }
			
                        if(once) {
                            break;
                        }
                    }
				
                    // wait for the producer thread to finish and rethrow its error, if any
                    while(worker.isAlive()) {
                        this.signal.checkInterrupt();
                        try{
                            worker.join(500);
                        }catch(InterruptedException errA) {
                            if(once) {
                                break;
                            }
                        }
                    }

                    worker.throwExceptionIfError();
                    totalRead = this.agentSocket.getBytesRead();
                    endTimeRead = System.currentTimeMillis();
                    this.signal.checkInterrupt();

                    // receive the incremental header and the verified data again
                    if(LOG.isDebugEnabled()) {
                        LOG.debug(STRINGS[60]);
                    }
		
                    // After the blocks the agent sends the incremental header and then another
                    // verified package, both read in that order before the final reply.
                    byte[] incHeader = new byte[PartitionFileLayer.HEADER_SIZE];
                    this.agentStream.readFully(incHeader);
                    PartitionFileLayer.writeIncrementalHeader(this.incremental, incHeader);

                    this.receiveVerifiedData();
	
                    this.agentSocket.writeInt(3790071281L);

                    // For Linux agents with this protocol version, one status per MySQL dump is
                    // read and stored by index into mysqlIncrementals; doWork later uses these
                    // statuses.
                    if(this.agentSocket.supportsVersion(65546L) &&
                           this.agentSocket.getHost().isLinuxHost()) {
                        try{
                            this.agentStream.receive();
                        }catch(CryptoException err) {
                            throw new ServerException(err);
                        }

                        long dumpResultCount = this.agentStream.readLong();
                        for(int y=0; y < dumpResultCount; y++) {
                            ((MYSQLIncremental)this.mysqlIncrementals.get(y)).setStatus(this.agentStream.readLong());
                            if(once) {
                                break;
                            }
                        }
                    }

                    if(this.agentSocket.supportsVersion(65539L)) {
                        this.agentSocket.expectMessage(3790072053L);
                    }
                    this.agentSocket.disconnect();
                    // Nulling the socket after a clean disconnect stops the finally blocks here
                    // and in doWork from disconnecting it again.
                    this.agentSocket = null;

                    didFinish = true;
                }finally{
                    writeHandle.finish(didFinish);
                }
            }finally{
                if(q != null) {
                    q.setMustStop(true);
                }

                if(this.agentSocket != null) {
                    try{
                        this.agentSocket.disconnect();
                    }catch(Throwable errA) {
                        LOG.error(STRINGS[48], errA);
                    }
                    this.agentSocket = null;
                }
                if(pool != null) {
                    try{
                        pool.close();
                    }catch(Throwable errA) {
                        LOG.error(STRINGS[46], errA);
                    }
                    pool = null;
                }

                if(blockStore != null) {
                    try{
                        BlockStoreManager.getInstance().release(key, blockStore);
                    }catch(Throwable errA) {
                        LOG.error(STRINGS[47], errA);
                    }
                    blockStore = null;
                }
            }
			
            // Only reached after the finally blocks without an exception, so worker is non-null
            // here.
            this.incremental.setDirtyBytes(worker.getTotalBytesOfBlockDataRead());
            this.incremental.setIncrementalFinished(true);
			
            endTimePartition = System.currentTimeMillis() - startTimePartition;
            if(endTimePartition == 0){
                endTimePartition = 1;
            }
            // readTime is clamped to 1 ms to avoid a division by zero; e.g. 50,000,000 bytes over
            // 20,000 ms gives 2,500,000 bytes per second.
            readTime = endTimeRead - startTimeQ;
            if(readTime == 0){
                readTime = 1;
            }
            approxNetworkLinkSpeedBPS = (double)(totalRead - bytesReadBefore) / (readTime/1000.0);
					
            LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[52]+blocksStored+STRINGS[55]+numBlocksSkipped+STRINGS[4]));
            LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[64]+Quota.getFriendlyString(worker.getTotalBytesOfBlockDataRead())+ STRINGS[61]));
            LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[59]+timeInQueue+STRINGS[57]));
            LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[51]+worker.getQueueWaitTime()+STRINGS[57]));
            LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[50]+ (Quota.getFriendlyBPSString(approxNetworkLinkSpeedBPS)) + STRINGS[4]));
    }
	
    /**
     * Sends one batch with its 16-byte checksum and waits for the agent's verdict. The batch
     * header and count go out once, while the data and checksum are resent on each retry. Success
     * ends the loop; a retry reply logs a warning; any other reply throws. A call with zero blocks
     * sends nothing.
     */
    private void sendBlockBatch(ByteArrayOutputStream blockbuffer, int numBlocks) throws ServerException, InterruptedException {
        boolean once = breakFlag != 0;
        Checksum sentChecksum;
        byte[] blockData;
        int retryCount;
        long reply;
        boolean sent = false;
        
        this.signal.checkInterrupt();

        sentChecksum = new Checksum();

        if(numBlocks <= 0) {
            return;
        }

        // checksum over the whole batch
        blockData = blockbuffer.toByteArray();
        sentChecksum.update(blockData);
        // Clearing here and again before each write resets the buffer's position so all 16 digest
        // bytes go out on every attempt.
        this.digestBuffer.clear();
        try{
            sentChecksum.digest(digest, 0, 16);
        }catch(DigestException err) {
            throw new ServerException(err);
        }

        this.agentSocket.writeInt(3790072128L);
        this.agentSocket.writeInt(numBlocks);

        retryCount = 0;
        while(retryCount < MAX_RETRIES) {
            ++retryCount;
            this.agentSocket.writeFully(ByteBuffer.wrap(blockData));
            // send the overall checksum
            this.agentSocket.writeInt(3790072129L);
            this.digestBuffer.clear();
            this.agentSocket.writeFully(this.digestBuffer);
            reply = this.agentSocket.readResponse();
            if(reply == 3790072130L) {
                sent = true;
                if(!once) {
                    break;
                }
            }

            if(reply != 3790072561L) {
                throw new ServerException(STRINGS[2] + reply + STRINGS[4]);
            }

            LOG.warn(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[3]));
            if(once) {
                break;
            }
        }
		
        if(!sent) {
            // Reached after MAX_RETRIES retry replies, with retryCount equal to 3.
            throw new ServerException(STRINGS[1] + retryCount + STRINGS[0]);
        }
    }

    // sends the blocks of the last incremental to the agent in checksummed batches
    private void sendBlocks(BlockStore blockStore) throws ServerException, InterruptedException, BlockStoreException {
        boolean once = breakFlag != 0;
        ByteArrayOutputStream byteBuffer ;
        BlockReadHandle readHandle ;
        BlockCursor cursor;
        Stopwatch blockTotalWatch ;
        Stopwatch iteratorWatch ;
        Stopwatch getBlockWatch;
        long totalBlocksRead;

        long batchSize = 0;

        // Reads every block of the last incremental and streams it to the agent. It first
        // announces the total block count and BATCH_SIZE, then sends batches of entries and an end
        // code. The agent must answer with the expected message; IOException from the read side is
        // rethrown as BlockStoreException.
        try{
            this.agentSocket.writeInt(3790071281L);
            LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[39]));
            this.agentStream.reset();
            readHandle = blockStore.openReader(this.lastIncremental.getIncrementalID());

            try{
                batchSize = readHandle.getBlockCount();
                this.agentStream.writeLong(3790072132L);
                this.agentStream.writeLong(batchSize);
                this.agentStream.writeLong(BATCH_SIZE);
                this.agentStream.send();
                LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[43]));

                cursor = AbstractFileSystem.create(readHandle).iterator();
                blockTotalWatch = new Stopwatch();
                iteratorWatch = new Stopwatch();
                getBlockWatch = new Stopwatch();
                blockTotalWatch.start();
                batchSize = 0;
                totalBlocksRead = 0;
                long blockId = -1;
                byteBuffer = new ByteArrayOutputStream();
                iteratorWatch.start();
                // The cursor is advanced from the previous block ID, starting at -1, and returns
                // -1 when no blocks remain.
                while((blockId = cursor.next(blockId)) != -1) {
                    iteratorWatch.stop();
                    signal.checkInterrupt();

                    // send the batch before it reaches BATCH_SIZE
                    if(batchSize + 1 == BATCH_SIZE){
                        sendBlockBatch(byteBuffer, (int)batchSize);
                        batchSize = 0;
                        byteBuffer.reset();
                    }

                    getBlockWatch.start();
                    byte[] data = readHandle.readBlock(blockId);
                    getBlockWatch.stop();

                    totalBlocksRead++;
                    // Blocks that read as null are counted in totalBlocksRead but not sent, so the
                    // batch count only covers entries actually written.
                    if(data != null) {
                        // each entry is a 4 byte block id followed by the block data
                        byte[] tmpBuf = new byte[4];
                        try{
                            // A UtilException from encoding the ID is ignored, leaving the four
                            // bytes as they were allocated.
                            ByteFormat.writeInt(tmpBuf, 0, blockId);
                        } catch (UtilException err) {
                        }
                        byteBuffer.write(tmpBuf);
                        byteBuffer.write(data);
                        batchSize++;
                    }
                    iteratorWatch.start();
                    if(once) {
                        break;
                    }
                }
                iteratorWatch.stop();
                sendBlockBatch(byteBuffer, (int)batchSize);
                blockTotalWatch.stop();
                System.out.println(STRINGS[38]+blockTotalWatch.elapsed());
                System.out.println(STRINGS[41]+iteratorWatch.elapsed());
                System.out.println(STRINGS[44]+getBlockWatch.elapsed());
                System.out.println(STRINGS[40]+ totalBlocksRead * 1000.0 / blockTotalWatch.elapsed());
            }finally{
                readHandle.close();
                readHandle = null;
            }
            this.agentSocket.writeInt(3790072127L);
            this.agentSocket.expectMessage(3790071281L);
            LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[37]));
        }catch(IOException err){
            throw new BlockStoreException(STRINGS[42], err);
        }
    }

    /**
     * Receives one data package and confirms it by hash, looping until the agent's hash matches.
     * Each round acknowledges receipt, compares hashes, and then writes either a resend code
     * (round repeats) or an accept code (package returned). The agent's error code and any unknown
     * code both throw.
     */
    private byte[] receiveVerifiedData() throws ServerException {
        boolean once = breakFlag != 0;
        Checksum checksum ;
        ByteBuffer bb ;
        long retval = 0;
        int packageSize = 0;
        byte[] pkgData = null;
        byte[] ourHash = null;
        byte[] theirHash = new byte[16];

        do{
            checksum = new Checksum();

            // expect the data from the agent
            this.agentSocket.expectMessage(3790072049L);
            long declaredSize = this.agentSocket.readUnsignedInt();
            // The size arrives as an unsigned 32-bit value; anything above Integer.MAX_VALUE
            // cannot fit one array and is rejected.
            if(declaredSize > Integer.MAX_VALUE) {
                throw new ServerException("Invalid package size " + declaredSize);
            }
            packageSize = (int)declaredSize;
            if(LOG.isDebugEnabled()) {
                LOG.debug(STRINGS[68] + packageSize + STRINGS[4]);
            }
            // read the package in chunks so that memory grows only with the data actually received
            int chunkSize = Math.min(packageSize, 65536);
            ByteArrayOutputStream received = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];
            int remaining = packageSize;
            while(remaining > 0) {
                int length = Math.min(remaining, chunk.length);
                bb = ByteBuffer.wrap(chunk, 0, length);
                this.agentSocket.readFully(bb);
                received.write(chunk, 0, length);
                remaining -= length;
            }
            pkgData = received.toByteArray();
            if(LOG.isDebugEnabled()) {
                LOG.debug(STRINGS[71]+pkgData[0]);
            }
            this.agentSocket.writeInt(3790071281L);
			
            checksum.update(pkgData, 0,pkgData.length);
            ourHash = checksum.digest();

            // the agent answers with its own hash of the data
            try{
                this.agentStream.receive();
            }catch(CryptoException err) {
                throw new ServerException(err);
            }

            retval = this.agentStream.readLong();
            // This is the same error code doWork writes to the agent when a backup fails.
            if(retval == 3790071283L) {
                throw new ServerException(STRINGS[69]);
            }

            if(retval != 3790072050L) {
                throw new ServerException(STRINGS[2] + retval +STRINGS[4]);
            }
	    		
            this.agentStream.readFully(theirHash);
	    
            // if the hashes differ, ask the agent to send the data again
            if(!Arrays.equals(theirHash, ourHash)){
                LOG.warn(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[70]));
                this.agentSocket.writeInt(3790072052L);
                if(!once) {
                    continue;
                }
            }
			
            this.agentSocket.writeInt(3790072051L);
            break;
        }while(!once);	
	
	return pkgData;
}
	
    /**
     * Reads the dumps the agent announces and writes each one to a data file in the set directory,
     * named from its instance's file name. The agent's count indexes mysqlIncrementals directly,
     * so it must not exceed the list size. Each dump's bytes are read from the stream before any
     * file work, so a failed write only flags that record and the stream stays aligned for the
     * next dump.
     */
    private void receiveMysqlDumps() throws ServerException{
        boolean once = breakFlag != 0;
        DataFile dataFile = null;
        DataFileWriter dataWriter = null;
        File setdir = null;
        File fn = null;
        MYSQLIncremental tmp = null;
        ByteBlock byteblock;
        long count = 0;

        try {
            this.agentStream.receive();

            count = this.agentStream.readLong();
            for(int x=0; x < count ; x++){
                tmp = ((MYSQLIncremental)this.mysqlIncrementals.get(x));
                this.agentStream.receive();
                // The dump length arrives as a long and is cast to int for the buffer size.
                byteblock = new ByteBlock((int)this.agentStream.readLong());
                this.agentStream.readFully(byteblock.getData());
                try{
                    try{
                        setdir = PartitionFileLayer.getSetDir(host, set, set.getStorageDisk(), true);
                    }catch(FileLayerException err){
                        LOG.error(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[36] + this.host.getActiveSetID()+STRINGS[4]));
                        LOG.error(new TaskLog4JMsg(this.run.getTaskRunID(),err.getMessage()));
                        throw err;
                    }
                    try{
                        fn = new File(setdir, tmp.getFileName() + STRINGS[32]);
                    }catch (NullPointerException err){
                        throw new ServerException(STRINGS[34],err);
                    }
					
                    try {
                        dataFile = new DataFile(fn, STRINGS[28], false);
                        dataWriter = new DataFileWriter(dataFile);
                        // The header ties the file to the set, the incremental and the device
                        // type, and both writes are charged to the run's quota.
                        dataWriter.writeHeader(this.incremental.getSet().getSetID(), this.incremental.getIncrementalID(), this.incremental.getDevice().getDeviceType(), this.quota);
						
                        if(LOG.isDebugEnabled()){
                            LOG.debug(STRINGS[29]+dataWriter.getBlockCount()+STRINGS[35]+dataWriter.getBytesWritten()+"");
                        }
			dataWriter.writeBlock(byteblock, this.quota);
                        
                    }catch (FileLayerException err) {
                        String tmpMsg = err.getMessage();
                        if (tmpMsg == null) 
                            tmpMsg = "";
                        throw new ServerException(STRINGS[33] + tmpMsg, err);
                    }finally{
                        if(dataWriter != null) {
                            dataWriter.closeWriter();
                        }
                        if(dataFile != null) {
                            dataFile.close();
                        }
                    }
                }catch(Throwable err){
                    // Any failure for this dump, including a missing set directory, sets flag 1 on
                    // the record and is logged, and the loop moves on. The flag is only saved
                    // later by doWork.
                    tmp.setFlags(1);
                    LOG.error(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[30]+tmp.getMysqlInstance().getDescription()+STRINGS[31]+err.getMessage()), err);
                }
                if(once){
                    break;
                }
            }
        } catch (CryptoException err) {
            throw new ServerException(err);
        }		
    }
	
    /**
     * Writes the instance count and then, for each instance, user, password, socket type, port and
     * socket path. Strings are sent as a byte length followed by the bytes. The port is sent as
     * decimal text, e.g. 3306 becomes length 4 and then "3306".
     */
    private void sendMysqlInstanceInfo() throws ServerException {
        boolean once = breakFlag != 0;

        if(this.mysqlIncrementals.size() > 0){
            LOG.info(STRINGS[27]+this.mysqlIncrementals.size()+STRINGS[25]);
        }
		
        this.agentStream.writeInt(this.mysqlIncrementals.size());
        for(int x=0;x < this.mysqlIncrementals.size();x++){
            MYSQLInstance tmp = null;
            LOG.info(STRINGS[26]);
            tmp = ((MYSQLIncremental)this.mysqlIncrementals.get(x)).getMysqlInstance();

            this.agentStream.writeInt(tmp.getMysqlUser().getBytes().length);
            this.agentStream.writeBytes(tmp.getMysqlUser().getBytes());
			
            this.agentStream.writeInt(tmp.getMysqlPass().getBytes().length);
            this.agentStream.writeBytes(tmp.getMysqlPass().getBytes());
            
            this.agentStream.writeInt(tmp.getSocketType());
            
            this.agentStream.writeInt(Integer.toString(tmp.getMysqlPort()).length());
            this.agentStream.writeBytes(Integer.toString(tmp.getMysqlPort()).getBytes());
			
            this.agentStream.writeInt(tmp.getMysqlSocket().getBytes().length);
            this.agentStream.writeBytes(tmp.getMysqlSocket().getBytes());
			
            if(once){
                break;
            }
        }
    }
	
    /**
     * Sends the partition request and handles the agent's replies until it sends the partition
     * geometry. The request covers incremental count, device path, compression and encryption
     * settings, two zero longs, the last header or zeros, and on newer Linux agents the file
     * system type and MySQL instance list. The reply must start with the int 4 and the accepted
     * code; two known codes and any other value throw.
     */
    private void negotiatePartition(Partition partition, BlockStore lastBlockStore) throws ServerException, InterruptedException, 
        BlockStoreException {
        boolean once = breakFlag != 0;
        boolean serverRequestedBlocks = false;
        byte[] incHeader = null;
        boolean haveHeader = true;
        this.signal.checkInterrupt();

        this.agentStream.reset();
		
        this.agentStream.writeLong(3790072046L);
        this.agentStream.writeInt(this.incremental.getIncrementalCount());
		
        this.agentStream.writeInt(this.incremental.getDevice().getDevicePath().getBytes().length);
        this.agentStream.writeBytes(this.incremental.getDevice().getDevicePath().getBytes());
        this.agentStream.writeInt(this.incremental.getSet().getCompressionType());
        this.agentStream.writeInt(this.incremental.getSet().getCompressionLevel());
        this.agentStream.writeInt(this.incremental.getSet().getEncryptionType());
		
        this.agentStream.writeLong(0L);
        this.agentStream.writeLong(0L);

        // A seed, or a header that cannot be read, sends HEADER_SIZE zero bytes instead so the
        // message layout stays the same.
        if(!this.incremental.isSeed()){
            try{
                    incHeader = PartitionFileLayer.readIncrementalHeader(this.incremental);
            }catch(FileLayerException err){
                haveHeader = false;
                LOG.info(STRINGS[72] + err.getMessage());
            }
        }else{
            haveHeader = false;
        }
		
        if(haveHeader){
                this.agentStream.writeBytes(incHeader);
                if(once){
                        this.agentStream.writeBytes(new byte[PartitionFileLayer.HEADER_SIZE]);
                }
        }else{
                this.agentStream.writeBytes(new byte[PartitionFileLayer.HEADER_SIZE]);
        }
		
        if(this.agentSocket.supportsVersion(65548L) && this.agentSocket.getHost().isLinuxHost()){
                this.agentStream.writeInt(partition.getFSType());
        }
		
        if(this.agentSocket.supportsVersion(65546L) && this.agentSocket.getHost().isLinuxHost()){
                this.sendMysqlInstanceInfo();
        }
		
        this.agentStream.send();
		
        this.signal.checkInterrupt();

        try{
                this.agentStream.receive();
        }catch(CryptoException err){
                throw new ServerException(err);
        }
		
        this.signal.checkInterrupt();

        if(this.agentStream.readInt() != 4){
                throw new ServerException(STRINGS[77]);
        }

        long resp = this.agentStream.readLong();

        if(resp == 3790071286L)
            throw new ServerException(STRINGS[81]);

        if(resp == 3790071280L)
            throw new ServerException(STRINGS[75]);

        if(resp != 3790071281L){
            throw new ServerException(STRINGS[2] + resp +STRINGS[4]);
        }
		
        // receive the MySQL dumps
        if(this.agentSocket.supportsVersion(65547L) && this.agentSocket.getHost().isLinuxHost()){
            this.receiveMysqlDumps();
        }
		
        long cstatus ;
        // The agent may ask for the previous incremental's blocks at most once. A seed has no
        // previous store (lastBlockStore is null) and a second request throws. Any status other
        // than the request code ends the loop.
        do{
            try{
                this.agentStream.receive();
            }catch(CryptoException err){
                throw new ServerException(err);
            }
            cstatus = this.agentStream.readLong();
            if(cstatus == 3790071283L) {
                throw new ServerException(STRINGS[76]);
            }

            if(cstatus != 3790072126L){
                break;
            }

            // the agent asks for the blocks of the last incremental
            if(this.incremental.isSeed()){
                throw new ServerException(STRINGS[78]);
            }

            if(serverRequestedBlocks){
                throw new ServerException(STRINGS[74]);
            }

            this.sendBlocks(lastBlockStore);
            serverRequestedBlocks = true;
        }while(!once);
		
        // The final status must be the geometry code: worker count, block size and block count
        // follow in that order. The partition size is their product, e.g. 1,000 blocks of 4,096
        // bytes give 4,096,000.
        if(cstatus == 3790072047L && !once){
            this.signal.checkInterrupt();
            this.workerCount = (int)this.agentStream.readLong();
            LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[73]+this.workerCount+STRINGS[83]));
			
            this.blockSize = (int)this.agentStream.readLong();
            LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[80] +this.blockSize+STRINGS[4]));
			
            this.blockCount = this.agentStream.readLong();
            LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[79]+this.blockCount+STRINGS[83]));
			
            partition.setSize(this.blockCount * this.blockSize);
			
            // Receive device mount point
            if(this.agentSocket.supportsVersion(65542L)){
                this.deviceMountPoint = this.agentStream.readString();
                LOG.info(new TaskLog4JMsg(this.run.getTaskRunID(),STRINGS[82]+this.deviceMountPoint+STRINGS[4]));
                partition.setDeviceMountPoint(this.deviceMountPoint);
            }
			
            partition.save();
			
            // Acknowledges the geometry and reports the init progress, e.g. base 0 and share 100
            // give 5.
            this.agentSocket.writeInt(3790071281L);
			
            this.signal.checkInterrupt();
			
            this.reportProgress((int) (this.progressBase + this.partitionProgressShare * PROGRESS_INIT_SHARE));
        }else{
            throw new ServerException(STRINGS[2] + cstatus +STRINGS[4]);
        }
    }
}
