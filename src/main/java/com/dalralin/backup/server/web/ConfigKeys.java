package com.dalralin.backup.server.web;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;

/**
 *  The settings of the web UI's pages, read by their keys.
 */
public class ConfigKeys extends WebConfig {
	public static final String CATEGORY_NAME = "Web pages";
	/** Milliseconds between refreshes of the task history page. */
	public static final String REFRESH_INTERVAL = "backup.web.refreshInterval";

	public ConfigKeys() {
		super(CATEGORY_NAME);
	}

	@Override
	public void initProperties() {
		super.initProperties();
		// The default of 30000 ms is 30 seconds; the range check lets any int through.
		initConfigOption(REFRESH_INTERVAL, "Milliseconds between refreshes of the task history", "30000",
				ConfigOption.NUMBER_TYPE, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public static int getInt(String key) {
		return PropertyConfig.getIntegerProperty(key);
	}
}
