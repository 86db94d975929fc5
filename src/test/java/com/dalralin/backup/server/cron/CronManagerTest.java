/*
 * Drives the singleton CronManager's task queues by reflection on its private methods, using tasks
 * that block until released. It checks when a task starts, that it is unregistered when it ends,
 * how queues share capacity, and how cancellation or a missing licence key keeps tasks from
 * starting. All tests share one manager and its runner threads, so each uses its own task ids.
 */
package com.dalralin.backup.server.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.Task;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The task queues of the CronManager with their runner threads, without a database and without a
 * licence key (so only delete and email report tasks may run).
 */
public class CronManagerTest {
	private static CronManager manager;

	/** An email report task that waits in its run until it is released. */
	static class HeldTask extends SendEmailReportTask {
		private static final long serialVersionUID = 1L;
		/**
		 * Overrides the task type, so each test picks the queue the task goes to.
		 */
		final int type;
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		volatile Thread ranOn;

		HeldTask(long taskRunID, int type) {
			this.type = type;
			setTaskRun(new TaskRun(taskRunID) {
				private static final long serialVersionUID = 1L;
			});
		}

		/**
		 * Runs on the task's own thread: it records that thread, signals the start, then blocks
		 * until finish releases it, so the task keeps its queue slot as long as the test needs.
		 */
		protected TaskRun executeTask() throws InterruptedException {
			this.ranOn = Thread.currentThread();
			this.started.countDown();
			this.release.await();
			return this.run;
		}

		public int getTaskType() {
			return this.type;
		}

		public String toString() {
			return "held task " + this.taskRunID;
		}

		boolean hasStarted() throws InterruptedException {
			// Returns false after 10 s instead of hanging when a task never starts.
			return this.started.await(10, TimeUnit.SECONDS);
		}

		void finish() throws InterruptedException {
			// Joining makes sure the thread has ended before the test checks that the task was
			// unregistered.
			this.release.countDown();
			join(10000);
		}
	}

	/** A task that is neither a delete nor an email report task. */
	static class PlainTask extends Task {
		private static final long serialVersionUID = 1L;

		PlainTask(long taskRunID) {
			setTaskRun(new TaskRun(taskRunID) {
				private static final long serialVersionUID = 1L;
			});
		}

		protected TaskRun executeTask() {
			return this.run;
		}

		protected TaskRun cleanupTask() {
			return this.run;
		}

		public String toString() {
			return "plain task";
		}

		public String getTaskName() {
			return "plain";
		}

		public String getTaskDescription() {
			return "plain";
		}

		public String getClassName() {
			return PlainTask.class.getName();
		}

		public int getTaskType() {
			return 0;
		}

		public boolean needsTaskLock() {
			return false;
		}

		public int[] getRequiredPermissions() {
			return new int[0];
		}
	}

	private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = CronManager.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(manager, args);
	}

	private static void submit(HeldTask... tasks) throws Exception {
		for (HeldTask task : tasks) {
			LinkedQueue channel = (LinkedQueue) call("getQueue", new Class<?>[] { int.class, String.class },
					Integer.valueOf(task.type), task.getTaskName());
			// Putting the task on its channel is what hands it to the runner threads.
			channel.put(task);
		}
	}

	private static TaskQueue queue(int type) throws Exception {
		return (TaskQueue) call("getQueueByType", new Class<?>[] { int.class }, Integer.valueOf(type));
	}

	/** Waits a little so that a runner thread that would wrongly start a task has done it. */
	private static void settle() throws InterruptedException {
		Thread.sleep(1500);
	}

	@BeforeClass
	public static void startRunnerThreads() throws Exception {
		manager = CronManager.getInstance();
		// The runner threads are started once for the whole class, before any test submits a task.
		call("startThreads", new Class<?>[0]);
	}

	@AfterClass
	public static void stopChecker() {
		LicenseChecker.shutdown();
	}

	@Test
	public void aQueuedTaskRunsOnItsOwnThreadAndIsUnregisteredAtItsEnd() throws Exception {
		HeldTask task = new HeldTask(1001, 0);
		submit(task);
		assertTrue(task.hasStarted());
		// A task is itself a thread, so the thread that ran it is the task.
		assertSame(task, task.ranOn);
		assertTrue(manager.isTaskRunning(1001));
		assertEquals(1, queue(0).size());

		task.finish();
		assertFalse(manager.isTaskRunning(1001));
		assertEquals(0, queue(0).size());
	}

	@Test
	public void aFullQueueHoldsTheNextTaskUntilASlotIsFreeAndACancelTakesAQueuedTaskOut() throws Exception {
		HeldTask first = new HeldTask(2001, 2), second = new HeldTask(2002, 2);
		HeldTask third = new HeldTask(2003, 2), cancelled = new HeldTask(2004, 2);
		submit(first, second);
		assertTrue(first.hasStarted() && second.hasStarted());
		submit(third, cancelled);
		settle();
		// Queue 2 ran the first two at once; the third stays NEW, because its thread never
		// started.
		assertEquals(Thread.State.NEW, third.getState());
		assertFalse(queue(2).hasLimit());

		// The cancel arrives while the task is still queued; it returns that task and marks its
		// run cancelled.
		assertSame(cancelled, manager.cancelTaskById(2004, 2, cancelled.getTaskName(), "cancelled", false));
		assertTrue(cancelled.getTaskRun().isCancelled());

		first.finish();
		// Freeing first's slot starts third, not the cancelled task queued after it.
		assertTrue(third.hasStarted());
		second.finish();
		third.finish();
		settle();
		assertEquals(Thread.State.NEW, cancelled.getState());
		assertEquals(0, queue(2).size());
	}

	@Test
	public void restoreAndCleanupTasksShareTheirCapacity() throws Exception {
		HeldTask[] restores = { new HeldTask(3001, 1), new HeldTask(3002, 1), new HeldTask(3003, 1) };
		HeldTask cleanup = new HeldTask(3004, 4), waiting = new HeldTask(3005, 4);
		submit(restores);
		for (HeldTask restore : restores) {
			assertTrue(restore.hasStarted());
		}
		submit(cleanup, waiting);
		assertTrue(cleanup.hasStarted());
		settle();
		// Three restores plus one cleanup fill the shared capacity of 4, so the second cleanup
		// waits until a restore finishes.
		assertEquals(Thread.State.NEW, waiting.getState());
		assertTrue(queue(4).hasLimit());

		restores[0].finish();
		assertTrue(waiting.hasStarted());
		// Releasing the rest ends their threads, so no task holds a slot in the shared manager
		// after the test.
		for (HeldTask task : new HeldTask[] { restores[1], restores[2], cleanup, waiting }) {
			task.finish();
		}
	}

	@Test
	public void withoutAKeyTheLicenceRefusesTasksAndTheQueuesReportNoLoad() throws Exception {
		PlainTask task = new PlainTask(4001);
		assertFalse(LicenseChecker.getInstance().isValid());
		// PlainTask is neither a delete nor an email report task, so without a valid licence
		// runTaskNow refuses it and it never starts.
		assertFalse(manager.runTaskNow(task));
		assertEquals(Thread.State.NEW, task.getState());
		assertFalse(manager.isTaskRunning(4001));
		assertEquals(0, queue(0).size());
		// The expected load is exactly -1.0, compared with delta 0.
		assertEquals(-1.0, manager.getQueueLoad(0), 0.0);
	}
}
