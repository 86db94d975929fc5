package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;

/**
 * Queries on the disks of the hosts, as run on the control server.
 */
public interface DiskPeerClient extends PeerClient {
	Disk doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException;

	/**
	 * A page of the disks of one host.
	 */
	Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * Unlike the other lookups, this method declares no OMNotFoundException.
	 */
	Records doGetPathsByHostEnabled(Host host, int offset, int limit) throws OMException;
}
