/*
 * Applies the web server category. Every option is first updated from the properties; only when at
 * least one changed and WebServer.instance is set are the connectors restarted and the connector,
 * session timeout, cookie and request log settings applied again, in that order. The first step
 * that throws skips those after it and is recorded in errors under the category name.
 */
package com.dalralin.backup.server.web;

import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 *  The settings of the web server; a change is applied to the running server at once.
 */
public class WebPropertyConfig extends WebConfig {
	private static Logger log = Logger.getLogger(WebPropertyConfig.class.getName());
	public static final String CATEGORY_NAME = "Web server";

	public WebPropertyConfig() {
		super(CATEGORY_NAME);
	}

	@Override
	public void applyProperties(Properties properties, Hashtable errors) {
		WebServer server = WebServer.instance;
		if (applyOptions(properties, errors) && server != null) {
			try {
				server.restartHttpConnector();
				server.restartSslConnector();
				server.applyHttpConnectorSettings();
				server.applySessionTimeout();
				server.applyUsingCookies();
				server.applyRequestLogRetainDays();
			} catch (Exception e) {
				log.error("Could not apply the web server settings", e);
				errors.put(CATEGORY_NAME, "Could not apply the web server settings: " + e.getMessage());
			}
		}
	}
}
