package com.dalralin.backup.server.filelayer.io;

/** Switch read by BlockBuffer: when set, a buffer holds a single block. */
public class IoFlags {
	/**
	 * Static: one setting for every BlockBuffer in the process.
	 */
	public static boolean singleBlock;
}
