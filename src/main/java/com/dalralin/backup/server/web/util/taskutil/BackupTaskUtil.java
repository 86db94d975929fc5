/*
 * Turns web form parameters into a BackupTask and writes a task's settings back into those
 * parameters. validateTask reads flags, the passphrase, the incremental limit and the chosen
 * partitions and disks from params into fields, adding problems to errors rather than stopping.
 * getTask then turns the chosen Partition and Disk objects into device path vectors and copies
 * every field onto a new task or the one given by setTask. Because these fields are shared between
 * the two steps, getTask uses whatever validateTask last stored, or the field defaults if it never
 * ran. initTemplateForTask and validateTaskIsPossible check the host's active set and put page
 * data for the options template.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.BackupTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.WebTaskBinding.PageData;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.util.web.WebException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BackupTaskUtil extends TaskUtil {
	private static Logger LOGGER = Logger.getLogger(BackupTaskUtil.class.getName());
	/**
	 * Stays null until validatePartitions finds at least one ID in params; after that it holds the
	 * Partition objects found for this host.
	 */
	protected Collection partitions = null;
	protected BackupTask task = null;
	protected boolean backupAllActiveDevices = false;
	protected Vector partitionDevicePaths = null;
	protected Vector diskDevicePaths = null;
	protected Vector disks = null;
	protected boolean generateFileList = false;
	protected boolean runVerify = false;
	protected boolean runDefrag = false;
	protected String passphrase = null;
	/**
	 * A value of -1 means no limit; after validation with the limit on, it is 1 or more, or a
	 * negative value that has been recorded as an error.
	 */
	protected int maxIncrementals = -1;
	protected boolean useMaxIncrementals = false;
	/**
	 * Parameter names, messages and the template name used throughout the class, looked up by
	 * array position.
	 */
	private static final String[] STRINGS;

	static {
		// the strings are stored XOR-encoded and decoded once when the class is loaded
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				// The key repeats every five characters, so the character at index 7 takes the key
				// from case 2.
				switch (k % 5) {
				case 0:
					key = 19;
					break;
				case 1:
					key = 26;
					break;
				case 2:
					key = 79;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 85;
					break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			// Interning makes equal strings share one instance.
			STRINGS[n] = new String(chars).intern();
		}
	}

	protected BackupTaskUtil(String name, User user, Host host, PageData data, WebRequestContext ctx) {
		super(name, user, host, data, ctx);
	}

	/**
	 * The file list flag must be read before validatePassphrase, which returns early unless that
	 * flag is set.
	 */
	public void validateTask(boolean full) throws WebException {
		validateGenerateFileList();
		validatePassphrase();

		validateDevices();
		validateMaxIncrementals();

		validateRunVerify();
		validateRunDefrag();
	}

	protected void validateMaxIncrementals() {

		this.useMaxIncrementals = this.params.getBoolean(STRINGS[15]);
		if (this.useMaxIncrementals) {
			this.maxIncrementals = this.params.getInt(STRINGS[16], -1);
			// The -1 default given to getInt is negative, so a value that is not supplied is
			// reported here like any other negative value.
			if (this.maxIncrementals < 0) {
				this.errors.addError(STRINGS[16], STRINGS[17]);
			}
			// A limit of 0 is raised to 1, so a task with the limit on keeps at least one
			// incremental.
			if (this.maxIncrementals == 0) {
				this.maxIncrementals = 1;
			}
		} else {
			this.maxIncrementals = -1;
		}
	}

	protected void validateGenerateFileList() throws WebException {
		this.generateFileList = this.params.getBoolean(STRINGS[13]);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(STRINGS[14] + this.generateFileList);
		}
	}

	protected void validateRunVerify() throws WebException {
		this.runVerify = this.params.getBoolean(STRINGS[26]);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(STRINGS[36] + this.runVerify);
		}
	}

	protected void validateRunDefrag() {
		this.runDefrag = this.params.getBoolean(STRINGS[7]);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(STRINGS[34] + this.runDefrag);
		}
	}

	protected void validatePassphrase() throws WebException {
		// A passphrase is only required when file list generation was requested.
		if (!this.generateFileList) {
			return;
		}
		validateSet();
		// validateSet has already recorded the error, so there is nothing more to check.
		if (this.set == null) {
			return;
		}
		if (this.set.isUsingEncryption()) {
			this.passphrase = this.params.getString(STRINGS[32], null);
			// A passphrase of only spaces, such as "   ", trims to length 0 and is rejected.
			if ((this.passphrase == null) || (this.passphrase.trim().length() < 1)) {
				this.errors.addError(STRINGS[32], STRINGS[33]);
			}
		}
	}

	protected void validateSet() throws WebException {
		if (!this.host.hasActiveSet()) {
			this.errors.addError(STRINGS[10], STRINGS[9]);
			return;
		}
		try {
			// hasActiveSet can be true while this lookup still fails with OMNotFoundException,
			// which is reported as a form error and not thrown.
			this.set = this.host.getActiveSet();
		} catch (OMNotFoundException e) {
			this.errors.addError(STRINGS[10], STRINGS[11]);
		} catch (OMException e) {
			throw new WebException(STRINGS[8], e);
		}
	}

	protected void validateDevices() throws WebException {
		this.backupAllActiveDevices = this.params.getBoolean(STRINGS[6]);

		// When all active devices are chosen, the partition and disk selections are not read and
		// the fields keep their earlier values.
		if (!this.backupAllActiveDevices) {
			validatePartitions();
			validateDisks();
			// The error is raised only when neither list has any entries.
			if (((this.partitions == null) || (this.partitions.isEmpty()))
					&& ((this.disks == null) || (this.disks.isEmpty()))) // at
			// least
			// 1 partition
			// or disk
			// must be
			// selected
			{
				this.errors.addError(STRINGS[23], STRINGS[24]);
			}
		}
	}

	protected void validatePartitions() throws WebException {
		String partitionIDs[] = this.params.getStrings(STRINGS[25]);
		if ((partitionIDs == null) || (partitionIDs.length == 0)) {
			return;
		}
		// A new Vector on each call replaces any earlier selection.
		this.partitions = new Vector();
		StringBuffer notFound = new StringBuffer();
		Partition partition;
		// Missing IDs are collected rather than stopping the loop, so with IDs a, b and c where a
		// and c are missing, one error reads the prefix, then a, the separator, and c; any other
		// OMException aborts at once.
		for (int i = 0; i < partitionIDs.length; i++)
			try {
				partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient()
						.doGetByPK(partitionIDs[i], this.host);
				this.partitions.add(partition);

			} catch (OMException e) {
				throw new WebException(STRINGS[35], e);
			} catch (OMNotFoundException e) {
				if (notFound.length() != 0) {
					notFound.append(STRINGS[1]);
				}
				notFound.append(partitionIDs[i]);
			}

		if (notFound.length() != 0) {
			this.errors.addError(STRINGS[25], STRINGS[3] + notFound.toString());
		}
	}

	protected void validateDisks() throws WebException {
		String diskIDs[] = this.params.getStrings(STRINGS[0]);
		if ((diskIDs == null) || (diskIDs.length == 0)) {
			return;
		}
		this.disks = new Vector();
		StringBuffer notFound = new StringBuffer();
		// Disks follow the same rule: missing IDs are gathered into one error, other failures
		// throw.
		for (int i = 0; i < diskIDs.length; i++)
			try {
				Disk curDisk = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(diskIDs[i],
						this.host);
				this.disks.add(curDisk);
			} catch (OMException e) {
				throw new WebException(STRINGS[2], e);
			} catch (OMNotFoundException e) {
				if (notFound.length() != 0) {
					notFound.append(STRINGS[1]);
				}
				notFound.append(diskIDs[i]);
			}

		if (notFound.length() != 0) {
			this.errors.addError(STRINGS[0], STRINGS[3] + notFound.toString());
		}
	}

	public Task getTask() throws WebException {
		// Device paths are rebuilt on every call, so the task reflects the latest validated
		// selection.
		loadDevices();
		// A task given by setTask is updated in place; otherwise a new one is built.
		if (this.task == null) {
			this.task = new BackupTask(this.diskDevicePaths, this.partitionDevicePaths);
		} else {
			this.task.setDiskDevicePaths(this.diskDevicePaths);
			this.task.setPartitionDevicePaths(this.partitionDevicePaths);
		}

		this.task.setGenerateFileList(this.generateFileList);
		this.task.setPassphrase(this.passphrase);
		this.task.setMaxIncrementals(this.maxIncrementals);
		this.task.setRunVerify(this.runVerify);
		this.task.setRunDefrag(this.runDefrag);
		this.task.setBackupAllActiveDevices(this.backupAllActiveDevices);
		return this.task;
	}

	protected void loadDevices() throws WebException {
		// A null list gives an empty Vector, so the task is never given null path lists from here.
		if (this.partitions != null) {
			int i = 0;
			this.partitionDevicePaths = new Vector(this.partitions.size());
			Partition partition;
			for (Iterator iter = this.partitions.iterator(); iter.hasNext();) {
				partition = (Partition) iter.next();
				this.partitionDevicePaths.add(i++, partition.getDevicePath());
			}
		} else {
			this.partitionDevicePaths = new Vector();
		}
		if (this.disks != null) {
			int i = 0;
			this.diskDevicePaths = new Vector(this.disks.size());
			Disk disk;
			// The add sits in the loop's update clause, so it runs after the body has assigned
			// disk.
			for (Iterator iter = this.disks.iterator(); iter.hasNext(); this.diskDevicePaths.add(i++,
					disk.getDevicePath())) {
				disk = (Disk) iter.next();
			}
		} else {
			this.diskDevicePaths = new Vector();
		}
	}

	public void putTaskOptionsForTask(Task t) {
		// Passing any Task that is not a BackupTask throws ClassCastException.
		BackupTask task = (BackupTask) t;
		this.params.setString(STRINGS[6], Boolean.toString(task.isBackupAllActiveDevices()));
		Collection _c = task.getPartitionDevicePaths();
		// Copies the paths into an array in iteration order for setStrings.
		String parts[] = new String[_c.size()];
		int i = 0;
		for (Iterator iter = _c.iterator(); iter.hasNext();) {
			parts[i] = ((String) iter.next());
			i++;
		}
		this.params.setStrings(STRINGS[25], parts);
		_c = task.getDiskDevicePaths();
		parts = new String[_c.size()];
		i = 0;
		for (Iterator iter = _c.iterator(); iter.hasNext();) {
			parts[i] = ((String) iter.next());
			i++;
		}
		this.params.setStrings(STRINGS[0], parts);

		this.params.setString(STRINGS[13], task.isGenerateFileList() + "");
		this.params.setString(STRINGS[26], task.isRunVerify() + "");
		this.params.setString(STRINGS[7], task.isRunDefrag() + "");
		// Mirrors validateMaxIncrementals: a limited task sets the flag and the count, an
		// unlimited one clears the flag and leaves the count blank.
		if (!task.isUnlimitedIncrementals()) {
			this.params.setString(STRINGS[15], STRINGS[4]);
			this.params.setString(STRINGS[16], task.getMaxIncrementals() + "");
		} else {
			this.params.setString(STRINGS[15], STRINGS[5]);
			this.params.setString(STRINGS[16], "");
		}
	}

	public String getTaskOptionTemplateName() {
		return STRINGS[12];
	}

	public void initTemplateForTask() throws WebException {
		try {
			// The encryption attribute is only set when the active set uses encryption; it is
			// never removed here.
			if (this.host.getActiveSet().isUsingEncryption()) {
				this.data.getAttributes().put(STRINGS[28], STRINGS[4]);
			}
		} catch (OMException e) {
			throw new WebException(STRINGS[30] + this.host.getHostName() + "");
		} catch (OMNotFoundException e) {
			this.errors.addError(STRINGS[18], STRINGS[21]);
		}
		Vector disks = new Vector();
		try {
			PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(this.host, 0, 1);
			// Integer.MAX_VALUE as the range end asks for all of the host's disks.
			disks = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(this.host, 0,
					Integer.MAX_VALUE);
		} catch (OMException e) {
			throw new WebException(STRINGS[29] + this.host.getHostName() + "");
		} catch (OMNotFoundException ent) {
			this.errors.addError(STRINGS[27], STRINGS[31]);
		}
		// Always stored, as an empty Vector when no disks were found, so the template always finds
		// this attribute.
		this.data.getAttributes().put(STRINGS[27], disks);
	}

	public void validateTaskIsPossible() throws WebException {
		// Errors build up rather than returning early, so the user sees every problem at once.
		if (!this.host.isHostInitDone()) {
			this.errors.addError(STRINGS[18], STRINGS[20]);
		}
		try {
			if ((this.host.getActiveSet().isUsingEncryption()) && (!this.host.getActiveSet().isEncryptInitDoneFinished()))
				this.errors.addError(STRINGS[18], STRINGS[22]);
		} catch (OMException e) {
			throw new WebException(STRINGS[19], e);
		} catch (OMNotFoundException ent) {
			this.errors.addError(STRINGS[18], STRINGS[21]);
		}
	}

	public void setTask(Task task) {
		this.task = ((BackupTask) task);
	}

	protected int[] getRequiredPermissions() {
		return BackupTask.REQUIRED_PERMISSIONS;
	}

	public void putDefaultTaskOptions() throws WebException {
		// Defaults for a new task, before any saved task overwrites these values.
		this.params.setString(STRINGS[6], STRINGS[5]);
		this.params.setString(STRINGS[7], STRINGS[4]);
	}
}
