/*
 * Exposes remote calls that create, edit, list and run scheduled backup tasks for one host. Each
 * create or edit call first loads the host or the scheduled task into inherited fields, checks
 * that the calling user may back up that host, and validates the frequency. It then builds a fresh
 * BackupTask and Recurrence, stores the ScheduledTask and returns its ID as text. The permission
 * and readiness checks read the inherited host field, so the load call must come before them.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.BackupTask;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import edu.columbia.cpl.Recurrence;

import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

public class BackupTaskApi extends BaseScheduledTaskApi {
	// Masked message texts, decoded when the class is loaded.
	private static final String[] MESSAGES = new String[] {
			decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")),
			decode(unmask(""))
	};
	public static String HANDLER_NAME = decode(unmask(""));
	/**
	 * Holds exactly one type, so every call that needs the type uses index 0; the same array is
	 * handed to the base constructor.
	 */
	private static String[] SUPPORTED_TASK_TYPES = new String[] {MESSAGES[5]};
	public BackupTaskApi() {
		super(SUPPORTED_TASK_TYPES);
	}
	// Backup Tasks
	public String scheduleMinutelyBackupTask(boolean enabled,
			String scheduledTaskName, String hostName, int maxIncrementals,
			boolean runVerify, boolean runDefrag, boolean backupAllActiveDevices, Object[] excludePaths,
			Object[] includePaths, int interval) throws ServerException {
		
		loadHost(hostName);
		requireBackupPermissions();
		
		isTaskPossible();
		// The frequency is fixed to minutely here instead of taken from the caller, and the
		// interval alone sets the spacing.
		checkFrequency(SUPPORTED_TASK_TYPES[0], Recurrence.MINUTELY);
		
		BackupTask task = createBackupTask(maxIncrementals, runVerify,
				runDefrag, backupAllActiveDevices, excludePaths, includePaths);

		Recurrence recurrence = ApiRecurrenceUtil
				.createMinutelyRecurrence(interval);

		// Assigning the inherited field makes this task the current one for the store call and the
		// ID read that follow.
		this.scheduledTask = new ScheduledTask(scheduledTaskName, host, task,
				recurrence, enabled);
		
		storeScheduledTask(scheduledTask);
		
		return scheduledTask.getScheduledTaskID().toString();
	}

	
	public String scheduleBackupTask(boolean enabled,
			String scheduledTaskName, String hostName, int maxIncrementals,
			boolean runVerify, boolean runDefrag, boolean backupAllActiveDevices,
			Object[] excludePaths, Object[] includePaths, int frequency,
			int interval, Object[] hrsMins, Object[] daysInMonth) throws ServerException {
		
		loadHost(hostName);
		requireBackupPermissions();
		
		isTaskPossible();
		checkFrequency(SUPPORTED_TASK_TYPES[0], frequency);
		
		BackupTask task = createBackupTask(maxIncrementals, runVerify,
				runDefrag, backupAllActiveDevices, excludePaths, includePaths);
		Recurrence recurrence = createRecurrence(frequency, interval,
				hrsMins, daysInMonth);

		this.scheduledTask = new ScheduledTask(scheduledTaskName, host, task,
				recurrence, enabled);

		storeScheduledTask(scheduledTask);
		return scheduledTask.getScheduledTaskID().toString();
	}

	public String editBackupTask(String scheduledTaskID, boolean enabled,
			String scheduledTaskName, int maxIncrementals, boolean runVerify,
			boolean runDefrag, boolean backupAllActiveDevices, Object[] excludePaths,
			Object[] includePaths, int frequency, int interval, Object[] hrsMins,
			Object[] daysInMonth) throws ServerException {
		
		loadScheduledTask(scheduledTaskID);
		requireBackupPermissions();
		
		checkFrequency(SUPPORTED_TASK_TYPES[0], frequency);
		
		BackupTask task = createBackupTask(maxIncrementals, runVerify,
				runDefrag, backupAllActiveDevices, excludePaths, includePaths);
		Recurrence recurrence = createRecurrence(frequency, interval,
				hrsMins, daysInMonth);
		
		// The loaded task is changed in place, and its task body and recurrence are replaced whole
		// rather than merged with the old values.
		this.scheduledTask.setScheduledTaskName(scheduledTaskName);
		this.scheduledTask.setTask(task);
		this.scheduledTask.setRecurrence(recurrence);
		this.scheduledTask.setEnabled(enabled);
		storeScheduledTask(scheduledTask);
		return scheduledTask.getScheduledTaskID().toString();
	}

	public Object[] getScheduledTaskIdsByHost(String hostName)
			throws ServerException {

		loadHost(hostName);
		requireBackupPermissions();
		
		Records tasks = null;
		try {
			// The range from 0 to Integer.MAX_VALUE asks for every task of the supported type on
			// this host in one call.
			tasks = PeerClientFactory.getPeerClientFactory()
					.getScheduledTaskPeerClient()
					.doGetAllHostTaskType(host, SUPPORTED_TASK_TYPES[0], 0, Integer.MAX_VALUE);
			String[] ids = new String[tasks.size()];
			for (int i = 0; i < tasks.size(); i++) {
				ids[i] = ((ScheduledTask) tasks.get(i)).getScheduledTaskID().toString();
			}
			return ids;
		} catch (OMException e) {
			// A store failure is rethrown with this class's own message, while a not-found result
			// falls through to the empty array below.
			throw new OMException(MESSAGES[8], e);
		} catch (OMNotFoundException e) {
			; // Acceptable results. Task just doesn't exist return empty String
			// array.
		}
		return new String[0];
	}

	public double runNow(String scheduledTaskID) throws ServerException {
		// A null passphrase marks a run without an encryption passphrase; both entry points share
		// the inherited two-argument runNow.
		return runNow(scheduledTaskID, null);
	}

	public double runNowWithPassphrase(String scheduledTaskID,
			String encryptionPassphrase) throws ServerException {
		
		return runNow(scheduledTaskID, encryptionPassphrase);
	}

	protected BackupTask createBackupTask(int maxIncrementals,
			boolean runVerify, boolean runDefrag, boolean backupAllActiveDevices, Object[] excludePaths,
			Object[] includePaths) throws ServerException {
		
		// ArrayUtils.isEmpty treats null like an empty array, so at least one source must be
		// given: for example, backupAll false, excludes null and includes holding one path passes,
		// but all three empty fails.
		if (!backupAllActiveDevices && ArrayUtils.isEmpty(excludePaths)
				&& ArrayUtils.isEmpty(includePaths)) {
			throw new ServerException(MESSAGES[0]);
		}

		Vector<String> excludePathsVect = new Vector<String>();
		CollectionUtils.addAll(excludePathsVect, excludePaths);

		Vector<String> includePathsVect = new Vector<String>();
		CollectionUtils.addAll(includePathsVect, includePaths);

		// The path lists are copied into new Vectors, so later changes to the caller's arrays do
		// not reach the task.
		BackupTask task = new BackupTask(excludePathsVect, includePathsVect);

		task.setBackupAllActiveDevices(backupAllActiveDevices);
		task.setMaxIncrementals(maxIncrementals);
		task.setRunVerify(runVerify);
		task.setRunDefrag(runDefrag);
		return task;
	}

	protected void requireBackupPermissions() throws ServerException {
		// A null host would make the canBackupHost call below fail, so it is rejected first with
		// its own message.
		if (this.host == null) {
			throw new ServerException(MESSAGES[7]);
		}
		if (!user.canBackupHost(this.host)) {
			// The message is built as the username, then the fixed text, then the host name.
			throw new ServerException(user.getUsername()
					+ MESSAGES[6]
					+ this.host.getHostName());
		}
	}

	@Override
	protected String getHandlerName() {
		return BackupTaskApi.HANDLER_NAME;
	}
	
	/**
	 * Rejects a host that has not finished setup, or whose active set uses encryption that has not
	 * finished setting up.
	 */
	protected void isTaskPossible() throws ServerException	{
		if(!host.isHostInitDone()) {
			throw new ServerException(MESSAGES[4]);
		}
		
		try {
			if(host.getActiveSet().isUsingEncryption()) {
				if(host.getActiveSet().isEncryptInitDoneFinished() == false) {
					throw new ServerException(MESSAGES[2]);
				}
			}
		} catch (OMException e) {			
			// A store error keeps its cause, while a missing active set becomes a separate message
			// without the cause.
			throw new ServerException(MESSAGES[1], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(MESSAGES[3]);
		}
	}

	// Undoes the extra mask on single-character texts.
	private static char[] unmask(String text) {
		// toCharArray returns a new array, so the in-place change in decode never touches the
		// source text.
		char[] chars = text.toCharArray();
		// Only one-character texts get this extra XOR with 0x44, applied before decode's own XOR.
		if (chars.length == 1) {
			chars[0] ^= 0x44;
		}
		return chars;
	}

	// XORs each character with a five-value rolling key.
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five characters and depends only on the index, so the same
			// input always gives the same output.
			switch (i % 5) {
				case 0:
					key = 71;
					break;
				case 1:
					key = 106;
					break;
				case 2:
					key = 63;
					break;
				case 3:
					key = 12;
					break;
				default:
					key = 68;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the shared pooled instance, so equal decoded texts are one String object.
		return new String(chars).intern();
	}
}
