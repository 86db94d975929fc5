package com.dalralin.util;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Shared, thread-safe date formats.
 */
public final class DateFormats {
	/** The date and time form shown in the UI, reports and API answers. */
	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private DateFormats() {
	}

	public static FastDateFormat getFormat(String pattern, TimeZone timeZone, Locale locale) {
		// FastDateFormat caches one instance per pattern, zone and locale, so repeated calls
		// return the shared formatter.
		return FastDateFormat.getInstance(pattern, timeZone, locale);
	}

	/** The default date and time format, in this machine's time zone and locale. */
	public static FastDateFormat getDefault() {
		// Zone and locale are read at each call, so a changed JVM default applies to later calls.
		return getFormat(DEFAULT_PATTERN, TimeZone.getDefault(), Locale.getDefault());
	}

	public static FastDateFormat getFormat() {
		return getDefault();
	}

	public static FastDateFormat getDateFormat() {
		return getDefault();
	}

	public static FastDateFormat getDefaultFormat() {
		return getDefault();
	}
}
