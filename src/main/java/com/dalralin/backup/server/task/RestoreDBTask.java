/*
 * Builds a MysqlIncrementalWorker from the IDs given at construction, plus the document string and
 * passphrase set later through setters, then runs it once. A ServerException from the worker
 * becomes a task error; otherwise the run is marked finished OK. Cleanup has nothing to do and
 * returns the run as it is.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.MysqlIncrementalWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Restores a MySQL instance from a recovery point: MysqlIncrementalWorker sends the instance's table
 * and InnoDB files and the restore settings (the XML document made by the web page) to the agent.
 */
public class RestoreDBTask extends Task implements Serializable, TaskForSet {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(RestoreDBTask.class.getName());
	public static final String NAME = "Restore MySQL";
	public static final String DESCRIPTION = "Restore a MySQL instance from a recovery point";
	public static final int TYPE = TYPE_RESTORE_TASK;
	public static final int[] REQUIRED_PERMISSIONS = { 4, 2 };

	private final String mysqlInstanceID;
	private final long setID;
	private final long mysqlIncrementalID;
	private final String devicePath;
	/**
	 * Set through setDocString after construction, null until then, and handed to the worker
	 * unchanged.
	 */
	private String docString;
	/**
	 * Used only in the success log line; if it was never set, string concatenation prints "null"
	 * there.
	 */
	private String instanceDescription;
	/**
	 * Transient, so it is not serialized with the task; setPassphrase must be called on the
	 * instance that runs, or null is handed to the worker.
	 */
	private transient String passphrase;

	public RestoreDBTask(String mysqlInstanceID, long setID, long mysqlIncrementalID, String devicePath) {
		this.mysqlInstanceID = mysqlInstanceID;
		this.setID = setID;
		this.mysqlIncrementalID = mysqlIncrementalID;
		this.devicePath = devicePath;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		// The ID string is parsed into a UUID here, before its two halves are split for the
		// worker.
		UUID instance = new UUID(mysqlInstanceID);
		// the worker takes the instance ID as least then most significant bits, the reverse of the primary key
		MysqlIncrementalWorker worker = new MysqlIncrementalWorker(getSignal(), run, mysqlIncrementalID, setID,
				instance.getLeastSignificantBits(), instance.getMostSignificantBits(), devicePath, docString);
		worker.setDataRoot(passphrase);
		// Checked after the worker is built and before it starts, so a task cancelled by this
		// point does no restore work.
		signal.checkInterrupt();
		try {
			worker.doWork();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Restored the MySQL instance " + instanceDescription));
		} catch (ServerException e) {
			taskError(e);
		}
		// A task error caught above leaves the run in the error state, so it is not overwritten
		// with finished OK.
		if (run.getRunState() != TaskRun.STATE_ERROR) {
			setStateFinishedOK();
		}
		return run;
	}

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public String getMysqlInstanceID() {
		return mysqlInstanceID;
	}

	public long getMysqlIncrementalID() {
		return mysqlIncrementalID;
	}

	public long getSetID() {
		return setID;
	}

	public void setDocString(String docString) {
		this.docString = docString;
	}

	public String getInstanceDescription() {
		return instanceDescription;
	}

	public void setInstanceDescription(String instanceDescription) {
		this.instanceDescription = instanceDescription;
	}

	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public String getPassphrase() {
		return passphrase;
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
		return RestoreDBTask.class.getName();
	}

	public int getTaskType() {
		return TYPE;
	}

	public boolean needsTaskLock() {
		return true;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
