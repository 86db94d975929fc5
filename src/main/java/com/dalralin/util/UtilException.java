package com.dalralin.util;

/**
 * Checked failure inside the utility library (bad offsets, short buffers, malformed data).
 */
public class UtilException extends Exception {
	private static final long serialVersionUID = 1L;

	public UtilException(String message) {
		super(message);
	}

	public UtilException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes cause.toString(), as with Throwable(Throwable).
	 */
	public UtilException(Throwable cause) {
		super(cause);
	}
}
