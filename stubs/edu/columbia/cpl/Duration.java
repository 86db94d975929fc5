// Stand-in for edu.columbia.cpl.Duration of Columbia's CPL (iCalendar recurrence) library, which is not served.
package edu.columbia.cpl;

import java.io.Serializable;

/**
 * The length of each occurrence of a recurrence.
 */
public class Duration implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long millis;

	public Duration(int hours, int minutes, int seconds) {
		this.millis = ((hours * 60L + minutes) * 60L + seconds) * 1000L;
	}

	long toMillis() {
		return millis;
	}
}
