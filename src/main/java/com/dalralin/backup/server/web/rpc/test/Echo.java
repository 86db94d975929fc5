package com.dalralin.backup.server.web.rpc.test;

/**
 * Answers a message with itself: shows that a server is reachable and accepts this side's credentials.
 */
public interface Echo {
	/**
	 * Returns the message unchanged.
	 */
	String echo(String message);
}
