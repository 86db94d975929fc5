package com.dalralin.util.web;

/**
 *  The user lacks the permission the request needs.
 */
public class ACLException extends WebException {
	private static final long serialVersionUID = 1L;

	/**
	 * A WebException, so handleRequest can throw it with no added declaration.
	 */
	public ACLException(String message) {
		super(message);
	}
}
