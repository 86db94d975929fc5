/*
 * Exercises the Cron scheduler thread through its private members. scheduleTasks and scheduleNext
 * are invoked and the entries array is read by reflection, so the timetable is seen without
 * running the loop. Other tests start real Cron threads as daemons, end them with the static
 * releaseAll, and check that a scheduler made afterwards still runs while a released one stays
 * stopped. The last test copies a scheduled BackupTask and hands it to processTask.
 */
package com.dalralin.backup.server.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.BackupTask;
import com.dalralin.backup.server.task.Task;

import edu.columbia.cpl.Duration;
import edu.columbia.cpl.Recurrence;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The scheduler thread: its timetable for a recurrence, and a stop followed by a new start.
 */
public class CronTest {

	/**
	 * The cast to Object passes the one-task array as a single argument instead of spreading it as
	 * varargs.
	 */
	private static CronEntry[] timetable(Cron cron, ScheduledTask task) throws Exception {
		Method schedule = Cron.class.getDeclaredMethod("scheduleTasks", ScheduledTask[].class);
		schedule.setAccessible(true);
		schedule.invoke(cron, (Object) new ScheduledTask[] { task });
		return entriesOf(cron);
	}

	private static CronEntry[] entriesOf(Cron cron) throws Exception {
		Field entries = Cron.class.getDeclaredField("entries");
		entries.setAccessible(true);
		return (CronEntry[]) entries.get(cron);
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, for the thread to reach TIMED_WAITING,
	 * the state of a scheduler sleeping until its next entry.
	 */
	private static boolean waitsForItsNextEntry(Cron cron) throws InterruptedException {
		for (int i = 0; i < 100 && cron.getState() != Thread.State.TIMED_WAITING; i++) {
			Thread.sleep(50);
		}
		return cron.getState() == Thread.State.TIMED_WAITING;
	}

	@Test
	public void aRecurrenceEveryMinuteGetsOneEntryInItsSecondAndNoneElse() throws Exception {
		Calendar start = Calendar.getInstance();
		// The start lies in the past, so scheduling has to move on to a later occurrence; each
		// minutely occurrence keeps the start's seconds value, recorded as second.
		start.add(Calendar.MINUTE, -5);
		start.add(Calendar.SECOND, 20);
		int second = start.get(Calendar.SECOND);
		Recurrence everyMinute = new Recurrence(start, new Duration(0, 0, 1));
		everyMinute.setFrequency(Recurrence.MINUTELY);
		ScheduledTask task = new ScheduledTask("every minute", null, null, everyMinute, true);

		CronEntry[] entries = timetable(new Cron(CronManager.getInstance(), 1), task);

		List<CronEntry> taskEntries = new ArrayList<CronEntry>();
		for (CronEntry entry : entries) {
			// Entries without a task belong to the scheduler itself; only task entries are
			// counted.
			if (entry.getTask() != null) {
				taskEntries.add(entry);
			}
		}
		assertEquals(1, taskEntries.size());
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(taskEntries.get(0).getTime());
		assertEquals(second, due.get(Calendar.SECOND));
		assertSame(task, taskEntries.get(0).getTask());
		// The last entry is the task-less poll, and it must fall after the task's entry.
		CronEntry poll = entries[entries.length - 1];
		assertNull(poll.getTask());
		assertTrue(poll.getTime() > taskEntries.get(0).getTime());
	}

	@Test
	public void aSecondSchedulerReloadingLeavesTheFirstOnesTimetable() throws Exception {
		Recurrence everyMinute = new Recurrence(Calendar.getInstance(), new Duration(0, 0, 1));
		everyMinute.setFrequency(Recurrence.MINUTELY);
		ScheduledTask task = new ScheduledTask("every minute", null, null, everyMinute, true);
		Cron first = new Cron(CronManager.getInstance(), 1);
		Cron second = new Cron(CronManager.getInstance(), 1);
		CronEntry[] timetable = timetable(first, task);

		// The second scheduler reloads with no tasks of its own; the first one's array must stay
		// the same object, and the second ends up with a single entry.
		Method reload = Cron.class.getDeclaredMethod("scheduleNext");
		reload.setAccessible(true);
		reload.invoke(second);

		assertSame(timetable, entriesOf(first));
		assertEquals(1, entriesOf(second).length);
	}

	@Test
	public void afterAStopANewSchedulerKeepsScheduling() throws Exception {
		Cron first = new Cron(CronManager.getInstance(), 1);
		// As daemon threads, they cannot keep the JVM alive if an assertion fails before they are
		// released.
		first.setDaemon(true);
		first.start();
		assertTrue(waitsForItsNextEntry(first));

		// releaseAll must end the running scheduler within five seconds.
		Cron.releaseAll();
		first.join(5000);
		assertFalse(first.isAlive());

		// A scheduler made after the release is not affected by it and must reach its wait.
		Cron second = new Cron(CronManager.getInstance(), 1);
		second.setDaemon(true);
		second.start();
		assertTrue(waitsForItsNextEntry(second));
		assertTrue(second.isAlive());

		Cron.releaseAll();
		second.join(5000);
		assertFalse(second.isAlive());
	}

	@Test
	public void aStoppedSchedulerStaysStoppedWhenANewOneIsMadeBeforeItChecks() throws Exception {
		Cron first = new Cron(CronManager.getInstance(), 1);
		first.setDaemon(true);
		// The release comes before the first thread starts, and another scheduler is made in
		// between; the first must still honour the release when it starts, and end.
		Cron.releaseAll();
		new Cron(CronManager.getInstance(), 1);

		first.start();
		first.join(5000);
		assertFalse(first.isAlive());
		Cron.releaseAll();
	}

	@Test
	public void aDueScheduledTaskIsHandedOnAsANewCopyOfItsTask() throws Exception {
		Vector<String> disks = new Vector<String>();
		disks.add("/dev/sda");
		BackupTask backup = new BackupTask(disks, new Vector<String>());
		backup.setMaxIncrementals(7);
		ScheduledTask task = new ScheduledTask("nightly", null, backup, new Recurrence(Calendar.getInstance(),
				new Duration(0, 0, 1)), true);

		// Each call returns a fresh copy: the class is kept, the copy is not yet started, and the
		// disk list and incremental count carry over.
		Task first = task.getClonedTask(), second = task.getClonedTask();
		assertNotSame(first, second);
		assertNotSame(backup, first);
		assertSame(BackupTask.class, second.getClass());
		assertEquals(Thread.State.NEW, second.getState());
		assertEquals(disks, ((BackupTask) second).getDiskDevicePaths());
		assertEquals(7, ((BackupTask) second).getMaxIncrementals());

		// the hand-on reaches the task run, which needs the database, instead of failing at the copy
		Method process = Cron.class.getDeclaredMethod("processTask", ScheduledTask.class);
		process.setAccessible(true);
		// Any exception thrown by processTask reaches the test wrapped in
		// InvocationTargetException and fails it.
		process.invoke(new Cron(CronManager.getInstance(), 1), task);
	}
}
