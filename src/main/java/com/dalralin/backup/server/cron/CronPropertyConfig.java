package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The settings of the scheduler: whether host init tasks are sent to the worker nodes too, instead
 * of running on the control server.
 */
public class CronPropertyConfig extends PropertyConfig {
	private static final String CATEGORY_NAME = "Scheduler";

	@Override
	public void initProperties() {
		// The parent's options are set up first, then the scheduler's own.
		super.initProperties();
		initConfigOption(CronManager.HOST_INIT_ON_WORKER_SETTING, "Run host init tasks on the worker nodes",
				CronManager.HOST_INIT_ON_WORKER_DEFAULT, ConfigOption.BOOLEAN_TYPE, 0, 0);
	}

	@Override
	public void applyProperties(Properties properties, Hashtable errors) {
		// Only this one setting is taken from the submitted properties. Any others are ignored
		// here.
		String name = CronManager.HOST_INIT_ON_WORKER_SETTING;
		updateConfigOption(name, properties.getProperty(name), errors);
	}

	@Override
	public String getCategory() {
		return CATEGORY_NAME;
	}
}
