/*
 * Builds a Recurrence from a frequency, an interval, a time of day and days, checking each value.
 * Each frequency needs more fields than the one before it. Minutely returns after the interval,
 * hourly after the minute, and daily after the hour, while weekly and monthly also need their
 * days.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;
import com.dalralin.util.ServerException;

import edu.columbia.cpl.DayAndPosition;
import edu.columbia.cpl.Recurrence;

/**
 * The schedules the API accepts: every interval minutes, hours, days, weeks or months, at a time of day
 * {hour, minute} (only the minute for hourly), on days of the week (1 = Sunday .. 7 = Saturday) for weekly
 * and days of the month (1 .. 31) for monthly schedules.
 */
public final class ApiRecurrenceUtil {

	private ApiRecurrenceUtil() {
	}

	public static Recurrence createMinutelyRecurrence(int interval) throws ServerException {
		return createRecurrence(Recurrence.MINUTELY, interval, null, null);
	}

	public static Recurrence createRecurrence(int frequency, int interval, int[] hourMinute, int[] days)
			throws ServerException {
		// Only frequencies numerically from MINUTELY to MONTHLY pass.
		if (frequency < Recurrence.MINUTELY || frequency > Recurrence.MONTHLY) {
			throw new ServerException("Unknown schedule frequency " + frequency);
		}
		if (interval < 1) {
			throw new ServerException("The schedule interval must be at least 1, not " + interval);
		}
		Recurrence recurrence = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
		recurrence.setFrequency(frequency);
		recurrence.setInterval(interval);
		// A minutely schedule never reads hourMinute or days, so both may be null.
		if (frequency == Recurrence.MINUTELY) {
			return recurrence;
		}
		if (hourMinute == null || hourMinute.length != 2) {
			throw new ServerException("The schedule needs its time of day as {hour, minute}");
		}
		// The minute is element 1 and the hour element 0. For {2, 30}, an hourly schedule runs at
		// minute 30 and never checks the 2.
		recurrence.setByMinute(new int[] { check(hourMinute[1], 0, 59, "minute") });
		if (frequency == Recurrence.HOURLY) {
			return recurrence;
		}
		recurrence.setByHour(new int[] { check(hourMinute[0], 0, 23, "hour") });
		// Days are required only for weekly and monthly schedules, and a daily one ignores them.
		if (frequency == Recurrence.WEEKLY || frequency == Recurrence.MONTHLY) {
			if (days == null || days.length == 0) {
				throw new ServerException("The schedule needs the days it runs on");
			}
		}
		if (frequency == Recurrence.WEEKLY) {
			DayAndPosition[] byDay = new DayAndPosition[days.length];
			for (int i = 0; i < days.length; i++) {
				byDay[i] = new DayAndPosition(check(days[i], 1, 7, "day of the week"), 0);
			}
			recurrence.setByDay(byDay);
		} else if (frequency == Recurrence.MONTHLY) {
			int[] byMonthDay = new int[days.length];
			for (int i = 0; i < days.length; i++) {
				// Day 31 is accepted whatever the month's length.
				byMonthDay[i] = check(days[i], 1, 31, "day of the month");
			}
			recurrence.setByMonthDay(byMonthDay);
		}
		return recurrence;
	}

	/**
	 * Both bounds are inclusive, and the value is returned so the check can be used inline.
	 */
	private static int check(int value, int min, int max, String name) throws ServerException {
		if (value < min || value > max) {
			throw new ServerException("The " + name + " must be from " + min + " to " + max + ", not " + value);
		}
		return value;
	}
}
