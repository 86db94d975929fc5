/*
 * Checks how ApiRecurrenceUtil builds Recurrence schedules from API arguments: a frequency, an
 * interval, an hour and minute pair and a list of days. at builds a GregorianCalendar in the
 * default time zone at an exact minute, which isInRecurrence is then asked about. Weekly days are
 * given as Calendar day-of-week constants and monthly days as days of the month. Arguments outside
 * their ranges must end in a ServerException, which assertRefused expects.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.ServerException;

import edu.columbia.cpl.Recurrence;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ApiRecurrenceUtilTest {

	/**
	 * month is Calendar's zero-based month, so Calendar.JANUARY is 0 and Calendar.FEBRUARY is 1.
	 */
	private static Calendar at(int year, int month, int day, int hour, int minute) {
		Calendar calendar = new GregorianCalendar(year, month, day, hour, minute, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	@Test
	public void aMinutelyScheduleRunsEveryIntervalMinutes() throws Exception {
		Recurrence recurrence = ApiRecurrenceUtil.createMinutelyRecurrence(15);
		assertEquals(Recurrence.MINUTELY, recurrence.getFrequency());
		assertEquals(15, recurrence.getInterval());
	}

	@Test
	public void weeklyAndMonthlySchedulesRunOnTheirDaysAtTheirTime() throws Exception {
		// 1 January 2024 was a Monday
		Recurrence weekly = ApiRecurrenceUtil.createRecurrence(Recurrence.WEEKLY, 1, new int[] { 2, 30 },
				new int[] { Calendar.MONDAY, Calendar.THURSDAY });
		// January 1 and 4 are a Monday and a Thursday at 02:30; January 2 is a Tuesday, and 03:30
		// on the Monday is at the wrong hour.
		assertTrue(weekly.isInRecurrence(at(2024, Calendar.JANUARY, 1, 2, 30)));
		assertTrue(weekly.isInRecurrence(at(2024, Calendar.JANUARY, 4, 2, 30)));
		assertFalse(weekly.isInRecurrence(at(2024, Calendar.JANUARY, 2, 2, 30)));
		assertFalse(weekly.isInRecurrence(at(2024, Calendar.JANUARY, 1, 3, 30)));

		// {23, 5} is 23:05 and {15} is the fifteenth of each month, so February 16 at the same
		// time is outside it.
		Recurrence monthly = ApiRecurrenceUtil.createRecurrence(Recurrence.MONTHLY, 1, new int[] { 23, 5 },
				new int[] { 15 });
		assertTrue(monthly.isInRecurrence(at(2024, Calendar.FEBRUARY, 15, 23, 5)));
		assertFalse(monthly.isInRecurrence(at(2024, Calendar.FEBRUARY, 16, 23, 5)));
	}

	@Test
	public void schedulesOutsideTheirRangesAreRefused() {
		// Each row is a frequency and an interval: frequencies 0 and 6 must be refused, and so
		// must an interval of 0 even on a daily schedule.
		int[][] bad = { { 0, 1 }, { 6, 1 }, { Recurrence.DAILY, 0 } };
		for (int[] args : bad) {
			assertRefused(args[0], args[1], new int[] { 1, 0 }, null);
		}
		// A missing time, hour 24, minute 60, an empty weekday list, weekday 8 and day of month 32
		// must each be refused.
		assertRefused(Recurrence.DAILY, 1, null, null);
		assertRefused(Recurrence.DAILY, 1, new int[] { 24, 0 }, null);
		assertRefused(Recurrence.HOURLY, 1, new int[] { 0, 60 }, null);
		assertRefused(Recurrence.WEEKLY, 1, new int[] { 1, 0 }, new int[0]);
		assertRefused(Recurrence.WEEKLY, 1, new int[] { 1, 0 }, new int[] { 8 });
		assertRefused(Recurrence.MONTHLY, 1, new int[] { 1, 0 }, new int[] { 32 });
	}

	/**
	 * Passes only if createRecurrence throws ServerException; any other exception makes the test
	 * an error rather than a pass.
	 */
	private static void assertRefused(int frequency, int interval, int[] hourMinute, int[] days) {
		try {
			ApiRecurrenceUtil.createRecurrence(frequency, interval, hourMinute, days);
			fail("accepted frequency " + frequency + " interval " + interval);
		} catch (ServerException e) {
			// refused
		}
	}
}
