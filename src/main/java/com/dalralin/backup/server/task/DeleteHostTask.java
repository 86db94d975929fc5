/*
 * A delete task whose executeTask rebuilds the host's UUID from two stored longs and loads the
 * host, deleted hosts included. It passes each of the host's disk safes to DeleteTask.deleteSet,
 * whose only-records flag applies to each of them, then deletes the host record, logs the host
 * name and finishes the run OK.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import org.apache.log4j.Logger;

/**
 * Deletes a host (marked deleted before the task is queued): all its disk safes, then the host. The
 * host is found by its id, deleted hosts included.
 */
public class DeleteHostTask extends DeleteTask {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DeleteHostTask.class.getName());
	public static final String NAME = "Delete Host";
	public static final String DESCRIPTION = "Delete a host and its disk safes";

	/**
	 * The host ID is kept as the two halves of its UUID and rebuilt with new UUID(most, least)
	 * when the task runs.
	 */
	private final long hostIDMost;
	private final long hostIDLeast;

	public DeleteHostTask(Host host) {
		this.hostIDMost = host.getHostID().getMostSignificantBits();
		this.hostIDLeast = host.getHostID().getLeastSignificantBits();
	}

	public long getHostIDMost() {
		return hostIDMost;
	}

	public long getHostIDLeast() {
		return hostIDLeast;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		PeerClientFactory peers = PeerClientFactory.getPeerClientFactory();
		Host host = peers.getHostPeerClient().doGetByPKIncludeDeleted(new UUID(hostIDMost, hostIDLeast));
		try {
			// A limit of Integer.MAX_VALUE fetches every set, deleted ones included.
			// OMNotFoundException means the host has none, and the host is deleted anyway.
			for (Object o : peers.getSetPeerClient().doGetAllHostIncludeDeleted(host, 0, Integer.MAX_VALUE)) {
				deleteSet((Set) o);
			}
		} catch (OMNotFoundException e) {
			// no disk safes
		}
		// Reached only after every deleteSet call has returned, so an exception from any set
		// leaves the host record in place.
		peers.getPeerClient().doDelete(host);
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted the host " + host.getHostName()));
		setStateFinishedOK();
		return run;
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return DESCRIPTION;
	}
}
