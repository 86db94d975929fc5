package com.dalralin.util.web.util;

import java.util.ArrayList;
import java.util.List;

/**
 *  A select box of a form: its name, its choices in order and the value selected, which the
 *  page templates show.
 */
public class SelectBox {
	private final String name;
	private final List<SelectOption> options = new ArrayList<SelectOption>();
	private String selected;

	public SelectBox(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void add(SelectOption option) {
		options.add(option);
	}

	public void add(int index, SelectOption option) {
		// Inserts before the option at index; an index past the size throws.
		options.add(index, option);
	}

	public List<SelectOption> getOptions() {
		// The live list: changes through it change the box.
		return options;
	}

	public String getSelected() {
		return selected;
	}

	public void setSelected(String value) {
		this.selected = value;
	}

	public void setSelected(int value) {
		// Stores the decimal text, matching the values of SelectOption(int, String).
		setSelected(Integer.toString(value));
	}
}
