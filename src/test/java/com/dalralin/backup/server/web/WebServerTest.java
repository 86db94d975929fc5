package com.dalralin.backup.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

public class WebServerTest {

	/**
	 * The timeout turns a hang in class loading or start into a failure.
	 */
	@Test(timeout = 10000)
	public void classLoadsAndStartStopsAtTheHiddenPropertyNames() throws Exception {
		// Velocity logs to velocity.log in the working directory: its log property name is hidden too
		File velocityLog = new File("velocity.log");
		// Only a log made by this test is deleted afterwards.
		boolean hadLog = velocityLog.exists();
		// the string table decodes its empty entries without hanging
		assertEquals(R1Servlet.class.getName(), WebServer.servletClassName);
		WebServer server = new WebServer();
		try {
			server.start();
			fail("started without its property names");
		} catch (IllegalArgumentException expected) {
			// System.setProperty refuses the empty name of the upload size property
		}
		// A failed start leaves no instance, and stop must still be callable.
		assertNull(WebServer.instance);
		server.stop();
		if (!hadLog) {
			velocityLog.delete();
		}
	}
}
