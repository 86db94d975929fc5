package com.dalralin.util.time;

import java.util.Calendar;

/**
 * Calendar helpers of the scheduler, which works in whole seconds.
 */
public final class CalendarUtil {
	private CalendarUtil() {
	}

	/** Drops the milliseconds, so that the calendar stands on a whole second. */
	public static void normalize(Calendar calendar) {
		// Changes the calendar in place; seconds and larger fields stay as they are.
		calendar.set(Calendar.MILLISECOND, 0);
	}
}
