package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.om.ScheduledTask;

/**
 * One entry of the scheduler's timetable: the second at which a scheduled task is due (or, with no
 * task, the poll that reloads the schedule) and the task's index in the loaded list.
 */
public class CronEntry {
	private int index;
	private long time;
	private ScheduledTask task;

	public int getIndex() {
		return this.index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/** When the entry is due (ms since 1970). */
	public long getTime() {
		return this.time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public ScheduledTask getTask() {
		return this.task;
	}

	/**
	 * A null task marks the reload poll, so code that runs entries must check for null first.
	 */
	public void setTask(ScheduledTask task) {
		this.task = task;
	}
}
