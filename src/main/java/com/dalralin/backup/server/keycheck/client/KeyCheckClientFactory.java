package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.web.rpc.ServerRpcClients;
import com.dalralin.util.key.KeyException;

/**
 * Hands out the licence checks. A standalone or control server holds the licence and checks it
 * itself; other cluster nodes ask the control server's KeyCheckClient handler over XML-RPC.
 */
public class KeyCheckClientFactory {
	/**
	 * One shared instance; it keeps no state and asks LicenseChecker on each call.
	 */
	private static final KeyCheckClient LOCAL = new KeyCheckClientImpl();

	public static KeyCheckClient getKeyCheckClient() throws KeyException {
		// The server's role is checked on every call, so a change of role takes effect on the next
		// request.
		if (BUServer.isLocalServer() || BUServer.isControlServer()) {
			return LOCAL;
		}
		// other cluster nodes: the XML-RPC client of the control server's handler
		return (KeyCheckClient) ServerRpcClients.createKeyService().getClient(KeyCheckClient.class);
	}
}
