/*
 * Runs user-on-host permission lookups and bulk deletes on this server by forwarding each call to
 * UserHostPermissionsPeer with unchanged UUID arguments.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.backup.server.om.UserHostPermissionsPeer;
import com.dalralin.util.uuid.UUID;

/**
 * The local UserHostPermissionsPeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class UserHostPermissionsPeerClientImpl extends PeerClientImpl implements UserHostPermissionsPeerClient {
	@Override
	public UserHostPermissions doGetByPK(UUID userID, UUID hostID) throws OMException, OMNotFoundException {
		return UserHostPermissionsPeer.doGetByPK(userID, hostID);
	}

	@Override
	public int doDeleteAllByHost(UUID hostID) throws OMException {
		// Both delete methods pass the peer's int through rather than a fixed 0.
		return UserHostPermissionsPeer.doDeleteAllByHost(hostID);
	}

	@Override
	public int doDeleteAllByUser(UUID userID) throws OMException {
		return UserHostPermissionsPeer.doDeleteAllByUser(userID);
	}
}
