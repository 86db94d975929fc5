package com.dalralin.util.web;

/**
 *  A failure while a web screen handles a request.
 */
public class WebException extends com.dalralin.util.ServerException {
	private static final long serialVersionUID = 1L;

	/**
	 * A subclass of ServerException, so a catch of ServerException also receives these.
	 */
	public WebException() {
		super();
	}

	public WebException(String message) {
		super(message);
	}

	public WebException(String message, Throwable cause) {
		super(message, cause);
	}

	public WebException(Throwable cause) {
		super(cause);
	}
}
