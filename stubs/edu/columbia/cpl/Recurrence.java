// Stand-in for edu.columbia.cpl.Recurrence of Columbia's CPL (iCalendar recurrence) library, which is not served.
package edu.columbia.cpl;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * An iCalendar (RFC 2445) style recurrence: occurrences start at dtStart and repeat every interval
 * periods of the frequency; BYDAY, BYHOUR and BYMINUTE expand a period into several starts (days of
 * a week or month, hours of a day, minutes of an hour) or limit the periods smaller than them.
 * BYMONTHDAY expands a month and limits the other periods. Fields a rule leaves out are taken from dtStart. Each occurrence lasts the duration. Weeks start
 * on Monday; wall-clock times are those of dtStart's time zone.
 */
public class Recurrence implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int SECONDLY = 0;
	public static final int MINUTELY = 1;
	public static final int HOURLY = 2;
	public static final int DAILY = 3;
	public static final int WEEKLY = 4;
	public static final int MONTHLY = 5;
	/** A single occurrence at dtStart. */
	public static final int NO_RECURRENCE = 7;

	private static final String[] FREQUENCY_NAMES = { "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY",
			"MONTHLY", "YEARLY", "NONE" };
	private static final ChronoUnit[] UNITS = { ChronoUnit.SECONDS, ChronoUnit.MINUTES, ChronoUnit.HOURS,
			ChronoUnit.DAYS, ChronoUnit.WEEKS, ChronoUnit.MONTHS, ChronoUnit.YEARS };
	/** The most periods a search for the next or previous start goes through. */
	private static final int MAX_PERIODS = 200000;

	private Calendar dtStart;
	private Duration duration;
	private int frequency = NO_RECURRENCE;
	private int interval = 1;
	private DayAndPosition[] byDay;
	private int[] byHour;
	private int[] byMinute;
	private int[] byMonthDay;

	/** A recurrence starting now, with no length. */
	public Recurrence() {
		this(Calendar.getInstance(), new Duration(0, 0, 0));
	}

	public Recurrence(Calendar dtStart, Duration duration) {
		setDtStart(dtStart);
		setDuration(duration);
	}

	public void setDtStart(Calendar dtStart) {
		this.dtStart = (Calendar) dtStart.clone();
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		if (frequency < SECONDLY || frequency > NO_RECURRENCE) {
			throw new IllegalArgumentException("Unknown frequency " + frequency);
		}
		this.frequency = frequency;
	}

	public String getFrequencyString() {
		return FREQUENCY_NAMES[frequency];
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		if (interval < 1) {
			throw new IllegalArgumentException("Interval must be at least 1: " + interval);
		}
		this.interval = interval;
	}

	public void setByDay(DayAndPosition[] byDay) {
		this.byDay = byDay == null ? null : byDay.clone();
	}

	public void setByHour(int[] byHour) {
		this.byHour = byHour == null ? null : byHour.clone();
	}

	public void setByMinute(int[] byMinute) {
		this.byMinute = byMinute == null ? null : byMinute.clone();
	}

	/** Days of the month (1 to 31, or -1 for the last): expand a monthly period, limit the others. */
	public void setByMonthDay(int[] byMonthDay) {
		this.byMonthDay = byMonthDay == null ? null : byMonthDay.clone();
	}

	/** True when the time lies within an occurrence: start <= time < start + duration. */
	public boolean isInRecurrence(Calendar current) {
		ZonedDateTime time = toZoned(current);
		long length = duration.toMillis();
		if (frequency == NO_RECURRENCE) {
			return covers(start(), time, length);
		}
		ZonedDateTime period = periodStart(time);
		for (int i = 0; i < MAX_PERIODS; i++) {
			for (ZonedDateTime s : occurrences(period)) {
				if (covers(s, time, length)) {
					return true;
				}
			}
			// go back while an occurrence of an earlier period could still last until the time
			if (!period.isAfter(time.minus(length, ChronoUnit.MILLIS)) || period.isBefore(periodStart(start()))) {
				return false;
			}
			period = period.minus(1, UNITS[frequency]);
		}
		return false;
	}

	/**
	 * The start of the occurrence nearest the time: the first after it (after) or the last before it,
	 * the time itself included when inclusive; null when there is none.
	 */
	public Calendar getCandidateStartTime(Calendar current, boolean after, boolean inclusive) {
		ZonedDateTime time = toZoned(current);
		if (frequency == NO_RECURRENCE) {
			return matches(start(), time, after, inclusive) ? toCalendar(start()) : null;
		}
		ZonedDateTime first = periodStart(start());
		ZonedDateTime period = periodStart(time.isBefore(start()) && after ? start() : time);
		for (int i = 0; i < MAX_PERIODS && !(!after && period.isBefore(first)); i++) {
			List<ZonedDateTime> starts = occurrences(period);
			if (!after) {
				Collections.reverse(starts);
			}
			for (ZonedDateTime s : starts) {
				if (matches(s, time, after, inclusive)) {
					return toCalendar(s);
				}
			}
			period = after ? period.plus(1, UNITS[frequency]) : period.minus(1, UNITS[frequency]);
		}
		return null;
	}

	private static boolean covers(ZonedDateTime start, ZonedDateTime time, long length) {
		return !start.isAfter(time) && time.isBefore(start.plus(length, ChronoUnit.MILLIS));
	}

	private static boolean matches(ZonedDateTime s, ZonedDateTime time, boolean after, boolean inclusive) {
		int c = s.compareTo(time);
		return (inclusive && c == 0) || (after ? c > 0 : c < 0);
	}

	/** dtStart to the second. */
	private ZonedDateTime start() {
		return ZonedDateTime.ofInstant(dtStart.toInstant(), dtStart.getTimeZone().toZoneId())
				.truncatedTo(ChronoUnit.SECONDS);
	}

	private ZonedDateTime toZoned(Calendar c) {
		return ZonedDateTime.ofInstant(c.toInstant(), dtStart.getTimeZone().toZoneId());
	}

	private static Calendar toCalendar(ZonedDateTime t) {
		return GregorianCalendar.from(t);
	}

	/** The start of the period of the frequency that holds the time. */
	private ZonedDateTime periodStart(ZonedDateTime t) {
		switch (frequency) {
		case SECONDLY:
			return t.truncatedTo(ChronoUnit.SECONDS);
		case MINUTELY:
			return t.truncatedTo(ChronoUnit.MINUTES);
		case HOURLY:
			return t.truncatedTo(ChronoUnit.HOURS);
		case DAILY:
			return t.truncatedTo(ChronoUnit.DAYS);
		case WEEKLY:
			return t.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		case MONTHLY:
			return t.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
		default:
			return t.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
		}
	}

	/** The starts in the period, in order: none when the period is not one of every interval. */
	private List<ZonedDateTime> occurrences(ZonedDateTime period) {
		List<ZonedDateTime> starts = new ArrayList<ZonedDateTime>();
		ZonedDateTime first = start();
		long index = UNITS[frequency].between(periodStart(first).toLocalDateTime(), period.toLocalDateTime());
		if (index < 0 || index % interval != 0) {
			return starts;
		}
		ZoneId zone = first.getZone();
		LocalDateTime p = period.toLocalDateTime();
		if (frequency <= HOURLY) {
			// the period itself is the start; finer fields come from dtStart, and BY rules only limit
			LocalDateTime s = p;
			if (frequency >= MINUTELY) {
				s = s.withSecond(first.getSecond());
			}
			if (frequency == HOURLY) {
				for (int minute : minutes(first)) {
					add(starts, s.withMinute(minute), zone, true, byHour == null || contains(byHour, s.getHour()));
				}
			} else {
				add(starts, s, zone, true, (byHour == null || contains(byHour, s.getHour()))
						&& (byMinute == null || contains(byMinute, s.getMinute())));
			}
		} else {
			for (LocalDate day : days(p.toLocalDate(), first)) {
				for (int hour : hours(first)) {
					for (int minute : minutes(first)) {
						add(starts, LocalDateTime.of(day, LocalTime.of(hour, minute, first.getSecond())), zone,
								false, true);
					}
				}
			}
		}
		Collections.sort(starts);
		for (int i = starts.size() - 1; i >= 0; i--) {
			if (starts.get(i).isBefore(first) || !onMonthDay(starts.get(i).toLocalDate())) {
				starts.remove(i);
			}
		}
		return starts;
	}

	private void add(List<ZonedDateTime> starts, LocalDateTime t, ZoneId zone, boolean limitByDay, boolean keep) {
		if (keep && (!limitByDay || byDay == null || hasWeekday(t.getDayOfWeek()))) {
			starts.add(t.atZone(zone));
		}
	}

	/** The days of a day, week, month or year period that hold starts. */
	private List<LocalDate> days(LocalDate period, ZonedDateTime first) {
		List<LocalDate> days = new ArrayList<LocalDate>();
		switch (frequency) {
		case DAILY:
			if (byDay == null || hasWeekday(period.getDayOfWeek())) {
				days.add(period);
			}
			break;
		case WEEKLY:
			for (int i = 0; i < 7; i++) {
				LocalDate d = period.plusDays(i);
				if (byDay == null ? d.getDayOfWeek() == first.getDayOfWeek() : hasWeekday(d.getDayOfWeek())) {
					days.add(d);
				}
			}
			break;
		case MONTHLY:
			if (byMonthDay != null) {
				int length = period.lengthOfMonth();
				for (int day = 1; day <= length; day++) {
					LocalDate d = period.withDayOfMonth(day);
					if (onMonthDay(d) && (byDay == null || hasWeekday(d.getDayOfWeek()))) {
						days.add(d);
					}
				}
			} else if (byDay == null) {
				addIfValid(days, period.getYear(), period.getMonthValue(), first.getDayOfMonth());
			} else {
				for (DayAndPosition dp : byDay) {
					days.addAll(daysInMonth(period, toDayOfWeek(dp.getDay()), dp.getPosition()));
				}
			}
			break;
		default:
			addIfValid(days, period.getYear(), first.getMonthValue(), first.getDayOfMonth());
			if (byDay != null && !days.isEmpty() && !hasWeekday(days.get(0).getDayOfWeek())) {
				days.clear();
			}
			break;
		}
		return days;
	}

	private static void addIfValid(List<LocalDate> days, int year, int month, int day) {
		if (day <= LocalDate.of(year, month, 1).lengthOfMonth()) {
			days.add(LocalDate.of(year, month, day));
		}
	}

	/** The weekdays of the month: all (position 0), the n-th, or the n-th from the end (negative). */
	private static List<LocalDate> daysInMonth(LocalDate month, DayOfWeek weekday, int position) {
		List<LocalDate> all = new ArrayList<LocalDate>();
		for (LocalDate d = month.with(TemporalAdjusters.firstInMonth(weekday)); d.getMonth() == month.getMonth(); d = d
				.plusWeeks(1)) {
			all.add(d);
		}
		if (position == 0) {
			return all;
		}
		int i = position > 0 ? position - 1 : all.size() + position;
		List<LocalDate> one = new ArrayList<LocalDate>();
		if (i >= 0 && i < all.size()) {
			one.add(all.get(i));
		}
		return one;
	}

	private boolean onMonthDay(LocalDate d) {
		if (byMonthDay == null) {
			return true;
		}
		for (int day : byMonthDay) {
			if (day == d.getDayOfMonth() || (day < 0 && d.lengthOfMonth() + day + 1 == d.getDayOfMonth())) {
				return true;
			}
		}
		return false;
	}

	private int[] hours(ZonedDateTime first) {
		return byHour != null ? byHour : new int[] { first.getHour() };
	}

	private int[] minutes(ZonedDateTime first) {
		return byMinute != null ? byMinute : new int[] { first.getMinute() };
	}

	private boolean hasWeekday(DayOfWeek weekday) {
		for (DayAndPosition dp : byDay) {
			if (toDayOfWeek(dp.getDay()) == weekday) {
				return true;
			}
		}
		return false;
	}

	/** Calendar.SUNDAY (1) to SATURDAY (7) as a java.time day of the week. */
	private static DayOfWeek toDayOfWeek(int calendarDay) {
		return DayOfWeek.SUNDAY.plus(calendarDay - Calendar.SUNDAY);
	}

	private static boolean contains(int[] values, int value) {
		for (int v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}
}
