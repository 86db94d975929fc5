package com.dalralin.backup.server.web.option;

import com.dalralin.util.ServerException;

/**
 *  A value given for an input option is not valid.
 */
public class UIInputValidationException extends ServerException {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is built from the option's label and the rule the value broke.
	 */
	public UIInputValidationException(String message) {
		super(message);
	}
}
