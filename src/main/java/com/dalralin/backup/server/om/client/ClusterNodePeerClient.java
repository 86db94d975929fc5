/*
 * Declares the cluster node lookups, one by server ID and one page of nodes of a given server
 * type.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Queries on the cluster nodes, as run on the control server.
 */
public interface ClusterNodePeerClient extends PeerClient {
	ClusterNode doGetByPK(UUID serverID) throws OMException, OMNotFoundException;

	/**
	 * Paging follows the offset and limit given.
	 */
	Records doGetAllByServerType(ServerType serverType, int offset, int limit) throws OMException, OMNotFoundException;
}
