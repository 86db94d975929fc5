/*
 * Declares the user-on-volume permission lookups and bulk deletes that callers reach through
 * PeerClientFactory.getUserVolumePermissionsPeerClient, alongside PeerClient's save and delete.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.uuid.UUID;

/**
 * Queries on the rights of users on volumes, as run on the control server.
 */
public interface UserVolumePermissionsPeerClient extends PeerClient {
	/**
	 * Looks up by User and Volume objects, while doGetByPK takes their UUIDs.
	 */
	UserVolumePermissions doGetByUserVolume(User user, Volume volume) throws OMException, OMNotFoundException;

	UserVolumePermissions doGetByPK(UUID userID, UUID volumeID) throws OMException, OMNotFoundException;

	int doDeleteAllByUser(UUID userID) throws OMException;

	int doDeleteAllByVolume(UUID volumeID) throws OMException;
}
