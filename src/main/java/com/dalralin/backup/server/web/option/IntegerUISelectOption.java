package com.dalralin.backup.server.web.option;

/**
 *  A whole-number option chosen from a list; its value is an Integer, one of the choices.
 */
public class IntegerUISelectOption extends IntegerUIInputOption {
	private static final long serialVersionUID = 1L;

	private final int[] values;

	public IntegerUISelectOption(String paramName, String label, boolean required, int[] values) {
		// The range is left fully open, so membership in values is the only limit on the value.
		super(paramName, label, required, Integer.MIN_VALUE, Integer.MAX_VALUE);
		// Cloned so a later change to the caller's array does not change the choices.
		this.values = values.clone();
	}

	@Override
	public Object validate(String input) throws UIInputValidationException {
		Integer value = (Integer) super.validate(input);
		if (value == null) {
			return null;
		}
		// An empty list of values rejects every non-empty input.
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value.intValue()) {
				return value;
			}
		}
		throw new UIInputValidationException(getLabel() + " is not one of the choices");
	}
}
