package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.StoragePoolPeer;
import com.dalralin.util.uuid.UUID;

/**
 * The local StoragePoolPeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class StoragePoolPeerClientImpl extends PeerClientImpl implements StoragePoolPeerClient {
	/**
	 * Forwards the UUID unchanged to StoragePoolPeer.doGetByPK. doSave and doDelete come from
	 * PeerClientImpl.
	 */
	@Override
	public StoragePool doGetByPK(UUID storagePoolID) throws OMException, OMNotFoundException {
		return StoragePoolPeer.doGetByPK(storagePoolID);
	}
}
