/*
 * Declares the scheduled-task lookups (by key, by flags, and by host together with a task type
 * string) that callers reach through PeerClientFactory.getScheduledTaskPeerClient. It adds these
 * to PeerClient's save and delete, and its list queries take offset and limit.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Queries on the scheduled tasks, as run on the control server.
 */
public interface ScheduledTaskPeerClient extends PeerClient {
	ScheduledTask doGetByPK(UUID scheduledTaskID) throws OMException, OMNotFoundException;

	Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllHostTaskType(Host host, String taskType, int offset, int limit) throws OMException, OMNotFoundException;
}
