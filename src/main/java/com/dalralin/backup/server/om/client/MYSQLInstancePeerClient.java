/*
 * Declares the MySQL instance lookups: one by instance UUID, and paged lists for a host or for a
 * host and partition.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Queries on the MySQL instances, as run on the control server.
 */
public interface MYSQLInstancePeerClient extends PeerClient {
	MYSQLInstance doGetByPK(UUID instanceID) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * This narrows the host's list to one partition.
	 */
	Records doGetAllHostPartitionPath(Host host, Partition partition, int offset, int limit) throws OMException, OMNotFoundException;
}
