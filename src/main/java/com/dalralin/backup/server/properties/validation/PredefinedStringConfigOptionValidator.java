/*
 * Stores the allowed values given at construction. isValidValue compares the trimmed input against
 * the list returned by getPossibleDisplayValues, so whatever that method returns, including a
 * subclass override, decides what is accepted and what the user is offered.
 */
package com.dalralin.backup.server.properties.validation;

/**
 * Accepts only one of a list of values (compared ignoring case).
 */
public class PredefinedStringConfigOptionValidator extends ConfigOptionValidator {
	private static final long serialVersionUID = 1L;

	private final String[] values;

	protected PredefinedStringConfigOptionValidator() {
		// With an empty list every value is rejected.
		this(new String[0]);
	}

	protected PredefinedStringConfigOptionValidator(String[] values) {
		// Copied so that later changes to the caller's array cannot change what is accepted.
		this.values = values.clone();
	}

	@Override
	public boolean isValidValue(String value, long min, long max) {
		if (value != null) {
			for (String possible : getPossibleDisplayValues()) {
				if (possible.equalsIgnoreCase(value.trim())) {
					// A match clears the error message through check.
					return check(true, null);
				}
			}
		}
		return check(false, "must be one of the listed values");
	}

	@Override
	public String[] getPossibleDisplayValues() {
		return values.clone();
	}
}
