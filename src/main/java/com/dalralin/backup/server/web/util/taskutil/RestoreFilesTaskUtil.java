/*
 * Binds the file-restore task to its form. validateTask reads and checks the partition, recovery
 * point, disk safe, checked-file list and target. With checkFiles it then loads them in a fixed
 * order: disk safe, partition, recovery point (whose loader uses both), ids, states and checked
 * list. For a restore on the host's own agent, it also asks the worker server for the checked
 * paths. getTask builds the task once from the checked list and re-applies the target and
 * passphrase on every call. putTaskOptionsForTask writes a saved task's choices back into the
 * request parameters for the form.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.RestoreFilesTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.WebTaskBinding.PageData;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.support.PageDataParams;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *  The task utility of a file restore: the files checked in the file browser of a recovery point,
 *  sent to an agent (the host's own, or another host chosen by id or typed by name), each to its own
 *  path or under a target path.
 */
public class RestoreFilesTaskUtil extends CheckedFileListTaskUtil {
	private static Logger logger = Logger.getLogger(RestoreFilesTaskUtil.class.getName());

	public static final String OPTIONS_TEMPLATE_NAME = "restoreFilesTaskOptions";
	/** The request parameters of the target and of the disk safe's passphrase. */
	public static final String USE_ALTERNATE_HOST = "useAlternateHost";
	/**
	 * A chosen host id is parsed as a UUID. The typed name is read only when no id is given.
	 */
	public static final String ALTERNATE_HOST_ID = "alternateHostID";
	public static final String ALTERNATE_HOST_NAME = "alternateHostName";
	public static final String TARGET_PATH = "targetPath";
	public static final String PASSPHRASE = "passphrase";

	/**
	 * Built on the first getTask call or given by setTask. Once set, getTask reuses it instead of
	 * reloading the checked files.
	 */
	protected RestoreFilesTask task;
	protected boolean useAlternateHost;
	protected UUID alternateHostID;
	protected String alternateHostName;
	protected String targetPath;
	protected String passphrase;
	/**
	 * Filled only by validateTask with checkFiles when restoring to the host's own agent, so
	 * otherwise it stays null and getTask never takes the whole-directory route.
	 */
	protected CheckedFileListPaths checkedPaths;

	public RestoreFilesTaskUtil(String name, User user, Host host, PageData data, WebRequestContext context) {
		super(name, user, host, data, context);
	}

	/**
	 *  Reads the recovery point, the checked files and the target; with checkFiles, also loads them
	 *  (the passphrase of an encrypted disk safe is then required) and, for a restore on the host's
	 *  own agent, the checked directories' paths.
	 */
	@Override
	public void validateTask(boolean checkFiles) throws WebException, WebDisplayErrorException {
		// All checks run before handleErrors, so every missing or bad field is reported together
		// rather than only the first.
		validatePartitionDevicePath(false);
		validateIncremental(false);
		validateSet(false);
		validateCheckedFileList();
		validateStateLists();
		validateTarget();
		handleErrors();
		if (checkFiles) {
			// The passphrase check needs the loaded disk safe to know whether it is encrypted, so
			// it follows loadSet. The second handleErrors stops before the partition and recovery
			// point are loaded.
			loadSet();
			if (set.isUsingEncryption() && StringUtils.isBlank(passphrase)) {
				errors.addError(PASSPHRASE, "The disk safe is encrypted: give its passphrase");
			}
			handleErrors();
			loadPartition();
			// The recovery point is looked up with the disk safe and partition, so this must come
			// after loadSet and loadPartition.
			loadIncremental();
			loadStateIDs();
			loadStateDirs();
			// If the session already holds a list for another disk safe, recovery point or device,
			// that list is reset before the checked states are added.
			loadCheckedFileList();
			if (!useAlternateHost) {
				try {
					checkedPaths = getWorkerServerClient().getCheckedFileListPaths(host, set, partition, incremental,
							passphrase, checkedFileList);
				} catch (ServerException e) {
					// The worker server's failure reaches the page as a WebException with the
					// original as its cause.
					throw new WebException(e);
				}
			}
		}
	}

