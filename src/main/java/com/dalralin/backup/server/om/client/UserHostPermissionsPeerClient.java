package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.util.uuid.UUID;

/**
 * Queries on the rights of users on hosts, as run on the control server.
 */
public interface UserHostPermissionsPeerClient extends PeerClient {
	/**
	 * Keyed by the pair of user and host, user first.
	 */
	UserHostPermissions doGetByPK(UUID userID, UUID hostID) throws OMException, OMNotFoundException;

	/**
	 * Removes the rights of every user on this host.
	 */
	int doDeleteAllByHost(UUID hostID) throws OMException;

	/**
	 * Removes this user's rights on every host.
	 */
	int doDeleteAllByUser(UUID userID) throws OMException;
}
