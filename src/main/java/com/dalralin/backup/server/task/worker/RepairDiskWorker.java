/*
 * Repairs backup storage for one backup set on the task run's host. It loads the set, then
 * processes either every enabled partition of the host or the single partition named by
 * partitionId. For each partition it rebuilds the file layer and, when the set's last incremental
 * there is not marked finished, runs a partition cleanup on that partition's device. Lookup
 * failures are wrapped in ServerException, logged against the task run id and rethrown.
 * signal.checkInterrupt is called between steps so a cancelled task stops between partitions.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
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
import com.dalralin.backup.server.task.worker.cleanup.PartitionCleanupWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RepairDiskWorker extends TaskWorker {
    private static Logger log = Logger.getLogger(RepairDiskWorker.class.getName());

    protected long setId;

    /**
     * Null selects all enabled partitions of the host; otherwise only this partition is repaired.
     */
    protected String partitionId;

    /**
     * Set and host are loaded at the start of doWork and used by every later step, so
     * processPartition depends on doWork having filled them.
     */
    protected Set backupSet;

    protected Host host;

    private static final String[] strings;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    // XORs each character with a rolling five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    public RepairDiskWorker(TaskSignal signal, TaskRun run, long setId, String partitionId) {
        super(signal, run);

        this.setId = setId;
        this.partitionId = partitionId;
    }

    @Override
    public void doWork() throws ServerException, InterruptedException {
        int breakFlag = TaskWorker.breakFlag;
        try {
            host = this.run.getHost();

            try {
                // Both a lookup error and a missing set abort the task; the not-found message
                // includes setId so the missing set can be identified.
                backupSet = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId, host);

            } catch (OMException ex) {
                ServerException vse = new ServerException(strings[6], ex);
                log.error(new TaskLog4JMsg(this.run.getTaskRunID(), vse.getMessage()));
                throw vse;

            } catch (OMNotFoundException ex) {
                ServerException vse = new ServerException(strings[3] + setId + strings[4], ex);
                log.error(new TaskLog4JMsg(this.run.getTaskRunID(), vse.getMessage()));
                throw vse;
            }

            signal.checkInterrupt();

            if (partitionId == null) {
                processEnabledPartitions();
                if (breakFlag != 0) {
                    processPartitionById(partitionId);
                }
            } else {
                processPartitionById(partitionId);
            }

            // Errors recorded on the run by earlier steps do not throw here; with a zero break
            // flag the method returns after logging, skipping the completion message.
            if (this.run.isError()) {
                log.error(new TaskLog4JMsg(this.run.getTaskRunID(), strings[5]));
                if (breakFlag == 0) {
                    return;
                }
            }
            log.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[7]));

            return;
        } catch (ServerException vse) {
            if (log.isDebugEnabled())
                log.debug(strings[8]);

            throw vse;
        }
    }

    private void processEnabledPartitions() throws InterruptedException, ServerException {
        Records partitions = null;
        int breakFlag = TaskWorker.breakFlag;
        try {
            // Fetches the whole range, from offset 0 to Integer.MAX_VALUE, in one call; a
            // not-found result is logged at info and leaves partitions null, so no partition is
            // processed and the method returns normally.
            partitions = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHostEnabled(host, 0, Integer.MAX_VALUE);
        } catch (OMException ex) {
            throw new ServerException(strings[0], ex);
        } catch (OMNotFoundException e) {
            log.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[1]));
        }

        signal.checkInterrupt();

        if (partitions != null) {
            for (Iterator i = partitions.iterator(); i.hasNext(); ) {
                Partition partition = (Partition) i.next();
                // Checking before each partition lets a cancel stop the loop between partitions.
                signal.checkInterrupt();
                processPartition(partition);
                if (breakFlag != 0)
                    break;
            }
        }

    }

    private void processPartitionById(String id) throws InterruptedException, ServerException {
        Partition partition = null;
        try {
            // Unlike the enabled-partitions path, a missing partition here is an error and aborts
            // the task.
            partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(id, host);
        } catch (OMException ex) {
            throw new ServerException(strings[0], ex);
        } catch (OMNotFoundException e) {
            throw new ServerException(strings[0], e);
        }

        signal.checkInterrupt();
        processPartition(partition);
    }

    protected void processPartition(Partition partition) throws ServerException, InterruptedException {
        PartitionFileLayer fl = FileLayerFactory.getInstance().createFileLayer(host, backupSet, partition, false);
        try {
            // The finally block releases the layer even when rebuild throws, so a failed rebuild
            // does not leave the layer held by this worker.
            fl.rebuild();
        } finally {
            FileLayerFactory.getInstance().release(fl);
        }

        Incremental lastIncremental = null;
        try {
            // A not-found result means the set has no incremental on this partition, so no cleanup
            // follows.
            lastIncremental = partition.getLastIncrementalForSet(backupSet);
        } catch (OMNotFoundException e) {
            // no incremental for this set
        }

        if (lastIncremental != null) {


            // An unfinished last incremental triggers cleanup, which runs synchronously in this
            // thread on a one-entry device list holding this partition's device path.
            if (!lastIncremental.isLastFinishedIncremental()) {
                log.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[2]));

                Vector deviceList = new Vector();
                deviceList.add(partition.getDevicePath());

                new PartitionCleanupWorker(signal, run, deviceList).doWork();

            }
        }
    }
}
