/*
 * Declares the set queries and updates that callers reach through
 * PeerClientFactory.getSetPeerClient, on top of PeerClient's save and delete. Set here is the
 * object-model type imported from the om package, not java.util.Set. On cluster nodes each call
 * goes through the factory's proxy.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Queries on the sets (disk safes), as run on the control server.
 */
public interface SetPeerClient extends PeerClient {
	/**
	 * change is a long, so it can carry sizes beyond the int range.
	 */
	int doChangeUsage(Set set, long change) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllHostIncludeDeleted(Host host, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByDisk(StorageDisk disk, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByNotFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException;

	Set doGetByPK(long setID, Host host) throws OMException, OMNotFoundException;

	Set doGetByPKIncludeDeleted(long setID, Host host) throws OMException, OMNotFoundException;

	Set doLoadUsageAndQuota(Set set) throws OMException, OMNotFoundException;

	/**
	 * Names the set by its id and the host's UUID rather than by Set and Host objects, unlike
	 * doGetByPK.
	 */
	int doSetSetIsDeleted(long setID, UUID hostID, boolean deleted) throws OMException, OMNotFoundException;
}
