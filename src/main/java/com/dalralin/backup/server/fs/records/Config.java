package com.dalralin.backup.server.fs.records;

/**
 * Holds the records' shared flag. It starts at 0.
 */
public class Config {
	/**
	 * One value for the whole process; nothing here synchronizes writes to it.
	 */
	public static int flag;
}
