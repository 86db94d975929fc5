/*
 * Runs storage-disk queries and usage changes on this server by calling the matching static
 * methods of StorageDiskPeer with unchanged arguments. Queries return the peer's result, and
 * failures propagate as the peer throws them.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StorageDiskPeer;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.om.Records;

/**
 * The local StorageDiskPeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class StorageDiskPeerClientImpl extends PeerClientImpl implements StorageDiskPeerClient {
	@Override
	public StorageDisk doLoadUsageAndQuota(StorageDisk disk) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doLoadUsageAndQuota(disk);
	}

	@Override
	public int doChangeUsage(StorageDisk disk, long change) throws OMException {
		StorageDiskPeer.doChangeUsage(disk, change);
		// The int carries no data: whenever the method returns normally it returns 0, and a
		// failure arrives only as OMException.
		return 0;
	}

	@Override
	public Records doGetAllOrderByPath(int offset, int limit) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetAllOrderByPath(offset, limit);
	}

	@Override
	public Records doGetByStoragePool(StoragePool pool, int offset, int limit) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetByStoragePool(pool, offset, limit);
	}
}
