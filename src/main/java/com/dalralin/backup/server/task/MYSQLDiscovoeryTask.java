/*
 * Sends the instance's MySQL login, connection settings and any user-set directories to the host's
 * agent in one request, then reads four strings back and copies the discovered directories and
 * partition onto the instance object. The agent connection is opened for each run and closed in
 * the finally block whether the exchange succeeds or fails. Failures from the exchange or from
 * encryption end as a task error rather than an exception, so the run still returns with its state
 * set.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.NetProtocol;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Asks a host's agent where a MySQL instance keeps its data: the data, InnoDB data and InnoDB log
 * directories (those the user set are sent and kept) and the partition that holds the data. The
 * answers are set on the instance; the caller saves it.
 */
public class MYSQLDiscovoeryTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(MYSQLDiscovoeryTask.class.getName());
	public static final String NAME = "MySQL Discovery";
	public static final String DESCRIPTION = "Find the data directories of a MySQL instance";
	public static final int[] REQUIRED_PERMISSIONS = { 4 };
	/**
	 * Request and reply codes of the discovery exchange: executeTask writes the first and expects
	 * the second back.
	 */
	static final long DISCOVER = NetProtocol.CODE_94;
	static final long DISCOVER_REPLY = NetProtocol.CODE_95;

	private final MYSQLInstance instance;

	public MYSQLDiscovoeryTask(MYSQLInstance instance) {
		this.instance = instance;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		// Stays null if the AgentSocket constructor throws, which is why the finally block checks
		// it before disconnecting.
		AgentSocket socket = null;
		try {
			Host host = run.getHost();
			socket = new AgentSocket(this, host);
			AgentProtocol protocol = new AgentProtocol(socket);
			// The writes from here to send() form the request in this order, and the four reads
			// below take the reply in its order, so adding or moving a field shifts every field
			// after it.
			protocol.reset();
			protocol.writeInt(DISCOVER);
			protocol.writeString(instance.getMysqlUser());
			protocol.writeString(instance.getMysqlPass());
			protocol.writeInt(instance.getSocketType());
			// The port goes as text: for example, 3306 is sent as the string "3306".
			protocol.writeString(Integer.toString(instance.getMysqlPort()));
			protocol.writeString(instance.getMysqlSocket());
			// A directory the user did not set goes as an empty string, and a user-set one goes
			// with its value; the next two lines follow the same rule.
			protocol.writeString(instance.isUserOverrideMySQLDataDir() ? instance.getMysqlDataDir() : "");
			protocol.writeString(instance.isUserOverrideInnoDBDataDir() ? instance.getInnoDataDir() : "");
			protocol.writeString(instance.isUserOverrideInnoDBLogDir() ? instance.getInnoLogDir() : "");
			protocol.send();
			protocol.receive();
			protocol.expectLongOr(DISCOVER_REPLY, NetProtocol.CODE_3, "The agent on " + host.getHostName()
					+ " cannot reach the MySQL instance " + instance.getDescription());
			// All four answers are read even for user-set directories, which keeps the reads in
			// step with the reply; the checks below then keep the user's values.
			String dataDir = protocol.readString();
			String innoDataDir = protocol.readString();
			String innoLogDir = protocol.readString();
			String devicePath = protocol.readString();
			if (!instance.isUserOverrideMySQLDataDir()) {
				instance.setMysqlDataDir(dataDir);
			}
			if (!instance.isUserOverrideInnoDBDataDir()) {
				instance.setInnoDataDir(innoDataDir);
			}
			if (!instance.isUserOverrideInnoDBLogDir()) {
				instance.setInnoLogDir(innoLogDir);
			}
			// The device path reported by the agent is looked up as a partition of this host.
			instance.setPartition(PeerClientFactory.getPeerClientFactory().getPartitionPeerClient()
					.doGetByPK(devicePath, host));
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "The MySQL instance " + instance.getDescription()
					+ " keeps its data in " + dataDir + " on " + devicePath));
		} catch (CryptoException e) {
			taskError(new ServerException(e.getMessage(), e));
		} catch (ServerException e) {
			taskError(e);
		} finally {
			if (socket != null) {
				socket.disconnect();
			}
		}
		// The run is marked finished OK only when nothing above put it in the error state.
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
		return MYSQLDiscovoeryTask.class.getName();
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
