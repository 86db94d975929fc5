/*
 * Implements the incremental operations by forwarding each call to the same-named static method of
 * IncrementalPeer, with the arguments in the same order. No argument is checked here, and
 * exceptions such as OMNotFoundException reach the caller unchanged, so the behaviour on null or
 * missing rows is the peer's.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.IncrementalPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

/**
 * The local IncrementalPeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class IncrementalPeerClientImpl extends PeerClientImpl implements IncrementalPeerClient {
	@Override
	public Incremental doGetByPK(long incrementalID, Set set, BaseDevice device) throws OMException, OMNotFoundException {
		// The ID, set and device are passed on together as the key.
		return IncrementalPeer.doGetByPK(incrementalID, set, device);
	}

	@Override
	public Records doGetAllSet(Set set, int offset, int limit) throws OMException, OMNotFoundException {
		// Paging follows the offset and limit given.
		return IncrementalPeer.doGetAllSet(set, offset, limit);
	}

	@Override
	public Records doGetAllSetBaseDevice(Set set, BaseDevice device, int offset, int limit) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllSetBaseDevice(set, device, offset, limit);
	}

	@Override
	public long doCountAllSetBaseDevice(Set set, BaseDevice device) throws OMException {
		// The long count is returned as the peer gives it.
		return IncrementalPeer.doCountAllSetBaseDevice(set, device);
	}

	@Override
	public long doCountAllSetBaseDeviceByIncremental(Set set, BaseDevice device, long incrementalID) throws OMException {
		// The incremental ID narrows the count within the set and device.
		return IncrementalPeer.doCountAllSetBaseDeviceByIncremental(set, device, incrementalID);
	}

	@Override
	public Incremental doGetLastSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException {
		// The latest incremental for the set and device comes from the peer; with none, the peer's
		// OMNotFoundException propagates.
		return IncrementalPeer.doGetLastSetBaseDevice(set, device);
	}

	@Override
	public Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException {
		// This is the finished variant of the call above, keyed by device.
		return IncrementalPeer.doGetLastFinishedSetBaseDevice(set, device);
	}

	@Override
	public Incremental doGetLastFinishedSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException {
		// This is the same lookup as the one above, but keyed by partition.
		return IncrementalPeer.doGetLastFinishedSetPartition(set, partition);
	}

	@Override
	public Incremental doGetBySetBaseDeviceIncrementalID(Set set, Partition partition, long incrementalID) throws OMException, OMNotFoundException {
		// The partition and incremental ID are passed through.
		return IncrementalPeer.doGetBySetBaseDeviceIncrementalID(set, partition, incrementalID);
	}

	@Override
	public Records doGetGroupSetByID(Set set, long incrementalGroupID, int limit) throws OMException, OMNotFoundException {
		// The group ID and limit go to the peer; there is no offset.
		return IncrementalPeer.doGetGroupSetByID(set, incrementalGroupID, limit);
	}

	@Override
	public IncrementalGroup startNewIncrementalGroup(Set set) throws OMException {
		// The group the peer creates is returned as is.
		return IncrementalPeer.startNewIncrementalGroup(set);
	}
}
