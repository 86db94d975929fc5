package com.dalralin.backup.server.web.screens;

/**
 *  Holds the screen counters shared across the server. They start at 0.
 */
public class ScreenCounters {
	/**
	 * Static, so one value holds for the whole server, not one per screen.
	 */
	public static int count;
	public static int counter;
	public static int ENABLED;

	/**
	 *  The nested counters.
	 */
	public static class ScreenCounter {
		public static int count;
		public static int counter;
		public static int toggleCount;
	}
}
