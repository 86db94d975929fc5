package com.dalralin.util.uuid;

/**
 * Unchecked: thrown when a string is not a UUID in the 8-4-4-4-12 hex form.
 */
public class UUIDFormatException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	/**
	 * Being an IllegalArgumentException, callers of new UUID(String) need not declare it.
	 */
	public UUIDFormatException(String message) {
		super(message);
	}
}
