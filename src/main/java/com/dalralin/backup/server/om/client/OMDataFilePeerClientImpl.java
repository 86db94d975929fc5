/*
 * Serves data-file queries on a server that owns the database. It hands each call straight to the
 * matching static method of OMDataFilePeer, with the arguments unchanged, and inherits save and
 * delete from PeerClientImpl. PeerClientFactory builds one instance of it.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMDataFilePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The local OMDataFilePeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class OMDataFilePeerClientImpl extends PeerClientImpl implements OMDataFilePeerClient {
	@Override
	public Records doGetByDisk(StorageDisk disk, int offset, int limit) throws OMException, OMNotFoundException {
		return OMDataFilePeer.doGetByDisk(disk, offset, limit);
	}

	@Override
	public Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, int offset, int limit) throws OMException, OMNotFoundException {
		return OMDataFilePeer.doGetBySetHostDevice(setID, hostID, devicePath, offset, limit);
	}

	/**
	 * Unlike the wrappers that return a fixed 0, this one passes the peer's own int result back as
	 * is.
	 */
	@Override
	public int doDeleteAllSetDevice(Set set, Partition partition) throws OMException {
		return OMDataFilePeer.doDeleteAllSetDevice(set, partition);
	}
}
