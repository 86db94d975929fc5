/*
 * Answers partition queries from this server's database by calling the matching static method of
 * PartitionPeer and returning its result untouched. No method here catches anything, so
 * OMException and OMNotFoundException reach the caller exactly as the peer threw them. Save and
 * delete are inherited from PeerClientImpl. The factory keeps one instance of this class in its
 * partitionPeerClient field.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.PartitionPeer;
import com.dalralin.util.om.Records;

/**
 * The local PartitionPeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class PartitionPeerClientImpl extends PeerClientImpl implements PartitionPeerClient {
	/**
	 * Both the device path and the host are passed on together; nothing here checks either for
	 * null or blank values.
	 */
	@Override
	public Partition doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetByPK(devicePath, host);
	}

	@Override
	public Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllHost(host, offset, limit);
	}

	@Override
	public Records doGetAllHostEnabled(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllHostEnabled(host, offset, limit);
	}

	@Override
	public Records doGetAllHostEnabledType(Host host, int fsType, int offset, int limit) throws OMException, OMNotFoundException {
		// fsType goes through as a plain int; no value range is checked here, so any meaning it
		// has is settled by the peer.
		return PartitionPeer.doGetAllHostEnabledType(host, fsType, offset, limit);
	}

	@Override
	public Records doGetAllDisk(Disk disk, int offset, int limit) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllDisk(disk, offset, limit);
	}

	@Override
	public Records doGetByCPUser(CPUser user, Host host, int offset, int limit) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetByCPUser(user, host, offset, limit);
	}

	@Override
	public Records doGetPathsByHostEnabled(Host host, int offset, int limit) throws OMException {
		return PartitionPeer.doGetPathsByHostEnabled(host, offset, limit);
	}
}
