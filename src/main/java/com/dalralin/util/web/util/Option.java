package com.dalralin.util.web.util;

/**
 *  An object that can be offered as an option of a select box.
 */
public interface Option {
	/**
	 * The text the form sends back when this option is chosen.
	 */
	String getValue();

	String getLabel();
}
