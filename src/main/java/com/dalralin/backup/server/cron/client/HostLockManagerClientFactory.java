package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.web.rpc.ServerRpcClients;

/**
 * Hands out the host locks. A standalone or control server keeps them itself; other cluster nodes
 * reach the control server's HostLockManagerClient handler over XML-RPC.
 */
public class HostLockManagerClientFactory {
	/**
	 * A single instance is enough, because the lock table is static and every instance sees the
	 * same locks.
	 */
	private static final HostLockManagerClient LOCAL = new HostLockManagerClientImpl();

	public static HostLockManagerClient getHostLockManagerClient() throws CronException {
		// The same role test as CrontabClientFactory, so the locks always live on the server that
		// runs the scheduler.
		if (BUServer.isLocalServer() || BUServer.isControlServer()) {
			return LOCAL;
		}
		// other cluster nodes: the XML-RPC client of the control server's handler
		return (HostLockManagerClient) ServerRpcClients.createCronService().getClient(HostLockManagerClient.class);
	}
}
