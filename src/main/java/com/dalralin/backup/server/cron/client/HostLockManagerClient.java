package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.util.uuid.UUID;

/**
 * The host locks of the cluster, kept on the standalone or control server: one task run at a time
 * holds the lock of a host.
 */
public interface HostLockManagerClient {
	/** Locks the host for the task run; false if another run holds its lock. */
	boolean addLock(UUID hostID, long taskRunID) throws CronException;

	/**
	 * Frees the host's lock held by the task run.
	 *
	 * @throws CronException if another run holds it
	 */
	void removeLock(UUID hostID, long taskRunID) throws CronException;
}
