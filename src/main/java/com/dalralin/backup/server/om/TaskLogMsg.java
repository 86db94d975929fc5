package com.dalralin.backup.server.om;

import java.io.Serializable;

import org.apache.log4j.Level;

/**
 * One log message of a task run, at a log4j level.
 */
public class TaskLogMsg implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept in ascending order; the result of getThresholdForLevel keeps this order.
	 */
	private static final int[] LEVELS = { Level.DEBUG_INT, Level.INFO_INT, Level.WARN_INT, Level.ERROR_INT,
			Level.FATAL_INT };

	private final int level;
	private final String msg;

	public TaskLogMsg(int level, String msg) {
		this.level = level;
		this.msg = msg;
	}

	/** The log levels at or above the threshold. */
	public static int[] getThresholdForLevel(int threshold) {
		// The first pass sizes the array exactly. A threshold above FATAL gives an empty array.
		int count = 0;
		for (int level : LEVELS) {
			if (level >= threshold) {
				count++;
			}
		}
		int[] levels = new int[count];
		int i = 0;
		for (int level : LEVELS) {
			if (level >= threshold) {
				levels[i++] = level;
			}
		}
		return levels;
	}

	public Level getLevel() {
		return Level.toLevel(level);
	}

	public String getMsg() {
		return msg;
	}
}
