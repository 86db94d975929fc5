package com.dalralin.util.web;

/**
 *  The request's transaction id is not the one the session expects.
 */
public class InvalidTransIDException extends WebException {
	private static final long serialVersionUID = 1L;

	/**
	 * A WebException, so handleRequest can throw it; the id comes from Transaction.
	 */
	public InvalidTransIDException(String message) {
		super(message);
	}
}