	protected void validateTarget() {
		useAlternateHost = params.getBoolean(USE_ALTERNATE_HOST);
		targetPath = StringUtils.trimToNull(params.getString(TARGET_PATH, null));
		passphrase = params.getString(PASSPHRASE, null);
		// Cleared on every call so a host id or name from an earlier validation cannot linger when
		// the form no longer asks for it.
		alternateHostID = null;
		alternateHostName = null;
		if (!useAlternateHost) {
			return;
		}
		String id = StringUtils.trimToNull(params.getString(ALTERNATE_HOST_ID, null));
		if (id == null) {
			// no host chosen: the typed host name
			alternateHostName = StringUtils.trimToNull(params.getString(ALTERNATE_HOST_NAME, null));
			if (alternateHostName == null) {
				errors.addError(ALTERNATE_HOST_NAME, "Choose or name the host to restore to");
			}
			return;
		}
		try {
			// A malformed id is reported and the return skips the permission check, which needs a
			// parsed id.
			alternateHostID = new UUID(id);
		} catch (UUIDFormatException e) {
			errors.addError(ALTERNATE_HOST_ID, "Not a host id: " + id);
			return;
		}
		// The alternate host must allow the same permissions that the task needs on its own host.
		if (!user.hasAnyOfThesePermissionsOnHost(alternateHostID, getRequiredPermissions())) {
			errors.addError(ALTERNATE_HOST_ID, "No permission to restore to that host");
		}
	}

	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		if (task == null) {
			loadStateIDs();
			loadStateDirs();
			loadCheckedFileList();
			task = new RestoreFilesTask(checkedFileList);
		}
		// Applied on every call, not only when the task is built, so a task given through setTask
		// also takes the form's current target and passphrase. The first argument is true for a
		// restore to the same host.
		task.setTarget(!useAlternateHost, alternateHostID, alternateHostName, targetPath);
		task.setPassphrase(passphrase);
		// only whole directories checked: DirectoryScanWorker takes them by inode and path
		if (checkedPaths != null && checkedPaths.getArchiveFiles().isEmpty()
				&& !checkedPaths.getArchiveFullDirs().isEmpty()) {
			// The ids come as a list of Long and are unboxed in order, so [12, 40] becomes {12,
			// 40}.
			List ids = checkedPaths.getFullDirIds();
			long[] dirIds = new long[ids.size()];
			for (int i = 0; i < dirIds.length; i++) {
				dirIds[i] = ((Long) ids.get(i)).longValue();
			}
			// The mount point comes from the partition loaded in validateTask, passed along with
			// the directory ids and the full-directory paths.
			task.setDirectories(partition.getDeviceMountPoint(), dirIds,
					(String[]) checkedPaths.getArchiveFullDirs().toArray(new String[dirIds.length]));
			if (logger.isDebugEnabled()) {
				logger.debug("Restoring " + dirIds.length + " whole directories of " + partition.getDevicePath());
			}
		}
		return task;
	}

	@Override
	public void setTask(Task task) {
		this.task = (RestoreFilesTask) task;
	}

	@Override
	public void putTaskOptionsForTask(Task t) throws WebException {
		RestoreFilesTask restoreTask = (RestoreFilesTask) t;
		// Ids are written as decimal text, so a disk safe id of 7 becomes "7".
		params.setString(PageDataParams.SET, restoreTask.getSetID() + "");
		params.setString(PageDataParams.INCREMENTAL, restoreTask.getCheckedFiles().getIncrementalID() + "");
		params.setString(PageDataParams.PARTITION, restoreTask.getCheckedFiles().getDevice());
		// The form's flag is the inverse of the task's isToSameHost.
		params.setString(USE_ALTERNATE_HOST, !restoreTask.isToSameHost() + "");
		// Only non-null host and path values are written, so an absent one leaves whatever the
		// parameters already held.
		if (restoreTask.getAltHostID() != null) {
			params.setString(ALTERNATE_HOST_ID, restoreTask.getAltHostID().toString());
		}
		if (restoreTask.getAltHostName() != null) {
			params.setString(ALTERNATE_HOST_NAME, restoreTask.getAltHostName());
		}
		if (restoreTask.getTargetPath() != null) {
			params.setString(TARGET_PATH, restoreTask.getTargetPath());
		}
	}

	@Override
	public void initTemplateForTask() throws WebException {
	}

	@Override
	public String getTaskOptionTemplateName() {
		return OPTIONS_TEMPLATE_NAME;
	}

	@Override
	public void validateTaskIsPossible() throws WebException {
	}

	@Override
	protected int[] getRequiredPermissions() {
		return RestoreFilesTask.REQUIRED_PERMISSIONS;
	}
}
