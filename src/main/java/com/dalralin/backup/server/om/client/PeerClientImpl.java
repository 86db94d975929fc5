package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.Peer;

/**
 * The local {@link PeerClient}: saves and deletes through the object's peer, each on its own
 * connection and transaction.
 */
public class PeerClientImpl implements PeerClient {
	public PeerClientImpl() {
	}

	@Override
	public BaseObject doSave(BaseObject object) throws OMException {
		return Peer.doSave(object);
	}

	@Override
	public int doDelete(BaseObject object) throws OMException {
		// The result is always 0, whatever the peer did; a failure shows only as OMException.
		Peer.doDelete(object);
		return 0;
	}
}
