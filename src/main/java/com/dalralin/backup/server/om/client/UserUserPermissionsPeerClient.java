package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.util.uuid.UUID;

/**
 * Queries on the rights of administrators on users, as run on the control server.
 */
public interface UserUserPermissionsPeerClient extends PeerClient {
	/**
	 * Keyed by the managed user first and the administrator second.
	 */
	UserUserPermissions doGetByPK(UUID userID, UUID adminID) throws OMException, OMNotFoundException;

	int doDeleteAllByAdmin(UUID adminID) throws OMException;

	/**
	 * Takes one id, matched as the user or the administrator.
	 */
	int doDeleteAllByUserOrAdmin(UUID userID) throws OMException;
}
