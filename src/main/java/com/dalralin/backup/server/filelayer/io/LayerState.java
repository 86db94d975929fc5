package com.dalralin.backup.server.filelayer.io;

/** Switch read by the compressing and ciphering layers. */
public class LayerState {
	/**
	 * Static: one setting shared by every layer in the process.
	 */
	public static boolean enabled;
}
