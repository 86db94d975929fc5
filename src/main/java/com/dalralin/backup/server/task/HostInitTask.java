/*
 * A task that binds a host to its agent's key. executeTask opens an AgentSocket to the run's host.
 * If the host is not yet initialised, it stores the agent's public key, converted to an RSA key
 * spec; otherwise it only logs. Crypto and server failures go to taskError, the socket is
 * disconnected in every case, and the run finishes OK unless it ended in the error state.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Initialises a host: connects to its agent and records the agent's public key, which every later
 * connection must present. A host already initialised is only checked (the handshake checks the key).
 */
public class HostInitTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(HostInitTask.class.getName());
	public static final String NAME = "Host Initialization";
	public static final String DESCRIPTION = "Record the key of the host's agent";
	public static final int[] REQUIRED_PERMISSIONS = { 4 };

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		AgentSocket socket = null;
		try {
			Host host = run.getHost();
			// Opening the socket performs the handshake, so connection and key errors surface
			// here, before either branch runs.
			socket = new AgentSocket(this, host);
			if (host.isHostInitDone()) {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), "The host " + host.getHostName()
						+ " is already initialised; its agent holds the recorded key"));
			} else {
				// The peer's key from the handshake is stored as the host's public key, and the
				// host becomes initialised through updatePublicKey.
				host.updatePublicKey(CryptoKeys.getRSAPublicKeySpec(socket.getPeerPublicKey()));
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Recorded the key of the agent on "
						+ host.getHostName()));
			}
		} catch (CryptoException e) {
			// CryptoException is wrapped so that both failure kinds reach taskError as a
			// ServerException with the original cause kept.
			taskError(new ServerException(e.getMessage(), e));
		} catch (ServerException e) {
			taskError(e);
		} finally {
			if (socket != null) {
				socket.disconnect();
			}
		}
		// The run is finished OK only if no failure above set STATE_ERROR.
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
		return HostInitTask.class.getName();
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	public boolean needsTaskLock() {
		// Takes the task lock, so it does not run alongside other locking tasks.
		return true;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
