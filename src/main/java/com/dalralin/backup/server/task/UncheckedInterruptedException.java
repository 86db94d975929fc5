package com.dalralin.backup.server.task;

/**
 * A task interruption thrown where a checked InterruptedException cannot be declared.
 */
public class UncheckedInterruptedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds only a message, with no cause, for the code that catches it.
	 */
	public UncheckedInterruptedException(String message) {
		super(message);
	}
}
