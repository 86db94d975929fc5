package com.dalralin.backup.server.cron;

/**
 * A long-running part of the server that the start starts and stops.
 */
public interface ServerService {
	void startService() throws Exception;

	/**
	 * How long, in ms, the service is given to stop before it is ended.
	 */
	void stopService(int waitMSGracePeriod);
}
