package com.dalralin.backup.server.web;

/**
 *  The settings of the web UI for the storage of this server.
 */
public class WebStorageConfig extends WebConfig {
	public static final String CATEGORY_NAME = "Web storage";

	/**
	 * getCategory returns this name for the web storage settings.
	 */
	public WebStorageConfig() {
		super(CATEGORY_NAME);
	}
}
