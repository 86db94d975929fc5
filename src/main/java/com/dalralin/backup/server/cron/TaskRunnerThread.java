package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.task.Task;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Starts the tasks of one queue: takes each task from the queue's channel as soon as the queue has
 * a free slot, and hands it to the CronManager, which starts it. The slot is given back when the
 * task ends (CronManager.unregisterTask), or at once if the task did not start. A task whose host is
 * locked by another run, or that comes while the scheduler takes no tasks, goes back to the channel.
 */
public class TaskRunnerThread extends Thread {
	/** How long the thread waits for a task or a slot before it looks again (ms). */
	private static final long WAIT_MS = 1000;

	private static Logger logger = Logger.getLogger(TaskRunnerThread.class.getName());

	protected final CronManager manager;
	protected final LinkedQueue channel;
	protected final TaskQueue queue;
	private volatile boolean stopRequested = false;

	public TaskRunnerThread(CronManager manager, LinkedQueue channel, TaskQueue queue) {
		this.manager = manager;
		this.channel = channel;
		this.queue = queue;
		setDaemon(true);
	}

	/** Asks the thread to end; the tasks still in the channel stay there. */
	public void requestStop() {
		this.stopRequested = true;
		this.queue.wakeUp();
	}

	protected boolean hasCapacity() {
		return this.queue.hasLimit();
	}

	protected boolean acquireSlot() {
		return this.queue.acquire(null, 0);
	}

	@Override
	public void run() {
		// stopRequested is volatile, so a stop set from another thread is seen here.
		while (!this.stopRequested) {
			try {
				// Checking for a slot before polling leaves tasks in the channel while the queue
				// is full, instead of holding one in this thread.
				if (!hasCapacity()) {
					this.queue.waitForSlot(WAIT_MS);
					continue;
				}
				// The timeout makes the loop check the stop flag at least once a second even when
				// no tasks come.
				Task task = (Task) this.channel.poll(WAIT_MS);
				if (task == null) {
					continue;
				}
				// The slot may have gone since the check, for example to the runner of a shared
				// queue. The task goes back to the end of the channel.
				if (!acquireSlot()) {
					this.channel.put(task);
					continue;
				}
				startTask(task);
			} catch (InterruptedException e) {
				// look at the stop request again
			} catch (Throwable t) {
				// Any other failure is logged and the loop goes on, so one bad task does not end
				// the runner.
				logger.error(getName() + ": " + t, t);
			}
		}
	}

	private void startTask(Task task) throws InterruptedException {
		int code;
		try {
			// With code 0 the task runs and keeps its slot until it ends.
			code = this.manager.submitLocal(task);
		} catch (RuntimeException e) {
			logger.error(getName() + ": task run " + task.getTaskRunID() + " could not be started", e);
			// An exception is handled as code 4, so the slot is freed and the run is failed.
			code = 4;
		}
		if (code == 0) {
			return;
		}
		// Every code except 0 means nothing runs on this slot.
		this.queue.release();
		if (code == 2 || code == 3) {
			// the host is locked by another run, or no tasks are taken now: try again later
			this.channel.put(task);
			// Waits before the next task so that a locked host's task is not retried in a tight
			// loop.
			this.queue.waitForSlot(WAIT_MS);
		} else if (code == 4) {
			this.manager.failRun(task.getTaskRun(), task, true, BaseTaskRun.STATE_ERROR, Level.ERROR, getName() + ": the task could not be started");
		}
		// code 1: refused by the licence, the run was failed already
	}
}
