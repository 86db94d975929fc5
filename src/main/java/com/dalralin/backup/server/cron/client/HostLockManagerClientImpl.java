/*
 * Keeps one holder per host in a static map, guarded by the map's own monitor: addLock records the
 * task run unless another run holds the host, and removeLock clears the entry only for its holder.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.util.uuid.UUID;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The host locks, held in this server's memory. The table is shared by every instance, since the
 * XML-RPC server makes an instance per call.
 */
public class HostLockManagerClientImpl implements HostLockManagerClient {
	/**
	 * Keys are host IDs; each value is the ID of the task run that holds that host.
	 */
	private static final Map<UUID, Long> LOCKS = new HashMap<UUID, Long>();

	private static Logger logger = Logger.getLogger(HostLockManagerClientImpl.class.getName());

	public boolean addLock(UUID hostID, long taskRunID) throws CronException {
		synchronized (LOCKS) {
			Long holder = LOCKS.get(hostID);
			// Locking again by the same run succeeds, so the holder may call addLock more than
			// once.
			if (holder != null && holder.longValue() != taskRunID) {
				return false;
			}
			LOCKS.put(hostID, Long.valueOf(taskRunID));
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Host " + hostID + " locked by task run " + taskRunID);
		}
		return true;
	}

	public void removeLock(UUID hostID, long taskRunID) throws CronException {
		synchronized (LOCKS) {
			Long holder = LOCKS.get(hostID);
			// Removing a lock that no run holds does nothing and throws no error.
			if (holder == null) {
				return;
			}
			if (holder.longValue() != taskRunID) {
				throw new CronException("Host " + hostID + " is locked by task run " + holder
						+ ", not by task run " + taskRunID);
			}
			LOCKS.remove(hostID);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Host " + hostID + " unlocked by task run " + taskRunID);
		}
	}
}
