package com.dalralin.backup.server.web;

/**
 *  The defaults of the web UI pages.
 */
public class WebDefaultsConfig extends WebConfig {
	public static final String CATEGORY_NAME = "Web defaults";

	public WebDefaultsConfig() {
		// getCategory returns this name for the web defaults settings.
		super(CATEGORY_NAME);
	}
}
