/*
 * Builds recurrences and calls isInRecurrence on calendars set to the millisecond, to find where
 * each due window opens and closes.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.columbia.cpl.Duration;
import edu.columbia.cpl.Recurrence;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The recurrence rule that Cron checks each second (isInRecurrence) and that gives the next run. */
public class ScheduledTaskRecurrenceTest {
	/**
	 * The month is Calendar's zero-based value, and the milliseconds are set explicitly so the
	 * edges of a window can be tested exactly.
	 */
	private static Calendar at(int year, int month, int day, int hour, int minute, int second, int millis) {
		Calendar c = new GregorianCalendar(year, month, day, hour, minute, second);
		c.set(Calendar.MILLISECOND, millis);
		return c;
	}

	@Test
	public void theDefaultWeeklyTaskIsDueDuringTheFirstSecondOfSunday() {
		Recurrence weekly = ScheduledTask.createDefaultWeeklyRecurrence();
		// 2024-03-10 is a Sunday
		assertTrue(weekly.isInRecurrence(at(2024, Calendar.MARCH, 10, 0, 0, 0, 0)));
		// 999 ms is still inside the window, while a full second after midnight is not.
		assertTrue(weekly.isInRecurrence(at(2024, Calendar.MARCH, 10, 0, 0, 0, 999)));
		assertFalse(weekly.isInRecurrence(at(2024, Calendar.MARCH, 10, 0, 0, 1, 0)));
		// The last millisecond of Saturday falls before the window.
		assertFalse(weekly.isInRecurrence(at(2024, Calendar.MARCH, 9, 23, 59, 59, 999)));
		// The next Monday is outside it, so only Sunday qualifies.
		assertFalse(weekly.isInRecurrence(at(2024, Calendar.MARCH, 11, 0, 0, 0, 0)));
	}

	@Test
	public void aMinutelyRetryRunsEveryIntervalFromItsStart() {
		Recurrence retry = new Recurrence();
		retry.setFrequency(Recurrence.MINUTELY);
		retry.setInterval(3);
		retry.setDtStart(at(2024, Calendar.MARCH, 10, 12, 0, 30, 250));
		retry.setDuration(new Duration(0, 0, 1));
		// A moment 250 ms after the start is inside the first window.
		assertTrue(retry.isInRecurrence(at(2024, Calendar.MARCH, 10, 12, 0, 30, 500)));
		// One minute after the start is not a multiple of the interval of 3, so it is not due.
		assertFalse(retry.isInRecurrence(at(2024, Calendar.MARCH, 10, 12, 1, 30, 0)));
		// Six minutes after the start is two intervals of 3, so it is due again.
		assertTrue(retry.isInRecurrence(at(2024, Calendar.MARCH, 10, 12, 6, 30, 0)));
		// Three minutes before the start has no window, because occurrences begin at the start
		// time.
		assertFalse(retry.isInRecurrence(at(2024, Calendar.MARCH, 10, 11, 57, 30, 0)));
	}

	@Test
	public void aSingleRunHasNoNextRunOnceItIsPast() {
		// A recurrence built from a start and a duration alone is expected to have no frequency.
		Recurrence once = new Recurrence(at(2024, Calendar.MARCH, 10, 8, 0, 0, 0), new Duration(0, 0, 1));
		assertEquals(Recurrence.NO_RECURRENCE, once.getFrequency());
		assertTrue(once.isInRecurrence(at(2024, Calendar.MARCH, 10, 8, 0, 0, 10)));
		// Searching for a candidate from an hour after the only run finds none.
		assertNull(once.getCandidateStartTime(at(2024, Calendar.MARCH, 10, 9, 0, 0, 0), true, false));
	}
}
