/*
 * Places the storage settings in the Storage category and applies them option by option.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/** The settings of the storage engine, shown and changed with the other server settings. */
public class FileLayerPropertyConfig extends PropertyConfig {
	public static final String CATEGORY_NAME = "Storage";

	@Override
	public void applyProperties(Properties properties, Hashtable errors) {
		// Each known option is looked up by its own name; one absent from properties is passed on
		// as null, and errors goes along to updateConfigOption.
		for (Iterator i = getConfigOptions().iterator(); i.hasNext();) {
			String name = ((ConfigOption) i.next()).getName();
			updateConfigOption(name, properties.getProperty(name), errors);
		}
	}

	@Override
	public String getCategory() {
		return CATEGORY_NAME;
	}
}
