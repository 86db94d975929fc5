/*
 * Declares the incremental queries served by the control server: lookups by ID or as the latest
 * for a set and device or partition, paged lists and counts per set and device, and a group
 * lookup. It also declares startNewIncrementalGroup, which returns an IncrementalGroup for a set.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

/**
 * Queries on the incrementals, as run on the control server.
 */
public interface IncrementalPeerClient extends PeerClient {
	/**
	 * An incremental is identified by its ID together with its set and device.
	 */
	Incremental doGetByPK(long incrementalID, Set set, BaseDevice device) throws OMException, OMNotFoundException;

	Records doGetAllSet(Set set, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllSetBaseDevice(Set set, BaseDevice device, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * The counts are long, unlike the paged lists.
	 */
	long doCountAllSetBaseDevice(Set set, BaseDevice device) throws OMException;

	long doCountAllSetBaseDeviceByIncremental(Set set, BaseDevice device, long incrementalID) throws OMException;

	Incremental doGetLastSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException;

	Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException;

	/**
	 * This variant takes a Partition rather than a BaseDevice.
	 */
	Incremental doGetLastFinishedSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException;

	/**
	 * Despite its name, this takes a Partition.
	 */
	Incremental doGetBySetBaseDeviceIncrementalID(Set set, Partition partition, long incrementalID) throws OMException, OMNotFoundException;

	/**
	 * This takes a limit but no offset.
	 */
	Records doGetGroupSetByID(Set set, long incrementalGroupID, int limit) throws OMException, OMNotFoundException;

	IncrementalGroup startNewIncrementalGroup(Set set) throws OMException;
}
