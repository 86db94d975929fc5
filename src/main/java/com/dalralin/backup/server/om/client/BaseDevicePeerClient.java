package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
 * Queries on the devices of a host, disk or partition, as run on the control server.
 */
public interface BaseDevicePeerClient extends PeerClient {
	/**
	 * A device is found by its path together with the host it is on.
	 */
	BaseDevice doGetBaseDeviceByPK(String devicePath, Host host) throws OMException, OMNotFoundException;
}
