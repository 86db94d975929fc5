package com.dalralin.backup.server.om;

import com.dalralin.util.ServerException;

/**
 * A failure of the object model or its database.
 */
public class OMException extends ServerException {
	private static final long serialVersionUID = 1L;

	public OMException(String message) {
		super(message);
	}

	/**
	 * Wraps a cause such as an SQLException or a related object not being found.
	 */
	public OMException(String message, Throwable cause) {
		super(message, cause);
	}

	public OMException(Throwable cause) {
		super(cause);
	}
}
