package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.web.rpc.ServerRpcClients;

/**
 * Hands out the scheduler. A standalone or control server runs it itself; other cluster nodes reach
 * the control server's CrontabClient handler over XML-RPC.
 */
public class CrontabClientFactory {
	/**
	 * One instance serves the whole server, since CrontabClientImpl holds no state of its own.
	 */
	private static final CrontabClient LOCAL = new CrontabClientImpl();

	public static CrontabClient getCrontabClient() throws CronException {
		// The role is tested on every call instead of once when the class loads.
		if (BUServer.isLocalServer() || BUServer.isControlServer()) {
			return LOCAL;
		}
		// other cluster nodes: the XML-RPC client of the control server's handler
		return (CrontabClient) ServerRpcClients.createCronService().getClient(CrontabClient.class);
	}
}
