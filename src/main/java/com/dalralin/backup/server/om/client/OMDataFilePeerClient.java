/*
 * Declares the data file queries, by storage disk or by set, host and device path, and a delete of
 * all data files of a set on a partition.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Queries on the data files of the partition stores, as run on the control server.
 */
public interface OMDataFilePeerClient extends PeerClient {
	Records doGetByDisk(StorageDisk disk, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * The set is given by its long ID and the host by its UUID.
	 */
	Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * Unlike the queries, this returns an int.
	 */
	int doDeleteAllSetDevice(Set set, Partition partition) throws OMException;
}
