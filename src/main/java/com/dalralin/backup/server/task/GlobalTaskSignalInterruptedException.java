package com.dalralin.backup.server.task;

/**
 * Thrown by TaskSignal.checkGlobalInterrupt when the global task signal (stop of every task) is set.
 */
public class GlobalTaskSignalInterruptedException extends UncheckedInterruptedException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message, with no cause.
	 */
	public GlobalTaskSignalInterruptedException(String message) {
		super(message);
	}
}
