package com.dalralin.backup.server;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The server's own settings of its start (see {@link BUServer}): the logging configuration file
 * and whether the default storage is created with the database. A stored value is also set as
 * the system property of the same name; the default is the value the server was started with.
 */
public class ServerPropertyConfig extends PropertyConfig {
	/**
	 * The category name under which these options are grouped.
	 */
	public static final String CATEGORY_NAME = "server";

	@Override
	public void initProperties() {
		super.initProperties();
		// The default is null when the server was started without the property.
		initConfigOption(BUServer.LOG4J_CONFIG_PROPERTY, "Logging configuration file (log4j properties)",
				System.getProperty(BUServer.LOG4J_CONFIG_PROPERTY), ConfigOption.OPTIONAL_STRING_TYPE, 0, 0);
		initConfigOption(BUServer.DEFAULT_STORAGE_PROPERTY,
				"Create the default storage pool, volume and disk with a new database",
				Boolean.toString(BUServer.isDefaultStorageEnabled()), ConfigOption.BOOLEAN_TYPE, 0, 0);
	}

	@Override
	public void applyProperties(Properties properties, Hashtable errors) {
		// Every option is updated, including those absent from properties: a missing name is
		// passed as null.
		for (Object option : getConfigOptions()) {
			String name = ((ConfigOption) option).getName();
			updateConfigOption(name, properties.getProperty(name), errors);
		}
	}

	@Override
	public String getCategory() {
		return CATEGORY_NAME;
	}
}
