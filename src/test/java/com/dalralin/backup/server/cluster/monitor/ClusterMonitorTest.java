/*
 * Checks that restarting the cluster monitor while its old thread is still inside a peer query
 * leaves that thread running. The test swaps in its own PeerClientFactory, whose query blocks
 * until released. The cleanup stops the monitor and puts null back into the factory field.
 */
package com.dalralin.backup.server.cluster.monitor;

import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.client.ClusterNodePeerClient;
import com.dalralin.backup.server.om.client.ClusterNodePeerClientImpl;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.om.Records;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ClusterMonitorTest {
	/**
	 * Writes PeerClientFactory's private static instance field by reflection; null clears it.
	 */
	private void useFactory(PeerClientFactory factory) throws Exception {
		Field instance = PeerClientFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, factory);
	}

	@After
	public void clearFactory() throws Exception {
		ClusterMonitor.getInstance().stopService(5000);
		useFactory(null);
	}

	@Test
	public void aStartWhileTheStoppedThreadIsStillCheckingKeepsItWatching() throws Exception {
		final CountDownLatch checking = new CountDownLatch(1);
		final CountDownLatch answer = new CountDownLatch(1);
		useFactory(new PeerClientFactory() {
			public ClusterNodePeerClient getClusterNodePeerClient() {
				return new ClusterNodePeerClientImpl() {
					// Signals that the monitor thread has entered the query, then blocks until the
					// test releases it, holding the thread inside a check.
					public Records doGetAllByServerType(ServerType type, int offset, int limit) {
						checking.countDown();
						try {
							answer.await();
						} catch (InterruptedException e) {
						}
						return new Records();
					}
				};
			}
		});
		ClusterMonitor monitor = ClusterMonitor.getInstance();
		monitor.startService();
		assertTrue(checking.await(5, TimeUnit.SECONDS));
		Thread thread = null;
		// The monitor thread is found by its name among all live threads.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Cluster monitor")) {
				thread = t;
			}
		}
		// the check outlasts the grace period of the stop, and the service is started again
		monitor.stopService(10);
		monitor.startService();
		answer.countDown();
		// A thread still told to stop would end once the check returned; being alive after a
		// second shows the restart kept it watching.
		thread.join(1000);
		assertTrue(thread.isAlive());
	}
}
