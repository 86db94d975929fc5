package com.dalralin.util;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * The name under which SendEmailReportTask reaches the default date format.
 */
public final class Rb {
	private Rb() {
	}

	/**
	 * Returns DateFormats.getDefault(), so it follows the JVM's current default zone and locale.
	 */
	public static FastDateFormat Rb() {
		return DateFormats.getDefault();
	}
}
