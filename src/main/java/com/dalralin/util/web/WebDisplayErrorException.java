package com.dalralin.util.web;

/**
 *  The request has errors to show to the user (the error table of the request).
 */
public class WebDisplayErrorException extends WebException {
	private static final long serialVersionUID = 1L;

	public WebDisplayErrorException() {
		super();
	}

	public WebDisplayErrorException(String message) {
		// A WebException, so both checkErrors and handleRequest can throw it.
		super(message);
	}
}
