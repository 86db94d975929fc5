package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.BackupFileWorker;
import com.dalralin.backup.server.task.worker.DirectoryScanWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * File-level restore: sends the files checked in a recovery point to an agent, the backed-up
 * host's own or another host's (by id or by name), each to its own path or under a target path.
 */
public class RestoreFilesTask extends Task implements Serializable, TaskForSet {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(RestoreFilesTask.class.getName());
	public static final String NAME = "Restore Files";
	public static final String DESCRIPTION = "Restore the checked files of a recovery point to the agent";
	public static final int TYPE = TYPE_RESTORE_FILES_TASK;
	public static final int[] REQUIRED_PERMISSIONS = { 4, 2 };

	private final CheckedFileList checkedFiles;
	/**
	 * The backed-up host's own agent, until setTarget says otherwise.
	 */
	private boolean toSameHost = true;
	private UUID altHostID;
	private String altHostName;
	/** Where the files go on the agent; null puts each file back at its own path. */
	private String targetPath;
	/** Whole checked directories (inodes and paths under the partition's mount point), if only those are checked. */
	private String mountPoint;
	/**
	 * Null unless setDirectories is called. It picks the directory worker only for restores to the
	 * same host.
	 */
	private long[] dirIds;
	private String[] dirPaths;
	/**
	 * Transient: not serialized, and null after deserialization until set again.
	 */
	private transient String passphrase;

	public RestoreFilesTask(CheckedFileList checkedFiles) {
		this.checkedFiles = checkedFiles;
	}

	/**
	 * The worker, with the target configured as BackupFileWorker expects. Whole directories
	 * restored on the backed-up host's own agent go to a DirectoryScanWorker, which is fixed to
	 * that host.
	 */
	protected BackupFileWorker createWorker() {
		BackupFileWorker worker;
		// Whole directories sent to another host fall through to the plain worker, which works
		// from checkedFiles alone.
		if (toSameHost && dirIds != null) {
			worker = new DirectoryScanWorker(getSignal(), run, checkedFiles, mountPoint, checkedFiles.getDevice(),
					dirIds, dirPaths);
		} else {
			worker = new BackupFileWorker(getSignal(), run, checkedFiles);
			// Only the plain worker takes a host; the directory worker is fixed to the backed-up
			// host.
			worker.configureHost(toSameHost, altHostID, altHostName);
		}
		// Both workers get this. The flag is true when targetPath is null, so each file goes back
		// to its own path.
		worker.configureBasePath(targetPath == null, targetPath);
		// the worker's "root path" is what its FileSystemHandle opens an encrypted disk safe with
		worker.setRootPath(passphrase);
		return worker;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		BackupFileWorker worker = createWorker();
		// A pending interrupt ends the run before the worker starts.
		signal.checkInterrupt();
		try {
			worker.doWork();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Restored the checked files of recovery point "
					+ checkedFiles.getIncrementalID()));
		} catch (ServerException e) {
			taskError(e);
		}
		if (run.getRunState() != TaskRun.STATE_ERROR) {
			setStateFinishedOK();
		}
		return run;
	}

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public CheckedFileList getCheckedFiles() {
		return checkedFiles;
	}

	/**
	 * The agent the files go to: the backed-up host's own, else the host of the given id, else the
	 * host of the given name; and the path they go under (null: each file's own path).
	 */
	public void setTarget(boolean toSameHost, UUID altHostID, String altHostName, String targetPath) {
		this.toSameHost = toSameHost;
		this.altHostID = altHostID;
		this.altHostName = altHostName;
		this.targetPath = targetPath;
	}

	public boolean isToSameHost() {
		return toSameHost;
	}

	public UUID getAltHostID() {
		return altHostID;
	}

	public String getAltHostName() {
		return altHostName;
	}

	public String getTargetPath() {
		return targetPath;
	}

	/**
	 * The checked directories by inode and path, under the partition's mount point, when nothing
	 * else is checked.
	 */
	public void setDirectories(String mountPoint, long[] dirIds, String[] dirPaths) {
		this.mountPoint = mountPoint;
		this.dirIds = dirIds;
		this.dirPaths = dirPaths;
	}

	public long getSetID() {
		return checkedFiles.getSetID();
	}

	/**
	 * The passphrase is transient, so a recurring run on an encrypted disk safe would not have it.
	 */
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
