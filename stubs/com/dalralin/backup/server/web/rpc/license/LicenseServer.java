// Stands in for the vendor's licence server (outside this project): it refuses every activation.
package com.dalralin.backup.server.web.rpc.license;

import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;

/**
 *  The licence server stand-in: no activation is granted.
 */
public class LicenseServer implements LicenseRpc.LicenseClient {

	public byte[] activateV2(UUID uuid, String macAddress, PublicKey publicKey, String hostName, long keyVersion,
			String serverVersion, long productCode) throws KeyException {
		throw new KeyException("The licence server refused to activate server " + uuid + " (" + hostName + ")");
	}
}
