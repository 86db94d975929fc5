/*
 * Counts the slots taken in one queue under a monitor that every instance shares: acquire checks
 * the queue's own capacity and, if another queue is given, both counts against the shared capacity
 * before it takes a slot. Release gives one back and wakes every waiter, and waitForSlot sleeps on
 * the same monitor until then or until its timeout.
 */
package com.dalralin.backup.server.cron;

import org.apache.log4j.Logger;

/**
 * A task queue counting its taken slots. All queues wait on one monitor, because a slot given back
 * in one queue may free the capacity that it shares with another.
 */
public class TaskQueueImpl implements TaskQueue {
	private static final Object SLOTS = new Object();

	private static Logger logger = Logger.getLogger(TaskQueueImpl.class.getName());

	private final int taskType;
	private final String name;
	private final int capacity;
	private int taken = 0;

	public TaskQueueImpl(int taskType, String name, int capacity) {
		this.taskType = taskType;
		this.name = name;
		this.capacity = capacity;
	}

	public int size() {
		synchronized (SLOTS) {
			return this.taken;
		}
	}

	public int capacity() {
		return this.capacity;
	}

	public boolean hasLimit() {
		synchronized (SLOTS) {
			return this.taken < this.capacity;
		}
	}

	public boolean hasQueueCapacity(TaskQueue shared, String sharedName, int sharedCapacity) {
		synchronized (SLOTS) {
			// Example: taken 1, shared.size() 2 and sharedCapacity 3 give 1 + 2 = 3, which is not
			// below 3, so no slot is free.
			boolean free = hasLimit() && this.taken + shared.size() < sharedCapacity;
			if (!free && logger.isDebugEnabled()) {
				logger.debug(this + ": no free slot within the " + sharedCapacity + " shared as " + sharedName);
			}
			return free;
		}
	}

	public boolean acquire(TaskQueue shared, int sharedCapacity) {
		synchronized (SLOTS) {
			// The check and the increment happen under the one lock, so two runners cannot both
			// take the last slot; a null shared queue skips the shared limit.
			if (!hasLimit() || (shared != null && this.taken + shared.size() >= sharedCapacity)) {
				return false;
			}
			this.taken++;
			return true;
		}
	}

	public void release() {
		synchronized (SLOTS) {
			// The count never drops below zero.
			if (this.taken > 0) {
				this.taken--;
			} else {
				logger.warn(this + ": a slot was given back that was not taken");
			}
			SLOTS.notifyAll();
		}
	}

	public void wakeUp() {
		synchronized (SLOTS) {
			SLOTS.notifyAll();
		}
	}

	public void waitForSlot(long timeoutMs) throws InterruptedException {
		synchronized (SLOTS) {
			SLOTS.wait(timeoutMs);
		}
	}

	public String toString() {
		return "Queue " + this.name + " (task type " + this.taskType + ", " + size() + "/" + this.capacity + ")";
	}
}
