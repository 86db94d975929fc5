package com.dalralin.backup.server.om;

import com.dalralin.util.ServerException;

/**
 * The requested object is not in the database.
 */
public class OMNotFoundException extends ServerException {
	private static final long serialVersionUID = 1L;

	/**
	 * Not a subclass of OMException, so catching OMException does not catch it.
	 */
	public OMNotFoundException() {
		super();
	}

	public OMNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
