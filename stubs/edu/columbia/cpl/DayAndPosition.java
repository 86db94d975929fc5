// Stand-in for edu.columbia.cpl.DayAndPosition of Columbia's CPL (iCalendar recurrence) library, which is not served.
package edu.columbia.cpl;

import java.io.Serializable;

/**
 * A day of the week ({@link java.util.Calendar#SUNDAY} to SATURDAY) with its position in the month:
 * 0 for every such day, n for the n-th, -n for the n-th from the end.
 */
public class DayAndPosition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int day;
	private final int position;

	public DayAndPosition(int day, int position) {
		this.day = day;
		this.position = position;
	}

	int getDay() {
		return day;
	}

	int getPosition() {
		return position;
	}
}
