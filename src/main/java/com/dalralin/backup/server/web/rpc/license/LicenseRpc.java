package com.dalralin.backup.server.web.rpc.license;

import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;

/**
 *  The client of the licence server, which activates licences.
 */
public class LicenseRpc {

	/**
	 *  The calls the licence server answers.
	 */
	public interface LicenseClient {
		/**
		 *  The licence key for this server (identified by its UUID, MAC address, public key and
		 *  host name, with its key version, server version and product code).
		 */
		byte[] activateV2(UUID uuid, String macAddress, PublicKey publicKey, String hostName, long keyVersion,
				String serverVersion, long productCode) throws KeyException, ServerException, CryptoException;
	}

	private static LicenseRpc instance;

	private final LicenseClient client;

	/**
	 * Package-private so code in this package can supply a client other than LicenseServer.
	 */
	LicenseRpc(LicenseClient client) {
		this.client = client;
	}

	/**
	 * Created on first use. synchronized so concurrent first callers share one instance.
	 */
	public static synchronized LicenseRpc getInstance() {
		if (instance == null) {
			instance = new LicenseRpc(new LicenseServer());
		}
		return instance;
	}

	public LicenseClient getClient() {
		return client;
	}
}
