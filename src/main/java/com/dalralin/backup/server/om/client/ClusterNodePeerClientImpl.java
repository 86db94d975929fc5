/*
 * Implements the cluster node queries by passing each call straight to the matching static method
 * of ClusterNodePeer, with the same arguments. Exceptions, including OMNotFoundException, reach
 * the caller unchanged.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.ClusterNodePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The local ClusterNodePeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class ClusterNodePeerClientImpl extends PeerClientImpl implements ClusterNodePeerClient {
	@Override
	public ClusterNode doGetByPK(UUID serverID) throws OMException, OMNotFoundException {
		// A missing node surfaces as the peer's OMNotFoundException.
		return ClusterNodePeer.doGetByPK(serverID);
	}

	@Override
	public Records doGetAllByServerType(ServerType serverType, int offset, int limit) throws OMException, OMNotFoundException {
		// The server type, offset and limit pass through unchecked.
		return ClusterNodePeer.doGetAllByServerType(serverType, offset, limit);
	}
}
