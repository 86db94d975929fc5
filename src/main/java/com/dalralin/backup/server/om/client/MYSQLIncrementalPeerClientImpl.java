/*
 * Implements the MySQL incremental operations by passing each call to the same-named static method
 * of MYSQLIncrementalPeer, keeping both the argument order and the split most and least ID halves.
 * Exceptions from the peer propagate unchanged.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLIncrementalPeer;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

/**
 * The local MYSQLIncrementalPeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class MYSQLIncrementalPeerClientImpl extends PeerClientImpl implements MYSQLIncrementalPeerClient {
	@Override
	public MYSQLIncremental doGetByPK(long incrementalID, long setID, long hostIDMost, long hostIDLeast, String devicePath, long instanceIDMost, long instanceIDLeast) throws OMException, OMNotFoundException {
		// The seven key parts go to the peer in the same order, each UUID still split into its two
		// halves.
		return MYSQLIncrementalPeer.doGetByPK(incrementalID, setID, hostIDMost, hostIDLeast, devicePath, instanceIDMost, instanceIDLeast);
	}

	@Override
	public Records doGetAllByInstanceHostSet(long instanceIDMost, long instanceIDLeast, long hostIDMost, long hostIDLeast, long setID, int offset, int limit) throws OMException, OMNotFoundException {
		// The instance halves come first, then the host halves, then the set ID and the paging.
		return MYSQLIncrementalPeer.doGetAllByInstanceHostSet(instanceIDMost, instanceIDLeast, hostIDMost, hostIDLeast, setID, offset, limit);
	}

	@Override
	public long doGetCountByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int offset, int limit) throws OMException {
		// The offset and limit are passed along with the instance, host and set, and the peer's
		// long count is returned.
		return MYSQLIncrementalPeer.doGetCountByInstanceHostSet(instance, host, set, offset, limit);
	}
}
