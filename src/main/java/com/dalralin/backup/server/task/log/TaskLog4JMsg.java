package com.dalralin.backup.server.task.log;

/**
 * A log4j message that belongs to a task run: TaskLogAppender stores it in the run's log.
 */
public class TaskLog4JMsg {

	/**
	 * -1 means no task run: TaskLogAppender does not store such messages.
	 */
	private final long taskRunID;
	private final String message;

	public TaskLog4JMsg(long taskRunID, String message) {
		this.taskRunID = taskRunID;
		this.message = message;
	}

	public long getTaskRunID() {
		return taskRunID;
	}

	/**
	 * The text stored in the run log.
	 */
	public String toString() {
		return message;
	}
}
