package com.dalralin.backup.server.cron;

/**
 * The run slots of one kind of task: a task takes a slot when it starts and gives it back when it
 * ends, so that no more tasks of that kind run at once than the queue's capacity. Two queues may
 * also share a capacity (restore and cleanup tasks).
 */
public interface TaskQueue {
	/** The number of slots taken. */
	int size();

	/**
	 * The most slots acquire lets this queue hold at once. A shared capacity can stop it earlier.
	 */
	int capacity();

	/** A slot is free (the queue is below its limit). */
	boolean hasLimit();

	/** A slot is free here, and the two queues together are below their shared capacity. */
	boolean hasQueueCapacity(TaskQueue shared, String sharedName, int sharedCapacity);

	/**
	 * Takes a slot if one is free, also within the capacity shared with the other queue if one is
	 * given; false if none is free.
	 */
	boolean acquire(TaskQueue shared, int sharedCapacity);

	/** Gives a slot back and wakes the threads that wait for one. */
	void release();

	/** Wakes the threads that wait for a slot, so that they look again. */
	void wakeUp();

	/** Waits until a slot is given back or the time has passed. */
	void waitForSlot(long timeoutMs) throws InterruptedException;
}
