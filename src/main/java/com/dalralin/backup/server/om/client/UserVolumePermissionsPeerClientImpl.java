/*
 * Runs user-on-volume permission lookups and bulk deletes on this server by handing each call to
 * the matching static method of UserVolumePermissionsPeer. Arguments and results pass through
 * unchanged, and so do any exceptions.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.UserVolumePermissionsPeer;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.uuid.UUID;

/**
 * The local UserVolumePermissionsPeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class UserVolumePermissionsPeerClientImpl extends PeerClientImpl implements UserVolumePermissionsPeerClient {
	@Override
	public UserVolumePermissions doGetByUserVolume(User user, Volume volume) throws OMException, OMNotFoundException {
		// The User and Volume objects are passed whole; nothing here pulls their ids out first.
		return UserVolumePermissionsPeer.doGetByUserVolume(user, volume);
	}

	@Override
	public UserVolumePermissions doGetByPK(UUID userID, UUID volumeID) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByPK(userID, volumeID);
	}

	@Override
	public int doDeleteAllByUser(UUID userID) throws OMException {
		// Both delete methods return the peer's int directly rather than a fixed 0.
		return UserVolumePermissionsPeer.doDeleteAllByUser(userID);
	}

	@Override
	public int doDeleteAllByVolume(UUID volumeID) throws OMException {
		return UserVolumePermissionsPeer.doDeleteAllByVolume(volumeID);
	}
}
