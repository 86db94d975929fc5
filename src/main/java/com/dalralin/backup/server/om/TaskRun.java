/*
 * A run of a task that turns its numeric run state into words and offers update methods that set
 * one field and then save the run immediately.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.Task;

import java.util.Date;

/**
 * One run of a task, with helpers that change a field and store the run at once.
 */
public class TaskRun extends BaseTaskRun {
	private static final long serialVersionUID = 1L;

	protected TaskRun(long taskRunID) {
		super(taskRunID);
	}

	public TaskRun(Host host, Task task, String taskDescription, int runState, String msg, ScheduledTask parent) {
		super(host, task, taskDescription, runState, msg, parent);
	}

	public TaskRun(Host host, Task task, String taskDescription, int runState, String msg) {
		super(host, task, taskDescription, runState, msg);
	}

	public TaskRun(Task task, String taskDescription, int runState, String msg) {
		super(task, taskDescription, runState, msg);
	}

	/** Marks the run as ended now. */
	public void setTimeEnded() {
		setTimeEnded(new Date());
	}

	/**
	 * Any value outside the known states yields "unknown (n)"; for example, 42 becomes "unknown
	 * (42)".
	 */
	public static String runStateToString(int runState) {
		switch (runState) {
		case STATE_STARTED:
			return "started";
		case STATE_FINISHED:
			return "finished";
		case STATE_QUEUED:
			return "queued";
		case STATE_ERROR:
			return "error";
		case STATE_CANCELLED:
			return "cancelled";
		case STATE_INTERRUPTED:
			return "interrupted";
		case STATE_WARN:
			return "warning";
		default:
			return "unknown (" + runState + ")";
		}
	}

	public String getRunStateString() {
		return runStateToString(runState);
	}

	/**
	 * Each of these checks compares against exactly one state, so a run in STATE_WARN is neither
	 * an error nor finished.
	 */
	public boolean isError() {
		return runState == STATE_ERROR;
	}

	public boolean isFinished() {
		return runState == STATE_FINISHED;
	}

	public boolean isQueued() {
		return runState == STATE_QUEUED;
	}

	public boolean isCancelled() {
		return runState == STATE_CANCELLED;
	}

	/** A run has ended once it has an end time. */
	public boolean hasEnded() {
		return timeEnded != null;
	}

	/**
	 * Each update call is a separate save, so setting several fields this way writes the run
	 * several times; exceptions from save are passed on.
	 */
	public void updateProgress(int progress) throws OMException, OMNotFoundException {
		setProgress(progress);
		save();
	}

	public void updateRunState(int runState) throws OMException, OMNotFoundException {
		setRunState(runState);
		save();
	}

	public void updateClusterNode(ClusterNode clusterNode) throws OMException, OMNotFoundException {
		setClusterNode(clusterNode);
		save();
	}
}
