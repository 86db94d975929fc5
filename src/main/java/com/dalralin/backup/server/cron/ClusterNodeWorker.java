package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.util.ServerException;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A call from the control server to the crontab of one worker node, in a thread of its own so that
 * no node holds up the others. It removes itself from the list of live calls when it ends.
 */
public class ClusterNodeWorker extends Thread {
	private static Logger logger = Logger.getLogger(ClusterNodeWorker.class.getName());

	private final ClusterNode node;
	private final Vector liveCalls;
	private final boolean shutdown;

	/**
	 * The list is not touched here. Adding the thread to liveCalls before it starts is up to the
	 * caller.
	 */
	private ClusterNodeWorker(ClusterNode node, Vector liveCalls, boolean shutdown) {
		this.node = node;
		this.liveCalls = liveCalls;
		this.shutdown = shutdown;
		// The name is also the prefix of every error this call logs.
		setName((shutdown ? "Stop crontab on " : "Start crontab on ") + node.getHostName());
		// A daemon, so a call still waiting on a slow node does not keep the JVM from exiting.
		setDaemon(true);
	}

	/** A call that starts the worker's crontab. */
	public static Thread createWorker(ClusterNode node, Vector liveCalls) {
		return new ClusterNodeWorker(node, liveCalls, false);
	}

	/** A call that shuts the worker's crontab down; the caller waits until the list is empty. */
	public static Thread createTrackedWorker(ClusterNode node, Vector liveCalls) {
		return new ClusterNodeWorker(node, liveCalls, true);
	}

	@Override
	public void run() {
		try {
			WorkerServerClient client = this.node.getWorkerServerClient();
			if (this.shutdown) {
				client.shutdownCrontab();
			} else {
				client.startCrontab();
			}
		} catch (ServerException e) {
			logger.error(getName() + ": " + e.getMessage(), e);
		} catch (RuntimeException e) {
			logger.error(getName() + ": " + e, e);
		} finally {
			// This is in finally so that the thread leaves the list however the call ended. A
			// caller waiting for the list to empty would otherwise never see it empty.
			this.liveCalls.remove(this);
		}
	}
}
