/*
 * Implements the MySQL instance operations by forwarding each call to the same-named static method
 * of MYSQLInstancePeer, with the arguments unchanged. Exceptions from the peer reach the caller as
 * thrown.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.MYSQLInstancePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The local MYSQLInstancePeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class MYSQLInstancePeerClientImpl extends PeerClientImpl implements MYSQLInstancePeerClient {
	@Override
	public MYSQLInstance doGetByPK(UUID instanceID) throws OMException, OMNotFoundException {
		// A missing instance surfaces as the peer's OMNotFoundException.
		return MYSQLInstancePeer.doGetByPK(instanceID);
	}

	@Override
	public Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		// All instances of the host, paged by offset and limit.
		return MYSQLInstancePeer.doGetAllHost(host, offset, limit);
	}

	@Override
	public Records doGetAllHostPartitionPath(Host host, Partition partition, int offset, int limit) throws OMException, OMNotFoundException {
		// The host and the partition together select the instances, and paging is left to the
		// peer.
		return MYSQLInstancePeer.doGetAllHostPartitionPath(host, partition, offset, limit);
	}
}
