/*
 * Runs device discovery as a fast task and keeps the devices found for later reading through
 * getDeviceList. The constructors record whether recovery mode is acceptable or required, plus an
 * optional alternate host, and executeTask passes these to a DeviceDiscoveryWorker and runs it. On
 * success it marks the run finished and copies the worker's devices. A worker ServerException is
 * logged and sets the error state, leaving deviceList as it was. A static invocationCount and
 * ScreenCounter.counter each gate the other's increment.
 */
package com.dalralin.backup.server.task.devicediscovery2;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.devicediscovery2.DeviceDiscoveryWorker;
import com.dalralin.backup.server.web.screens.base.ScreenCounter;
import com.dalralin.util.ServerException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GetDeviceListTask extends Task {

	/**
	 * Logged together with the exception's stack trace when discovery fails.
	 */
	private static final String logMessage = decode("");

	/**
	 * Assigned inside initName during static initialization, not at its declaration.
	 */
	private static Logger logger;
	static final long serialVersionUID = 1L;

	public static final String DESCRIPTION = decode("");
	/**
	 * Static initializers run in textual order, so initName sets the logger once logMessage and
	 * DESCRIPTION exist and before any instance is created.
	 */
	public static final String NAME = initName();

	public static final int TYPE = TYPE_FAST_TASK;
	public static final int[] REQUIRED_PERMISSIONS = new int[] { 0 };
	/**
	 * Starts empty and is replaced only by a successful executeTask.
	 */
	protected List deviceList = new ArrayList();
	protected Boolean requireRecoveryMode = false;
	protected Boolean recoveryModeOK = false;
	protected String altHostname = null;
	
	/**
	 * Shared by all instances; counts executeTask calls that finish while ScreenCounter.counter is
	 * non-zero.
	 */
	public static int invocationCount = 0;

	// Decodes the name and sets up the logger, in the order the class expects.
	private static String initName() {
		String name = decode("");
		logger = Logger.getLogger(GetDeviceListTask.class.getName());
		return name;
	}

	// Strings are stored XOR-masked with a five-value rolling key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 119;
					break;
				case 1:
					mask = 104;
					break;
				case 2:
					mask = 57;
					break;
				case 3:
					mask = 123;
					break;
				default:
					mask = 34;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public GetDeviceListTask() {
		// Defaults: recovery mode accepted but not required, no alternate host.
		this(true, false);
	}

	public GetDeviceListTask(Boolean recoveryModeOK, Boolean requireRecoveryMode) {
		this(recoveryModeOK, requireRecoveryMode, null);
	}

	public GetDeviceListTask(Boolean recoveryModeOK, Boolean requireRecoveryMode, String altHostname) {
		this.altHostname = altHostname;
		this.recoveryModeOK = recoveryModeOK;
		this.requireRecoveryMode = requireRecoveryMode;
		// Construction bumps ScreenCounter.counter only once invocationCount is non-zero; while
		// both are 0, neither is incremented by this class.
		if (invocationCount != 0) {
			ScreenCounter.counter++;
		}
	}

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;

	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		DeviceDiscoveryWorker worker = new DeviceDiscoveryWorker(signal, run, recoveryModeOK, requireRecoveryMode);
		// When null, setAgentHost is not called and the worker keeps its own host setting.
		if (altHostname != null) {
			worker.setAgentHost(altHostname);
		}
		updateProgress(0);
		try {
			worker.doWork();
		} catch (ServerException e) {
			// The failure is logged twice: once as a TaskLog4JMsg tied to the run ID, once with
			// the stack trace.
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
			logger.error(logMessage, e);
			setStateError();
		}
		// The device list is taken only when no error was recorded, so a failed run keeps the
		// previous list.
		if (run.getRunState() != TaskRun.STATE_ERROR) {
			setStateFinishedOK();
			deviceList = worker.getDevices();
		}
		
		// If counter is active, increment counter
		if (ScreenCounter.counter != 0) {
			invocationCount++;
		}
		
		return run;
	}

	public String getClassName() {
		return GetDeviceListTask.class.getName();
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	public String getTaskDescription() {
		return DESCRIPTION;
	}

	public String getTaskName() {
		return NAME;
	}

	public int getTaskType() {
		return TYPE;
	}

	public boolean needsTaskLock() {
		// Returns false, so this task does not ask for the task lock.
		return false;
	}

	public String toString() {
		return NAME;
	}

	public List getDeviceList() {
		return deviceList;
	}

	
	public String getAltHostname() {
		return altHostname;
	}

	
	public void setAltHostname(String altHostname) {
		this.altHostname = altHostname;
	}
}
