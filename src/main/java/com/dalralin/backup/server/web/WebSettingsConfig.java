package com.dalralin.backup.server.web;

/**
 *  The settings of the web UI sessions.
 */
public class WebSettingsConfig extends WebConfig {
	public static final String CATEGORY_NAME = "Web settings";

	/**
	 * getCategory returns this name for the web session settings.
	 */
	public WebSettingsConfig() {
		super(CATEGORY_NAME);
	}
}
