package com.dalralin.util.web;

/**
 *  The request has no logged-in user, or one the screen does not accept.
 */
public class InvalidUserException extends WebException {
	private static final long serialVersionUID = 1L;

	public InvalidUserException(String message) {
		// A WebException, so handleRequest can throw it with no added declaration.
		super(message);
	}
}
