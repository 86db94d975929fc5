/*
 * Runs a full restore as one task: it restores disk partition tables through a secondary
 * PartRestoreTask on the run's host, restores partition contents through a RestoreWorker, and then
 * may wait on a session command, format swap partitions and reboot the host. executeTask drives
 * these steps in that fixed order, and a later step can depend on an earlier one: restoredMD is
 * set only by the partition-table step and decides whether the wait runs. All five remote steps
 * are aimed with the same toSameHost, alternate host ID and alternate host name values, so the
 * target must be set before the task runs. The passphrase is transient, so a deserialized task has
 * none until setPassphrase is called again.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.RestoreWorker;
import com.dalralin.backup.server.task.worker.SessionWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RestoreTask extends Task implements Serializable, TaskForSet {
    private static final long serialVersionUID = 1L;
    private static Logger logger;
    public static final String NAME;
    public static final String DESCRIPTION;
    public static final int TYPE = TYPE_RESTORE_TASK;
    /**
     * Filled in the static block; getRequiredPermissions returns this same array, so every caller
     * shares one instance.
     */
    public static final int[] REQUIRED_PERMISSIONS;
    protected long setID;
    protected Vector restoreDisks;
    protected Vector restorePartitions;
    private boolean toSameHost;
    /**
     * True after setAltHostID was given null; getAltHostID then returns null instead of building a
     * UUID.
     */
    private boolean toIPHostName = false;
    /**
     * The alternate host UUID is kept as its two 64-bit halves, and getAltHostID rebuilds it from
     * altHostIDMost and altHostIDLeast on each call.
     */
    private long altHostIDMost;
    private long altHostIDLeast;
    private String altHostName;
    private boolean checkFS;
    private boolean resizeFS;
    private boolean rebootHost;
    private boolean makeSwaps;
    /**
     * Starts false and is set only from the PartRestoreTask result, so when no disks are given the
     * wait in waitForMD never runs.
     */
    private boolean restoredMD = false;
    /**
     * Transient, so Java serialization skips it and it is null in a deserialized copy.
     */
    private transient String passphrase;
    private static final String[] logMessages;

    /**
     * Defaults to restoring onto the same host with checkFS and resizeFS off; makeSwaps and
     * rebootHost keep the boolean default of false.
     */
    public RestoreTask(long setID, Vector restoreDisks,
                       Vector restorePartitions) {
        this.setID = setID;
        this.restoreDisks = restoreDisks;
        this.restorePartitions = restorePartitions;

        toSameHost = true;
        checkFS = false;
        resizeFS = false;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(NAME);
        return sb.toString();
    }

    @Override
    public String getTaskName() {
        return NAME;
    }

    @Override
    public String getTaskDescription() {
        return DESCRIPTION;
    }

    @Override
    public int getTaskType() {
        return TYPE;
    }

    @Override
    public boolean needsTaskLock() {
        return true;
    }

    @Override
    public String getClassName() {
        return RestoreTask.class.getName();
    }

    public Vector getRestorePartitions() {
        return restorePartitions;
    }

    public void setRestorePartitions(Vector restorePartitions) {
        this.restorePartitions = restorePartitions;
    }

    @Override
    protected TaskRun cleanupTask() throws ServerException, InterruptedException {
        return run;
    }

    @Override
    protected TaskRun executeTask() throws ServerException, InterruptedException {
        // Progress starts at zero before any step runs.
        updateProgress(0);

        logger.info(new TaskLog4JMsg(run.getTaskRunID(), logMessages[8]));

        // A failure here, of any Exception type, is fatal for the whole run: fatalError is called
        // and the method returns at once, skipping partitions, the wait, swaps and reboot.
        if ((restoreDisks != null) && (!restoreDisks.isEmpty()))
            try {
                restorePartitionTables();
            } catch (Exception e) {
                fatalError(e);

                return run;
            }
        else {
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), logMessages[7]));
        }

        // Only ServerException is caught here; after fatalError the method goes on to the wait,
        // swaps and reboot, and an InterruptedException leaves executeTask.
        if ((restorePartitions != null) && (!restorePartitions.isEmpty()))
            try {
                restorePartitions();
            } catch (ServerException e) {
                fatalError(e);
            }
        else {
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), logMessages[6]));
        }

        if (restoredMD) {
            try {
                waitForMD();
            } catch (ServerException e) {
                fatalError(e);
            }
        }

        if (makeSwaps) {
            makeSwaps();
        }

        if (rebootHost) {
            rebootHost();
        }

        // The run is marked finished only if no earlier step left it in the error state.
        if (this.run.getRunState() != TaskRun.STATE_ERROR) {
            setStateFinishedOK();
        }

        logger.info(new TaskLog4JMsg(run.getTaskRunID(), logMessages[5]));

        return run;
    }

    /**
     * Runs a PartRestoreTask as a secondary task on the run's host with the same target, and reads
     * its MD flag only after its run ended without error.
     */
    protected void restorePartitionTables() throws ServerException,
            InterruptedException {
        logger.info(new TaskLog4JMsg(run.getTaskRunID(), logMessages[9]));

        PartRestoreTask partTask = new PartRestoreTask(setID, restoreDisks);
        partTask.setToSameHost(toSameHost, getAltHostID(), altHostName);

        runSecondaryTask(run.getHost(), partTask);

        // An error in the secondary run is turned into a ServerException carrying its task name,
        // which executeTask treats as fatal.
        if (partTask.getTaskRun().isError()) {
            throw new ServerException(partTask.getTaskName() + logMessages[11]);
        }

        restoredMD = partTask.restoreMD();

        logger.info(new TaskLog4JMsg(run.getTaskRunID(), logMessages[10]));
    }

    protected void restorePartitions() throws ServerException,
            InterruptedException {
        logger.info(new TaskLog4JMsg(run.getTaskRunID(), logMessages[4]));

        // The worker receives the set ID, the partition list and the passphrase; the target is set
        // before doWork starts.
        RestoreWorker rw = new RestoreWorker(getSignal(), run, setID,
                restorePartitions, passphrase);
        rw.setAgentHost(toSameHost, getAltHostID(), altHostName);
        rw.setCompressionEnabled(checkFS);
        rw.setEncryptionEnabled(resizeFS);
        rw.doWork();

        logger.info(new TaskLog4JMsg(run.getTaskRunID(), logMessages[3]));
    }

    protected void waitForMD() throws ServerException {
        logger.info(new TaskLog4JMsg(run.getTaskRunID(), logMessages[13]));

        // Runs a fixed command string from the message table as a session command on the restore
        // target.
        SessionWorker sw = new SessionWorker(getSignal(), run, logMessages[12],
                0, null);
        sw.setTarget(toSameHost, getAltHostID(), altHostName);
        sw.doWork();

        logger.info(new TaskLog4JMsg(run.getTaskRunID(), logMessages[14]));
    }

    protected void makeSwaps() throws ServerException {
        // Hosts whose type is not marked as swap-capable get only a warning naming their host type
        // label.
        if (run.getHost().isMakeSwapable()) {
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), logMessages[0]));
            try {
                // Asks for every enabled swap-type partition of the run's host, from 0 up to
                // Integer.MAX_VALUE, and runs the host's mkswap command with each device path as a
                // separate session on the target.
                for (Partition partition : (Iterable<Partition>) PeerClientFactory.getPeerClientFactory()
                        .getPartitionPeerClient().doGetAllHostEnabledType(run.getHost(), Partition.SWAP_FS_TYPE, 0,
                                Integer.MAX_VALUE)) {
                    SessionWorker sw = new SessionWorker(getSignal(), run,
                            run.getHost().getMkswapCmd() + " " +
                                    partition.getDevicePath(), 0, null);
                    sw.setTarget(toSameHost, getAltHostID(), altHostName);
                    sw.doWork();
                }
            } catch (OMNotFoundException onfe) {
                logger.warn(new TaskLog4JMsg(run.getTaskRunID(), logMessages[1]));
            }
        } else {
            logger.warn(new TaskLog4JMsg(run.getTaskRunID(), logMessages[2] +
                    run.getHost().getHostTypeLabel()));
        }
    }

    protected void rebootHost() throws ServerException {
        // Like makeSwaps, a host type that is not rebootable gets only a warning with its host
        // type label.
        if (run.getHost().isRebootable()) {
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), logMessages[15]));

            SessionWorker sw = new SessionWorker(getSignal(), run, run.getHost()
                    .getRebootCmd(), 0, null);
            sw.setTarget(toSameHost, getAltHostID(), altHostName);
            sw.doWork();
        } else {
            logger.warn(new TaskLog4JMsg(run.getTaskRunID(), logMessages[16] +
                    run.getHost().getHostTypeLabel()));
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public long getSetID() {
        return setID;
    }

    @Override
    public int[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    @Override
    public boolean supportsRecurrenceWhenEncrypted() {
        return false;
    }

    @Override
    public void setPassphrase(String phrase) {
        passphrase = phrase;
    }

    public Vector getRestoreDisks() {
        return restoreDisks;
    }

    public void setRestoreDisks(Vector restoreDisks) {
        this.restoreDisks = restoreDisks;
    }

    /**
     * Returns a new UUID object on each call.
     */
    public UUID getAltHostID() {
        if (toIPHostName) {
            return null;
        }
        return new UUID(altHostIDMost, altHostIDLeast);
    }

    /**
     * A null ID keeps the stored halves and only switches getAltHostID to returning null.
     */
    public void setAltHostID(UUID altHostID) {
        if (altHostID != null) {
            altHostIDMost = altHostID.getMostSignificantBits();
            altHostIDLeast = altHostID.getLeastSignificantBits();
            toIPHostName = false;
        } else {
            toIPHostName = true;
        }
    }

    public String getAltHostName() {
        return altHostName;
    }

    public void setAltHostName(String hostname) {
        altHostName = hostname;
    }

    public boolean isToSameHost() {
        return toSameHost;
    }

    public void setToSameHost(boolean toSameHost) {
        this.toSameHost = toSameHost;
    }

    /**
     * Sets all three target values in one call, which is how the part-restore task is aimed in
     * restorePartitionTables.
     */
    public void setToSameHost(boolean toSameHost, UUID altHostID,
                              String altHostname) {
        setToSameHost(toSameHost);
        setAltHostID(altHostID);
        setAltHostName(altHostname);
    }

    public boolean isCheckFS() {
        return checkFS;
    }

    public void setCheckFS(boolean checkFS) {
        this.checkFS = checkFS;
    }

    public boolean isResizeFS() {
        return resizeFS;
    }

    public void setResizeFS(boolean resizeFS) {
        this.resizeFS = resizeFS;
    }

    @Override
    public String getPassphrase() {
        return passphrase;
    }

    public boolean isMakeSwaps() {
        return makeSwaps;
    }

    public void setMakeSwaps(boolean makeSwaps) {
        this.makeSwaps = makeSwaps;
    }

    public boolean isRebootHost() {
        return rebootHost;
    }

    public void setRebootHost(boolean rebootHost) {
        this.rebootHost = rebootHost;
    }

    // Decodes an obfuscated string constant with a cycling XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal constants share one String instance.
        return new String(chars).intern();
    }

    static {
        DESCRIPTION = decode("");
        NAME = decode("");
        String[] strings = new String[17];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
        logMessages = strings;
        logger = Logger.getLogger(RestoreTask.class.getName());
        REQUIRED_PERMISSIONS = new int[]{4, 2};
    }

}
