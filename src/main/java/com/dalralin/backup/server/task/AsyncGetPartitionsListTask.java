package com.dalralin.backup.server.task;

/**
 * The partition-list refresh queued through the scheduler instead of run in the caller's thread.
 */
public class AsyncGetPartitionsListTask extends GetPartitionsListTask {

	private static final long serialVersionUID = 1L;

	/**
	 * Its own class name, so the queued task is not taken for a GetPartitionsListTask.
	 */
	public String getClassName() {
		return AsyncGetPartitionsListTask.class.getName();
	}
}
