package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.WebTaskBinding.PageData;
import com.dalralin.backup.server.web.browser.IncrementalDeviceSpec;
import com.dalralin.backup.server.web.support.PageDataLoader;
import com.dalralin.backup.server.web.support.PageDataParams;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import org.apache.commons.lang.StringUtils;

/**
 *  A task utility for a task on files chosen in the file browser of a recovery point: the
 *  partition and recovery point, and the checked-file list that the user's session keeps for them.
 */
public abstract class CheckedFileListTaskUtil extends TaskUtil {
	/** The session value that holds the checked-file list. */
	public static final String CHECKED_FILE_LIST = "checkedFileList";
	/** The request parameters with the ids (see IncrementalDeviceSpec.parseId) of the checked directories and files. */
	public static final String DIR_IDS = "dirIds";
	public static final String FILE_IDS = "fileIds";

	/**
	 *  Sets the disk safe of the task from a known id.
	 */
	protected class WebOM {
		/**
		 * The id is kept even when negative; a negative id is recorded as the error of the set
		 * parameter.
		 */
		public void validateSetID(long id) {
			setID = id;
			if (id < 0) {
				errors.addError(PageDataParams.SET, "The host has no active disk safe");
			}
		}
	}

	/**
	 * An inner class, so validateSetID writes this task utility's setID and errors.
	 */
	protected final WebOM webOM = new WebOM();
	protected String partitionPath;
	protected Partition partition;
	protected long incrementalID = -1L;
	protected Incremental incremental;
	protected CheckedFileList checkedFileList;
	protected String dirIds;
	protected String fileIds;
	protected String[] dirIdParts;
	protected String[] fileIdParts;
	protected Long[] dirStates;
	protected Long[] fileStates;

	protected CheckedFileListTaskUtil(String name, User user, Host host, PageData data, WebRequestContext context) {
		super(name, user, host, data, context);
	}

	protected void validatePartitionDevicePath(boolean optional) {
		partitionPath = params.getString(PageDataParams.PARTITION, null);
		if (partitionPath == null && !optional) {
			errors.addError(PageDataParams.PARTITION, "Choose a partition");
		}
	}

	protected void validateIncremental(boolean optional) {
		// Any negative id counts as no recovery point chosen; loadIncremental then skips the
		// lookup.
		incrementalID = params.getLong(PageDataParams.INCREMENTAL, -1L);
		if (incrementalID < 0 && !optional) {
			errors.addError(PageDataParams.INCREMENTAL, "Choose a recovery point");
		}
	}

	/**
	 *  The session must hold a checked-file list.
	 */
	protected void validateCheckedFileList() {
		// instanceof is also false for null, so a session with no list is an error.
		if (!(context.getUser().getSessionParams().getObject(CHECKED_FILE_LIST) instanceof CheckedFileList)) {
			errors.addError(CHECKED_FILE_LIST, "No files are checked");
		}
	}

	/**
	 *  Reads the ids of the checked directories and files; at least one list must be given.
	 */
	protected void validateStateLists() {
		dirIds = params.getString(DIR_IDS, null);
		fileIds = params.getString(FILE_IDS, null);
		// It is an error only when both lists are missing. A missing list becomes an empty array
		// in loadStateIDs.
		if (dirIds == null && fileIds == null) {
			errors.addError(DIR_IDS, "No files are checked");
		}
	}

	protected void loadPartition() throws WebException, WebDisplayErrorException {
		partition = PageDataLoader.load(context, PageDataParams.PARTITION, partitionPath != null,
				() -> PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionPath, host));
	}

	protected void loadIncremental() throws WebException, WebDisplayErrorException {
		incremental = PageDataLoader.load(context, PageDataParams.INCREMENTAL, incrementalID >= 0,
				() -> PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(incrementalID, set,
						partition));
	}

	/**
	 *  Splits the id lists (blanks or commas between ids).
	 */
	protected void loadStateIDs() {
		// StringUtils.split treats each character of " ," as a separator and drops empty tokens:
		// "12, 15,,20" gives 12, 15 and 20. A missing list becomes an empty array so later loops
		// need no null checks.
		dirIdParts = dirIds == null ? new String[0] : StringUtils.split(dirIds, " ,");
		fileIdParts = fileIds == null ? new String[0] : StringUtils.split(fileIds, " ,");
	}

	protected void loadStateDirs() throws WebException {
		// Needs loadStateIDs first. The first id that parseId rejects fails the whole request.
		dirStates = new Long[dirIdParts.length];
		fileStates = new Long[fileIdParts.length];
		try {
			for (int i = 0; i < dirIdParts.length; i++) {
				dirStates[i] = IncrementalDeviceSpec.parseId(dirIdParts[i]);
			}
			for (int i = 0; i < fileIdParts.length; i++) {
				fileStates[i] = IncrementalDeviceSpec.parseId(fileIdParts[i]);
			}
		} catch (IllegalArgumentException e) {
			throw new WebException("Bad checked-file id: " + e.getMessage(), e);
		}
	}

	/**
	 *  The session's checked-file list for the disk safe, recovery point and partition (a new one if
	 *  it holds another), with the checked directories and files added.
	 */
	protected void loadCheckedFileList() throws WebException {
		Parameters session = context.getUser().getSessionParams();
		Object list = session.getObject(CHECKED_FILE_LIST);
		// Uses the loaded partition's device path, or the requested path when no partition is
		// loaded.
		String device = partition == null ? partitionPath : partition.getDevicePath();
		if (list instanceof CheckedFileList) {
			checkedFileList = (CheckedFileList) list;
			// A list for another disk safe, recovery point or device is reset in place, so the
			// session keeps the same object and needs no setObject.
			if (!checkedFileList.isSameList(setID, incrementalID, device)) {
				checkedFileList.reset(setID, incrementalID, device);
			}
		} else {
			checkedFileList = new CheckedFileList(setID, incrementalID, device);
			session.setObject(CHECKED_FILE_LIST, checkedFileList);
		}
		// dirStates and fileStates are set together in loadStateDirs; both are null only when it
		// has not run, and then nothing is added.
		if (dirStates != null) {
			checkedFileList.addDirStates(dirStates, fileStates);
		}
	}
}
