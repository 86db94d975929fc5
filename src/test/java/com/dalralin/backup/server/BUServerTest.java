package com.dalralin.backup.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BUServerTest {
	@After
	public void tearDown() {
		BUServer.stopServer();
		System.clearProperty(BUServer.SERVER_TYPE_PROPERTY);
		BUServer.loadSettings();
	}

	@Test
	public void mainTakesTheRoleFromItsSettingThenStartsAndStops() {
		System.setProperty(BUServer.SERVER_TYPE_PROPERTY, "worker");
		BUServer.main(new String[0]);
		assertTrue(BUServer.isWorkerServer() && BUServer.isClusterMember() && BUServer.isCluster());
		assertFalse(BUServer.isLocalServer() || BUServer.isControlServer());
	}
}
