/*
 * Declares the user lookups and the flag update that callers reach through
 * PeerClientFactory.getUserPeerClient, alongside PeerClient's save and delete.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Queries on the users, as run on the control server.
 */
public interface UserPeerClient extends PeerClient {
	User doGetByPK(UUID userID) throws OMException, OMNotFoundException;

	User doGetByUsername(String username) throws OMException, OMNotFoundException;

	Records doGetAllOrderByUserName(int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllUsersByAdmin(UUID adminID, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * Takes a single flag and an on switch, whereas doGetByFlags takes a flags value to query by.
	 */
	int doSetUserFlags(UUID userID, int flag, boolean on) throws OMException, OMNotFoundException;
}
