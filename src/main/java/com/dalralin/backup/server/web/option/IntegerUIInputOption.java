/*
 * Checks a form value as a whole number within min and max, both inclusive. validate lets the
 * superclass trim the text and handle empty input first, then parses it and checks the range.
 */
package com.dalralin.backup.server.web.option;

/**
 *  A whole-number option of a form, within a range; its value is an Integer.
 */
public class IntegerUIInputOption extends UIInputOption {
	private static final long serialVersionUID = 1L;

	private final int min;
	private final int max;

	public IntegerUIInputOption(String paramName, String label, boolean required, int min, int max) {
		super(paramName, label, required);
		this.min = min;
		this.max = max;
	}

	@Override
	public Object validate(String input) throws UIInputValidationException {
		Object text = super.validate(input);
		// Empty input that is not required reaches here as null and stays null.
		if (text == null) {
			return null;
		}
		int value;
		try {
			value = Integer.parseInt((String) text);
		} catch (NumberFormatException e) {
			throw new UIInputValidationException(getLabel() + " must be a whole number");
		}
		// With min 1 and max 10, "0" and "11" fail, while " 10 " passes, since the superclass has
		// trimmed it.
		if (value < min || value > max) {
			throw new UIInputValidationException(getLabel() + " must be from " + min + " to " + max);
		}
		return Integer.valueOf(value);
	}
}
