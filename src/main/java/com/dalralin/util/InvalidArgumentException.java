package com.dalralin.util;

/**
 * Checked rejection of an argument value. Not a ServerException: callers catch both separately.
 */
public class InvalidArgumentException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Takes only a message; there is no form carrying a cause.
	 */
	public InvalidArgumentException(String message) {
		super(message);
	}
}
