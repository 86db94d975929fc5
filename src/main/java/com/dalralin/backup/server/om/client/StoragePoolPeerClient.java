package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.uuid.UUID;

/**
 * Queries on the storage pools, as run on the control server.
 */
public interface StoragePoolPeerClient extends PeerClient {
	/**
	 * Declares OMNotFoundException beside OMException, so callers can handle not-found apart.
	 */
	StoragePool doGetByPK(UUID storagePoolID) throws OMException, OMNotFoundException;
}
