/*
 * Collects one or two encoded public keys, this server's own first, then sends the count and the
 * keys to the host's agent and checks the agent's acknowledgement code. The worker server comes
 * from the UUID given at construction, or else from the storage pool of the host's volume. The
 * socket is closed in finally, and failures become task errors rather than exceptions.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.NetProtocol;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sends a host's agent the keys of the servers it must allow: this server and the worker server that
 * serves the host (or the worker given).
 */
public class SendServerAllowListTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(SendServerAllowListTask.class.getName());
	public static final String NAME = "Send Server Allow List";
	public static final String DESCRIPTION = "Send the keys of the allowed servers to the agent";
	public static final int[] REQUIRED_PERMISSIONS = { 4 };
	static final long ALLOW_LIST = NetProtocol.CODE_96;
	static final long ALLOW_LIST_REPLY = NetProtocol.CODE_97;

	/**
	 * The worker UUID is kept as its two 64-bit halves, and executeTask rebuilds it with new
	 * UUID(most, least).
	 */
	private long workerServerIDMost;
	private long workerServerIDLeast;
	/**
	 * Stays false after the no-argument constructor, which makes executeTask use the node of the
	 * host's own storage pool.
	 */
	private boolean workerServerGiven;

	public SendServerAllowListTask() {
	}

	public SendServerAllowListTask(UUID workerServerID) {
		this.workerServerIDMost = workerServerID.getMostSignificantBits();
		this.workerServerIDLeast = workerServerID.getLeastSignificantBits();
		this.workerServerGiven = true;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		AgentSocket socket = null;
		try {
			Host host = run.getHost();
			List<String> keys = new ArrayList<String>();
			PublicKey ownKey = CryptoKeys.getKeyPair().getPublic();
			keys.add(CryptoKeys.encodePublicKey(ownKey));
			ClusterNode worker = workerServerGiven ? PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient()
					.doGetByPK(new UUID(workerServerIDMost, workerServerIDLeast))
					: host.getVolume().getStoragePool().getClusterNode();
			// The worker key is added only when it differs from this server's, so a host served by
			// this server itself gets a list of one key instead of the same key twice; a null node
			// adds nothing.
			if (worker != null && !ownKey.equals(worker.getPublicKey())) {
				keys.add(CryptoKeys.encodePublicKey(worker.getPublicKey()));
			}
			socket = new AgentSocket(this, host);
			AgentProtocol protocol = new AgentProtocol(socket);
			protocol.reset();
			protocol.writeInt(ALLOW_LIST);
			// The count goes before the keys, so for two keys the request reads: code, 2, key,
			// key.
			protocol.writeInt(keys.size());
			for (String key : keys) {
				protocol.writeString(key);
			}
			protocol.send();
			protocol.receive();
			// The reply is checked for ALLOW_LIST_REPLY before the success is logged.
			protocol.expectLong(ALLOW_LIST_REPLY);
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Sent " + keys.size() + " server keys to the agent on "
					+ host.getHostName()));
		} catch (CryptoException e) {
			taskError(new ServerException(e.getMessage(), e));
		} catch (ServerException e) {
			taskError(e);
		} finally {
			if (socket != null) {
				socket.disconnect();
			}
		}
		// The run is marked finished OK only if no task error was recorded above.
		if (run.getRunState() != TaskRun.STATE_ERROR) {
			setStateFinishedOK();
		}
		return run;
	}

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public String toString() {
		return NAME;
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return DESCRIPTION;
	}

	public String getClassName() {
		return SendServerAllowListTask.class.getName();
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
