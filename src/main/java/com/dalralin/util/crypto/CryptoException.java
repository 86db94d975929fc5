package com.dalralin.util.crypto;

/**
 * Checked failure of a key or cipher operation.
 */
public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	/**
	 * Keeping the cause lets ExceptionMessages.describe add its message.
	 */
	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
