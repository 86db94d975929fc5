/*
 * A task that tests the agent of the run's host. executeTask connects, sends ECHO with a random
 * UUID token, waits for ECHO_REPLY and compares the returned string with the token. It logs the
 * round trip in milliseconds and the negotiated protocol version. Crypto and server failures are
 * reported through taskError, the socket is always disconnected, and the run is finished OK only
 * if it is not in the error state. The task takes no task lock.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.NetProtocol;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.io.Serializable;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Checks the connection to a host's agent: sends a random token in an ECHO message and expects the
 * agent to send the same token back.
 */
public class EchoTestTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(EchoTestTask.class.getName());
	public static final String NAME = "Echo Test";
	public static final String DESCRIPTION = "Test the connection to the agent";
	public static final int[] REQUIRED_PERMISSIONS = { 0 };
	static final long ECHO = NetProtocol.CODE_33;
	static final long ECHO_REPLY = NetProtocol.CODE_34;

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		AgentSocket socket = null;
		try {
			// Timing starts before the connection is opened, so the logged time includes
			// connecting and the handshake.
			long start = System.currentTimeMillis();
			socket = new AgentSocket(this, run.getHost());
			AgentProtocol protocol = new AgentProtocol(socket);
			String token = UUID.randomUUID().toString();
			// The protocol buffer is reset before writing, so the message holds only the code and
			// the token.
			protocol.reset();
			protocol.writeInt(ECHO);
			protocol.writeString(token);
			protocol.send();
			protocol.receive();
			protocol.expectLong(ECHO_REPLY);
			// A reply with a different string fails the test even when its code was correct.
			if (!token.equals(protocol.readString())) {
				throw new ServerException("The agent on " + run.getHost().getHostName() + " answered with other data");
			}
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "The agent on " + run.getHost().getHostName()
					+ " answered in " + (System.currentTimeMillis() - start) + " ms (protocol version 0x"
					+ Long.toHexString(socket.getProtocolVersion()) + ")"));
		} catch (CryptoException e) {
			// CryptoException is wrapped so that both failure kinds reach taskError as a
			// ServerException with the original cause kept.
			taskError(new ServerException(e.getMessage(), e));
		} catch (ServerException e) {
			taskError(e);
		} finally {
			// The socket may still be null if the constructor failed; otherwise it is disconnected
			// whether the test passed or not.
			if (socket != null) {
				socket.disconnect();
			}
		}
		// The run is finished OK only if nothing above put it into STATE_ERROR, so a reported
		// failure is not overwritten.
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
		return EchoTestTask.class.getName();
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
