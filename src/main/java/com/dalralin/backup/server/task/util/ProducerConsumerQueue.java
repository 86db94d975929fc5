package com.dalralin.backup.server.task.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bounded queue between a producer and a consumer thread. mustStop stops both sides at once (an
 * error); mayStop tells the consumer that nothing more comes once the queue is empty.
 */
public class ProducerConsumerQueue {

	private final BlockingQueue<Object> queue;
	/**
	 * Both flags are volatile because one thread sets them and the other reads them without a
	 * lock.
	 */
	private volatile boolean mustStop;
	private volatile boolean mayStop;

	public ProducerConsumerQueue(int capacity) {
		// A capacity of zero or less still gives a one-slot queue, since ArrayBlockingQueue
		// rejects a capacity below one.
		this.queue = new ArrayBlockingQueue<Object>(Math.max(1, capacity));
	}

	public boolean offer(Object item, long timeoutMs) throws InterruptedException {
		return queue.offer(item, timeoutMs, TimeUnit.MILLISECONDS);
	}

	public Object poll(long timeoutMs) throws InterruptedException {
		return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	public boolean mustStop() {
		return mustStop;
	}

	public void setMustStop(boolean mustStop) {
		this.mustStop = mustStop;
	}

	public void setMayStop(boolean mayStop) {
		this.mayStop = mayStop;
	}

	/**
	 * mustStop ends the consumer even with items still queued; mayStop ends it only once the queue
	 * has drained, so nothing already offered is dropped.
	 */
	public boolean consumerShouldStop() {
		return mustStop || (mayStop && queue.isEmpty());
	}
}
