/*
 * Runs scheduled-task lookups on this server by forwarding each one to the matching static method
 * of ScheduledTaskPeer, with the same arguments and the same result. It adds no checks or caching,
 * and save and delete come unchanged from PeerClientImpl.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.ScheduledTaskPeer;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The local ScheduledTaskPeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class ScheduledTaskPeerClientImpl extends PeerClientImpl implements ScheduledTaskPeerClient {
	@Override
	public ScheduledTask doGetByPK(UUID scheduledTaskID) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetByPK(scheduledTaskID);
	}

	@Override
	public Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException {
		// flags is passed through as a raw int; how it is matched against stored tasks is left to
		// ScheduledTaskPeer.
		return ScheduledTaskPeer.doGetByFlags(flags, offset, limit);
	}

	@Override
	public Records doGetAllHostTaskType(Host host, String taskType, int offset, int limit) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetAllHostTaskType(host, taskType, offset, limit);
	}
}
