package com.dalralin.util.key;

import com.dalralin.util.UtilException;

/**
 * Checked failure of a licence key operation: a key that cannot be read or does not
 * hold what it should, or a licence lookup that failed.
 */
public class KeyException extends UtilException {
	/**
	 * This extends UtilException, so KeyFormat.parse must catch it first to rethrow it unwrapped.
	 */
	private static final long serialVersionUID = 1L;

	public KeyException(String message) {
		super(message);
	}

	public KeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyException(Throwable cause) {
		super(cause);
	}
}
