package com.dalralin.util.web.util;

/**
 *  One choice of a {@link SelectBox}: the value the form sends and the label it shows.
 */
public class SelectOption implements Option {
	private final String value;
	private final String label;

	public SelectOption(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public SelectOption(int value, String label) {
		// Decimal text, so the value equals what SelectBox.setSelected(int) stores for the same
		// number.
		this(Integer.toString(value), label);
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}
