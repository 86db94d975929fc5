package com.dalralin.backup.server.cluster.monitor;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cron.CronManager;
import com.dalralin.backup.server.cron.ServerService;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Watches the worker and web nodes of the cluster from the control server: every minute it calls
 * each node and records whether it answers. When a worker that was up stops answering, its
 * unfinished runs are handed to CronManager.recoverNodeRuns as lost, so that none stays running
 * for ever.
 */
public class ClusterMonitor implements ServerService, Runnable {
	private static final long CHECK_INTERVAL_MS = 60000;
	private static final ServerType[] WATCHED_TYPES = { ServerType.WORKER_SERVER, ServerType.WEB_SERVER };

	private static Logger logger = Logger.getLogger(ClusterMonitor.class.getName());

	private static ClusterMonitor instance;

	private final Map<ServerType, List<ClusterNode>> nodes = new HashMap<ServerType, List<ClusterNode>>();
	private final Map<UUID, ClusterNodeStatus> statuses = new HashMap<UUID, ClusterNodeStatus>();
	private Thread thread;
	private volatile boolean running;

	private ClusterMonitor() {
	}

	public static synchronized ClusterMonitor getInstance() {
		if (instance == null) {
			instance = new ClusterMonitor();
		}
		return instance;
	}

	public synchronized void startService() {
		if (this.thread != null && this.thread.isAlive()) {
			// a thread that a stop has not ended yet goes on watching
			this.running = true;
			return;
		}
		this.running = true;
		this.thread = new Thread(this, "Cluster monitor");
		this.thread.setDaemon(true);
		this.thread.start();
	}

	public void stopService(int waitMSGracePeriod) {
		Thread monitor;
		synchronized (this) {
			this.running = false;
			notifyAll();
			monitor = this.thread;
		}
		if (monitor != null) {
			try {
				monitor.join(waitMSGracePeriod);
			} catch (InterruptedException e) {
				logger.warn("Interrupted while the cluster monitor stops");
			}
		}
	}

	public void run() {
		while (this.running) {
			checkNodes();
			synchronized (this) {
				try {
					if (this.running) {
						wait(CHECK_INTERVAL_MS);
					}
				} catch (InterruptedException e) {
					// check again
				}
			}
		}
	}

	/** The nodes of that type as last loaded (empty for a type that is not watched). */
	public synchronized Collection<ClusterNode> getNodes(ServerType type) {
		List<ClusterNode> list = this.nodes.get(type);
		return list == null ? new ArrayList<ClusterNode>() : new ArrayList<ClusterNode>(list);
	}

	/** The status of the node, "not checked yet" if the monitor has not called it. */
	public synchronized ClusterNodeStatus getNodeStatus(ClusterNode node) {
		ClusterNodeStatus status = this.statuses.get(node.getServerID());
		return status != null ? status : new ClusterNodeStatus(node);
	}

	private void checkNodes() {
		for (ServerType type : WATCHED_TYPES) {
			List<ClusterNode> list = loadNodes(type);
			synchronized (this) {
				this.nodes.put(type, list);
			}
			for (ClusterNode node : list) {
				if (!this.running) {
					return;
				}
				checkNode(node);
			}
		}
	}

	private List<ClusterNode> loadNodes(ServerType type) {
		List<ClusterNode> list = new ArrayList<ClusterNode>();
		try {
			Records records = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient()
					.doGetAllByServerType(type, 0, Integer.MAX_VALUE);
			for (Object node : records) {
				list.add((ClusterNode) node);
			}
		} catch (OMNotFoundException e) {
			// no node of that type
		} catch (OMException e) {
			logger.error("Cannot load the " + type + " nodes", e);
		}
		return list;
	}

	private void checkNode(ClusterNode node) {
		String reason = null;
		if (node.isDisconnected()) {
			reason = "disconnected";
		} else {
			try {
				String probe = Long.toString(System.nanoTime());
				if (!probe.equals(node.getClusterNodeClient().echoTest(probe))) {
					reason = "wrong answer";
				}
			} catch (ServerException e) {
				reason = e.getMessage();
			} catch (RuntimeException e) {
				reason = e.toString();
			}
		}
		boolean up = reason == null;
		ClusterNodeStatus status;
		boolean wasUp;
		synchronized (this) {
			status = this.statuses.get(node.getServerID());
			if (status == null) {
				status = new ClusterNodeStatus(node);
				this.statuses.put(node.getServerID(), status);
			}
			wasUp = status.isUp();
			status.update(up, reason);
		}
		if (wasUp != up) {
			logger.info(node.getFullName() + " is " + status.getStatusAsString());
			if (wasUp && node.isWorkerServer()) {
				recoverRuns(node);
			}
		}
	}

	private void recoverRuns(ClusterNode node) {
		try {
			int count = CronManager.getInstance().recoverNodeRuns(node, true);
			if (count > 0) {
				logger.warn(count + " lost task runs of " + node.getFullName() + " were run again");
			}
		} catch (OMException e) {
			logger.error("Cannot recover the task runs of " + node.getFullName(), e);
		}
	}
}
