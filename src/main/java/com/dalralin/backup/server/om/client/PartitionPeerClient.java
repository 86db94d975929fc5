/*
 * Declares the partition queries a node can run against the control server's database, on top of
 * the save and delete of PeerClient. Callers get an implementation from
 * PeerClientFactory.getPartitionPeerClient. On cluster nodes the factory's proxy invokes these
 * very Method objects on the XML-RPC client, so every method here must also exist on that client.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;

/**
 * Queries on the partitions, as run on the control server.
 */
public interface PartitionPeerClient extends PeerClient {
	Partition doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllHostEnabled(Host host, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllHostEnabledType(Host host, int fsType, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllDisk(Disk disk, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByCPUser(CPUser user, Host host, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * This is the only query in this interface that does not declare OMNotFoundException.
	 */
	Records doGetPathsByHostEnabled(Host host, int offset, int limit) throws OMException;
}
