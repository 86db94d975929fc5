package com.dalralin.backup.server.web.option;

import java.io.Serializable;

/**
 *  A text option of a form; its value is the trimmed text, or null when empty and not required.
 */
public class UIInputOption implements InputOption, Serializable {
	private static final long serialVersionUID = 1L;

	private final String paramName;
	private final String label;
	private final boolean required;

	public UIInputOption(String paramName, String label, boolean required) {
		this.paramName = paramName;
		this.label = label;
		this.required = required;
	}

	public String getParamName() {
		return paramName;
	}

	public String getLabel() {
		return label;
	}

	public Object validate(String input) throws UIInputValidationException {
		// Absent input and blank input are treated alike: both count as empty.
		String text = input == null ? "" : input.trim();
		if (text.length() == 0) {
			if (required) {
				throw new UIInputValidationException(label + " is required");
			}
			return null;
		}
		// Returns the trimmed text, so " 5 " reaches subclasses as "5".
		return text;
	}
}
