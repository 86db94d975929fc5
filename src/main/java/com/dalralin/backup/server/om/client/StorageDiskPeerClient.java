/*
 * Declares the storage-disk queries and the usage update that callers reach through
 * PeerClientFactory.getStorageDiskPeerClient, alongside PeerClient's save and delete.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.om.Records;

/**
 * Queries on the storage disks, as run on the control server.
 */
public interface StorageDiskPeerClient extends PeerClient {
	StorageDisk doLoadUsageAndQuota(StorageDisk disk) throws OMException, OMNotFoundException;

	/**
	 * This is the only member here that does not declare OMNotFoundException.
	 */
	int doChangeUsage(StorageDisk disk, long change) throws OMException;

	Records doGetAllOrderByPath(int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByStoragePool(StoragePool pool, int offset, int limit) throws OMException, OMNotFoundException;
}
