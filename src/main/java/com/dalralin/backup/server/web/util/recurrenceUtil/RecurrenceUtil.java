package com.dalralin.backup.server.web.util.recurrenceUtil;

import edu.columbia.cpl.Duration;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The start and occurrence length of the recurrences of scheduled tasks: the schedule counts from
 * 1 January 1970, 00:00 local time, and each run is due for one second.
 */
public final class RecurrenceUtil {
	/**
	 * Built in the default time zone, so the epoch is midnight local time, not UTC.
	 */
	public static final Calendar EPOCH = new GregorianCalendar(1970, Calendar.JANUARY, 1);
	public static final Duration DURATION = new Duration(0, 0, 1);

	private RecurrenceUtil() {
	}
}
