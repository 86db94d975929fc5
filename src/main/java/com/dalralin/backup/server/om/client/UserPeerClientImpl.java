/*
 * Runs user lookups and flag changes on this server by calling the matching static method of
 * UserPeer with the same arguments. Lookups return the peer's result untouched. doSetUserFlags
 * returns 0 after the peer call, and errors from the peer propagate unchanged.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserPeer;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The local UserPeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class UserPeerClientImpl extends PeerClientImpl implements UserPeerClient {
	@Override
	public User doGetByPK(UUID userID) throws OMException, OMNotFoundException {
		return UserPeer.doGetByPK(userID);
	}

	@Override
	public User doGetByUsername(String username) throws OMException, OMNotFoundException {
		// The username string is forwarded with no trimming or case change.
		return UserPeer.doGetByUsername(username);
	}

	@Override
	public Records doGetAllOrderByUserName(int offset, int limit) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllOrderByUserName(offset, limit);
	}

	@Override
	public Records doGetAllUsersByAdmin(UUID adminID, int offset, int limit) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllUsersByAdmin(adminID, offset, limit);
	}

	@Override
	public Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException {
		return UserPeer.doGetByFlags(flags, offset, limit);
	}

	@Override
	public int doSetUserFlags(UUID userID, int flag, boolean on) throws OMException, OMNotFoundException {
		// Whenever this returns normally the caller gets 0; a failed update shows only as
		// OMException or OMNotFoundException.
		UserPeer.doSetUserFlags(userID, flag, on);
		return 0;
	}
}
