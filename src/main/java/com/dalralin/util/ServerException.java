package com.dalralin.util;

/**
 * Checked failure of a server operation; the base of the server's own exceptions.
 */
public class ServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerException() {
		super();
	}

	public ServerException(String message) {
		super(message);
	}

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes cause.toString(), which ExceptionMessages.describe does not repeat for
	 * the cause.
	 */
	public ServerException(Throwable cause) {
		super(cause);
	}
}
