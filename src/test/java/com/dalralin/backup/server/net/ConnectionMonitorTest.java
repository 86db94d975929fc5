/*
 * Runs a ConnectionMonitor thread on one end of a loopback pair and polls until that channel
 * closes. An idle channel must stay open while the monitor is paused and close after
 * resumeMonitoring. A kill signal on the task must close it even under a long limit. The
 * after-method finishes the monitor, waits up to five seconds for its thread, then closes both
 * channels.
 */
package com.dalralin.backup.server.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.task.TaskSignal;

import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectionMonitorTest {

	private SocketChannel[] pair;
	private ConnectionMonitor monitor;

	@Before
	public void connect() throws Exception {
		pair = LocalAgentSocket.pair();
	}

	@After
	public void close() throws Exception {
		monitor.finish();
		monitor.join(5000);
		pair[0].close();
		pair[1].close();
	}

	private void waitUntilClosed() throws InterruptedException {
		// At most 50 polls of 100 ms, about five seconds, ending early once the channel is closed.
		for (int i = 0; i < 50 && pair[0].isOpen(); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void anIdleConnectionIsClosedOnlyWhileMonitored() throws Exception {
		monitor = new ConnectionMonitor(600, pair[0], null);
		monitor.start();
		// The sleep is far longer than the limit given to the monitor, so a channel still open
		// afterwards shows that a new monitor starts paused.
		Thread.sleep(1600);
		assertTrue("a paused monitor closed the connection", pair[0].isOpen());
		monitor.resumeMonitoring();
		waitUntilClosed();
		assertFalse(pair[0].isOpen());
		assertTrue(monitor.isDone());
	}

	@Test
	public void aKilledTaskClosesItsConnection() throws Exception {
		TaskSignal signal = new TaskSignal();
		// The limit is long enough that only the kill signal can close the channel within the
		// polling window.
		monitor = new ConnectionMonitor(60000, pair[0], signal);
		monitor.start();
		signal.setSigKill("stop");
		waitUntilClosed();
		assertFalse(pair[0].isOpen());
		assertTrue(monitor.isClosed());
	}
}
