package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.OMException;

/**
 * Saves and deletes objects of the object model, through the database of the control server.
 */
public interface PeerClient {
	/** Inserts or updates the object; returns the object as saved. */
	BaseObject doSave(BaseObject object) throws OMException;

	/** Deletes the object; returns 0 (XML-RPC has no void result). */
	int doDelete(BaseObject object) throws OMException;
}
