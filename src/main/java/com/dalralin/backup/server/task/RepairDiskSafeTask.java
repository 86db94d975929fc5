/*
 * Runs a single RepairDiskWorker for a saved set, optionally narrowed to one device ID, as a fast
 * task that needs the task lock. executeTask creates the worker, reports unknown progress, checks
 * for an interrupt and then runs the worker. Any ServerException goes to fatalError, and the run
 * is marked finished only if it is not in the error state. The name and description come from a
 * character mask applied at class load.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.RepairDiskWorker;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

public class RepairDiskSafeTask extends Task {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(RepairDiskSafeTask.class
			.getName());
	public static final String NAME;
	public static final String DESCRIPTION;
	public static final int[] REQUIRED_PERMISSIONS = { 4, 8 };
	private long setID;
	private String deviceID;

	/**
	 * Leaves deviceID null, and that null is passed as is to RepairDiskWorker.
	 */
	public RepairDiskSafeTask(long setID) {
		this.setID = setID;
	}

	public RepairDiskSafeTask(long setID, String deviceID) {
		this.setID = setID;
		this.deviceID = deviceID;
	}

	public long getSetID() {
		return this.setID;
	}

	public String getTaskName() {
		return NAME;
	}

	protected TaskRun cleanupTask() throws ServerException,
			InterruptedException {
		// Returns null rather than the run, so callers get no TaskRun from cleanup.
		return null;
	}

	protected TaskRun executeTask() throws ServerException,
			InterruptedException {
		TaskWorker worker = null;

		// The worker is built before the interrupt check, so an interrupt at that check discards
		// it unused.
		worker = new RepairDiskWorker(getSignal(), this.run, this.setID,
				this.deviceID);

		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		this.signal.checkInterrupt();
		try {
			worker.doWork();
		} catch (ServerException e) {
			fatalError(e);
		}
		if (this.run.getRunState() != TaskRun.STATE_ERROR)
			setStateFinishedOK();
		return this.run;
	}

	/**
	 * Shows the description, unlike getTaskName, which returns NAME.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(DESCRIPTION);
		return buffer.toString();
	}

	public String getTaskDescription() {
		return DESCRIPTION;
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	public boolean needsTaskLock() {
		return true;
	}

	public String getClassName() {
		// Uses the runtime class, so a subclass reports its own name.
		return getClass().getName();
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	static {
		DESCRIPTION = decode("");
		NAME = decode("");
	}

	/* XORs each character with a repeating five-value mask. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 42;
				break;
			case 1:
				mask = 21;
				break;
			case 2:
				mask = 123;
				break;
			case 3:
				mask = 44;
				break;
			default:
				mask = 90;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		}
		return new String(chars).intern();
	}
}
