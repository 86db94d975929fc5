package com.dalralin.backup.server.cron;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

/**
 * The runner of a queue that shares a capacity with another queue (restore and cleanup tasks): a
 * task starts only if its own queue and the shared capacity both have a free slot.
 */
public class TaskQueueThread extends TaskRunnerThread {
	private final TaskQueue shared;
	private final String sharedName;
	private final int sharedCapacity;

	public TaskQueueThread(CronManager manager, LinkedQueue channel, TaskQueue queue, TaskQueue shared,
			String sharedName, int sharedCapacity) {
		super(manager, channel, queue);
		this.shared = shared;
		this.sharedName = sharedName;
		this.sharedCapacity = sharedCapacity;
	}

	@Override
	protected boolean hasCapacity() {
		// sharedName is used only in the debug message logged when no slot is free.
		return this.queue.hasQueueCapacity(this.shared, this.sharedName, this.sharedCapacity);
	}

	@Override
	protected boolean acquireSlot() {
		// Both limits are checked again under the lock, because the hasCapacity result may be
		// stale by the time a task has been polled.
		return this.queue.acquire(this.shared, this.sharedCapacity);
	}
}
