package com.dalralin.backup.server.properties.validation;

/**
 * The number of results a list page shows by default: one of {@link #VALID_RESULTS_PER_PAGE_VALUES}.
 */
public class DefaultResultsPerPageConfigOptionValidator extends PredefinedStringConfigOptionValidator {
	private static final long serialVersionUID = 1L;

	public static final int[] VALID_RESULTS_PER_PAGE_VALUES = { 10, 20, 50, 100 };

	protected DefaultResultsPerPageConfigOptionValidator() {
		// The numbers are matched as text, so "20" is accepted and "020" is not.
		super(toStrings(VALID_RESULTS_PER_PAGE_VALUES));
	}

	private static String[] toStrings(int[] values) {
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strings[i] = Integer.toString(values[i]);
		}
		return strings;
	}
}
