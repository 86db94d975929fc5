/*
 * Runs BUServer's main entry point twice, once with the role set to worker and once with no role
 * setting. It checks the role flags, the start-up log messages, and that stopping the server ends
 * the scheduler's runner threads.
 */
package com.dalralin.backup.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.cron.TaskRunnerThread;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

public class BUServerTest {
	private final List<String> messages = new ArrayList<String>();
	/**
	 * Root-logger appender that keeps each event's rendered message text, so tests can look for
	 * exact messages.
	 */
	private final AppenderSkeleton capture = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			messages.add(event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	@After
	public void tearDown() {
		// Undoes each test's changes in turn: stop the server, detach the appender, clear the role
		// property, and reload settings so the next test starts from the default role.
		BUServer.stopServer();
		Logger.getRootLogger().removeAppender(capture);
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

	@Test
	public void standAloneStartReachesTheDatabaseAndReportsItsOutcome() throws InterruptedException {
		Logger.getRootLogger().addAppender(capture);
		BUServer.main(new String[0]);
		assertTrue(messages.contains("Starting database"));
		// Either outcome passes: the database may start or fail, and a failure message begins with
		// the given prefix.
		boolean reported = messages.contains("Started database");
		for (String message : messages) {
			reported |= message.startsWith("Could not start database: ");
		}
		assertTrue(reported);
		assertTrue(messages.contains("Starting scheduler"));

		// the scheduler's runner threads start before its database step fails; the stop ends them
		List<Thread> runners = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof TaskRunnerThread) {
				runners.add(thread);
			}
		}
		assertFalse(runners.isEmpty());
		BUServer.stopServer();
		for (Thread runner : runners) {
			runner.join(5000);
			assertFalse(runner.isAlive());
		}
	}
}
