/*
 * Verifies one set, identified by setID, by carrying its options into a VerifyDiskSafeWorker when
 * it runs. Callers set the partition device paths, whether to verify the last incremental and a
 * specific incremental ID before executeTask runs. executeTask builds the worker, reports unknown
 * progress, polls the signal, runs the worker, and marks the TaskRun finished unless it is already
 * in the error state. cleanupTask marks the run as an error instead. The task asks for the task
 * lock, reports no recurrence support when encrypted, and ignores passphrases.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.VerifyDiskSafeWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class VerifyDiskSafeTask extends Task implements Serializable,TaskForSet {

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(VerifyDiskSafeTask.class.getName());
    public static final String DESCRIPTION = decode("");
    /**
     * Returned by both getTaskName and toString.
     */
    public static final String NAME = decode("");
    public static final int TYPE = 3;
    /**
     * Returned as is by getRequiredPermissions, so every caller receives this same array instance.
     */
    public static final int[] REQUIRED_PERMISSIONS = new int[]{4, 8, 2};
    protected long setID;
    protected boolean verifyLastIncremental = false;
    /**
     * Null means no explicit paths, and executeTask then does not call setPartitionDevicePaths on
     * the worker.
     */
    protected Vector partitionDevicePaths = null;
    /**
     * Defaults to -1 and is passed to the worker unchanged, whatever its value.
     */
    protected long verifyIncrementalID = -1;

    // Name and description are stored XOR-masked with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 86;
                    break;
                case 1:
                    mask = 47;
                    break;
                case 2:
                    mask = 83;
                    break;
                case 3:
                    mask = 105;
                    break;
                default:
                    mask = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    public VerifyDiskSafeTask(long setID) {
        this.setID = setID;
    }


    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(NAME);
        return buf.toString();
    }

    

	public Vector getPartitionDevicePaths() {
		return partitionDevicePaths;
	}

	public void setPartitionDevicePaths(Vector partitionDevicePaths) {
		this.partitionDevicePaths = partitionDevicePaths;
	}
    
	

	public String getTaskName() {
		return NAME;
	}
	
	public String getTaskDescription() {
		return DESCRIPTION;
	}
	
	public int getTaskType() {
		return TYPE;
	}


	public boolean isVerifyLastIncremental() {
		return verifyLastIncremental;
	}


	public void setVerifyLastIncremental(boolean verifyLastIncremental) {
		this.verifyLastIncremental = verifyLastIncremental;
	}


	public long getVerifyIncrementalID() {
		return verifyIncrementalID;
	}


	public void setVerifyIncrementalID(long verifyIncrementalID) {
		this.verifyIncrementalID = verifyIncrementalID;
	}

	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.task.Task#needsTaskLock()
	 */
	public boolean needsTaskLock() {
		return true;
	}
	
	public String getClassName() {
		return VerifyDiskSafeTask.class.getName();
	}
	
	


	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.task.Task#getSetID()
	 */
	public long getSetID() {
		return setID;
	}

	public void setSetID(long setID) {
		this.setID = setID;
	}

	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.task.Task#cleanupTask()
	 */
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		// This failure path only marks the run as an error and returns it; no worker is created
		// here.
		setStateError();
		return run;
	}

	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.task.Task#executeTask()
	 */
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		// The worker is built from the task's signal, the run it reports into, and the set to
		// verify; the options are copied onto it before it runs.
		VerifyDiskSafeWorker verifyWorker = new VerifyDiskSafeWorker(getSignal(),run, setID);
		if(partitionDevicePaths != null) {
			verifyWorker.setPartitionDevicePaths(partitionDevicePaths);
		}
		verifyWorker.setVerifyLastIncremental(verifyLastIncremental);
		verifyWorker.setVerifyIncrementalID(verifyIncrementalID);
		
		// Update TaskProgress
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		
		
		// Checked before doWork, so a signal already set stops the task with InterruptedException
		// and the worker never runs.
		signal.checkInterrupt();
		
		try {
			verifyWorker.doWork();
		}catch(ServerException e) {
			// A ServerException from the worker is handed to fatalError rather than propagating;
			// the state check below then decides whether to report success.
			fatalError(e);
		}
		
		// Only a run not already in error is promoted to finished OK, so an error the worker or
		// fatalError recorded is kept.
		if(run.getRunState() != TaskRun.STATE_ERROR) {
			setStateFinishedOK();
		}
		
		return run;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}


	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.task.Task#getRequiredPermissions()
	 */
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.task.TaskForSet#supportsRecurrenceWhenEncrypted()
	 */
	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}

	/**
	 * The passphrase is discarded, and getPassphrase returns null whatever was passed here.
	 */
	public void setPassphrase(String pPassphrase)
	{
	}

	public String getPassphrase()
	{
		return null;
	}
}
