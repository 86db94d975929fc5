package com.dalralin.backup.server.om;

import com.dalralin.util.ServerException;

/**
 * A date range of a filter that has no valid start or end.
 */
public class InvalidDateRangeException extends ServerException {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message, no cause.
	 */
	public InvalidDateRangeException(String message) {
		super(message);
	}
}
