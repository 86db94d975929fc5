/*
 * Declares the lookups and counts on the MySQL incrementals. doGetByPK and
 * doGetAllByInstanceHostSet take raw IDs: the set ID as a long, and the host and instance UUIDs
 * split into most and least significant halves.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

/**
 * Queries on the MySQL parts of the incrementals, as run on the control server.
 */
public interface MYSQLIncrementalPeerClient extends PeerClient {
	/**
	 * The key combines the incremental, the set, the host, the device path and the instance.
	 */
	MYSQLIncremental doGetByPK(long incrementalID, long setID, long hostIDMost, long hostIDLeast, String devicePath, long instanceIDMost, long instanceIDLeast) throws OMException, OMNotFoundException;

	Records doGetAllByInstanceHostSet(long instanceIDMost, long instanceIDLeast, long hostIDMost, long hostIDLeast, long setID, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * This takes objects rather than ID halves, and also receives offset and limit.
	 */
	long doGetCountByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int offset, int limit) throws OMException;
}
