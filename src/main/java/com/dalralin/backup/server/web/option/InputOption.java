package com.dalralin.backup.server.web.option;

/**
 *  An option that a form gives as a request parameter, checked and converted to its value.
 */
public interface InputOption {
	/**
	 * The name of the request parameter the value is read from.
	 */
	String getParamName();

	/**
	 *  The value of the option given as text (null if absent).
	 */
	Object validate(String input) throws UIInputValidationException;
}
