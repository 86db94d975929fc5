package com.dalralin.backup.server.web;

/**
 *  A screen of the web UI that R1Servlet runs for a request and recycles afterwards.
 */
public interface WebScreen {
	/**
	 * Called after the request so the screen can be used again. It may throw.
	 */
	void recycle() throws Exception;
}
