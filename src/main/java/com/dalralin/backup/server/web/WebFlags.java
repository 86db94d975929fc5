package com.dalralin.backup.server.web;

/**
 *  Flags of the web server; they start at 0.
 */
public class WebFlags {
	/**
	 * One value for the whole server, shared by every request and thread.
	 */
	public static int mode;
}
