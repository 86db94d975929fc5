package com.dalralin.backup.server.properties.validation;

/**
 * A value of several lines, such as a key or certificate in PEM form: line ends are stored as
 * line feeds, and the value must not be blank.
 */
public class MultiLineConfigOptionValidator extends ConfigOptionValidator {
	private static final long serialVersionUID = 1L;

	protected MultiLineConfigOptionValidator() {
	}

	@Override
	public boolean isValidValue(String value, long min, long max) {
		// min and max are ignored, and any non-blank text passes.
		return check(value != null && value.trim().length() > 0, "must not be empty");
	}

	@Override
	public String displayValueToStoredValue(String displayValue) {
		// CRLF is replaced before a lone CR, so "a\r\nb" becomes "a\nb" and not "a\n\nb".
		return displayValue == null ? null : displayValue.replace("\r\n", "\n").replace('\r', '\n');
	}
}
