/*
 * Implements the disk queries by passing each call to DiskPeer with its arguments unchanged.
 * Nothing is cached or converted, and exceptions propagate as thrown.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.DiskPeer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;

/**
 * The local DiskPeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class DiskPeerClientImpl extends PeerClientImpl implements DiskPeerClient {
	@Override
	public Disk doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException {
		// The device path and host together identify the disk.
		return DiskPeer.doGetByPK(devicePath, host);
	}

	@Override
	public Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		return DiskPeer.doGetAllHost(host, offset, limit);
	}

	@Override
	public Records doGetPathsByHostEnabled(Host host, int offset, int limit) throws OMException {
		// The peer method has a different name, doGetAllPathsByHostEnabled; the interface name is
		// kept here, so renaming either side needs both changed.
		return DiskPeer.doGetAllPathsByHostEnabled(host, offset, limit);
	}
}
