package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.BackupFileWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * File-level restore: sends the files checked in a recovery point back to the host's agent.
 */
public class RestoreFilesTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(RestoreFilesTask.class.getName());
	public static final String NAME = "Restore Files";
	public static final String DESCRIPTION = "Restore the checked files of a recovery point to the agent";
	public static final int TYPE = TYPE_RESTORE_FILES_TASK;
	public static final int[] REQUIRED_PERMISSIONS = { 4, 2 };

	private final CheckedFileList checkedFiles;

	public RestoreFilesTask(CheckedFileList checkedFiles) {
		this.checkedFiles = checkedFiles;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		BackupFileWorker worker = new BackupFileWorker(getSignal(), run, checkedFiles);
		signal.checkInterrupt();
		try {
			worker.doWork();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Restored the checked files of recovery point "
					+ checkedFiles.getIncrementalID()));
		} catch (ServerException e) {
			taskError(e);
		}
		if (run.getRunState() != -1) {
			setStateFinishedOK();
		}
		return run;
	}

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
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
		return RestoreFilesTask.class.getName();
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
