package com.dalralin.backup.server.web;

/**
 *  The options of the web UI.
 */
public class WebOptionsConfig extends WebConfig {
	public static final String CATEGORY_NAME = "Web options";

	public WebOptionsConfig() {
		// getCategory returns this name for the web options settings.
		super(CATEGORY_NAME);
	}
}
