package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.BaseDevicePeer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
 * The local BaseDevicePeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class BaseDevicePeerClientImpl extends PeerClientImpl implements BaseDevicePeerClient {
	@Override
	public BaseDevice doGetBaseDeviceByPK(String devicePath, Host host) throws OMException, OMNotFoundException {
		// Exceptions from the peer pass through unchanged; nothing is caught or wrapped here.
		return BaseDevicePeer.doGetBaseDeviceByPK(devicePath, host);
	}
}
