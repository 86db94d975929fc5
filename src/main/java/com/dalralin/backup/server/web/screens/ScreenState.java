package com.dalralin.backup.server.web.screens;

/**
 *  Holds the screen state counters. They start at 0.
 */
public class ScreenState {
	/**
	 * Static and shared server-wide. The nested ScreenCounter inherits the static fields of
	 * ScreenCounters.ScreenCounter, so both names reach the same values.
	 */
	public static int counter;
	public static int mode;

	/**
	 *  The nested counter, the one of {@link ScreenCounters.ScreenCounter}.
	 */
	public static class ScreenCounter extends ScreenCounters.ScreenCounter {
	}
}
