package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.web.rpc.ServerRpcClients;
import com.dalralin.util.ServerException;

/**
 * Hands out the services of the control server. A standalone or control server serves them itself;
 * other cluster nodes reach the control server's ControlServerClient handler over XML-RPC.
 */
public class ControlServerClientFactory {
	/** Opaque flags read by the clients; they stay 0. */
	public static int counter = 0;
	/**
	 * counter and loopFlag are not read in this class.
	 */
	public static int loopFlag = 0;

	/**
	 * One shared instance serves every local caller.
	 */
	private static final ControlServerClient LOCAL = new ControlServerClientImpl();

	public static ControlServerClient getControlServerClient() throws ServerException {
		// The same roles that run the database in BUServer serve these calls themselves.
		if (BUServer.isLocalServer() || BUServer.isControlServer()) {
			return LOCAL;
		}
		// other cluster nodes: the XML-RPC client of the control server's handler
		return (ControlServerClient) ServerRpcClients.createDefaultService().getClient(ControlServerClient.class);
	}
}
