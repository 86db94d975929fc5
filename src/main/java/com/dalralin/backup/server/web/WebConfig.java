package com.dalralin.backup.server.web;

import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 *  A category of settings of the web UI.
 */
abstract class WebConfig extends PropertyConfig {
	private final String category;

	WebConfig(String category) {
		this.category = category;
	}

	@Override
	public String getCategory() {
		return category;
	}

	@Override
	public void applyProperties(Properties properties, Hashtable errors) {
		applyOptions(properties, errors);
	}

	/**
	 *  Sets each option of the category to its value in the properties; true if one changed.
	 */
	protected boolean applyOptions(Properties properties, Hashtable errors) {
		boolean changed = false;
		// Iterates a copy of the option names, so updateConfigOption can change configOptions
		// without disturbing the loop.
		for (Iterator it = new ArrayList(configOptions.keySet()).iterator(); it.hasNext();) {
			String name = (String) it.next();
			// The non-short-circuit |= updates every option even after one has changed. A name
			// missing from the properties passes null.
			changed |= updateConfigOption(name, properties.getProperty(name), errors);
		}
		return changed;
	}
}
