/*
 * Runs administrator-on-user permission lookups and bulk deletes on this server by forwarding each
 * call to UserUserPermissionsPeer with unchanged arguments.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.backup.server.om.UserUserPermissionsPeer;
import com.dalralin.util.uuid.UUID;

/**
 * The local UserUserPermissionsPeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class UserUserPermissionsPeerClientImpl extends PeerClientImpl implements UserUserPermissionsPeerClient {
	@Override
	public UserUserPermissions doGetByPK(UUID userID, UUID adminID) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doGetByPK(userID, adminID);
	}

	@Override
	public int doDeleteAllByAdmin(UUID adminID) throws OMException {
		// Both delete methods return the peer's int as is rather than a fixed 0.
		return UserUserPermissionsPeer.doDeleteAllByAdmin(adminID);
	}

	@Override
	public int doDeleteAllByUserOrAdmin(UUID userID) throws OMException {
		return UserUserPermissionsPeer.doDeleteAllByUserOrAdmin(userID);
	}
}
