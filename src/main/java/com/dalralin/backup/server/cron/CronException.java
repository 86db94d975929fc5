package com.dalralin.backup.server.cron;

import com.dalralin.util.ServerException;

/**
 * Checked failure of the scheduler: a task that cannot be queued, cancelled or looked up.
 */
public class CronException extends ServerException {
	/**
	 * Kept at 1, as the class adds no serialized fields of its own.
	 */
	private static final long serialVersionUID = 1L;

	public CronException(String message) {
		super(message);
	}

	public CronException(String message, Throwable cause) {
		super(message, cause);
	}

	public CronException(Throwable cause) {
		super(cause);
	}
}
