package com.dalralin.backup.server.filelayer.blockstore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** What the block stores of a server share: a read-write lock per block key. */
public class BlockStoreContext {
	private final Map locks = new HashMap();

	public BlockStoreContext() {
	}

	/**
	 * Synchronized so that two threads asking for a new key get one lock. Locks are never removed,
	 * so the map grows by one entry per key ever asked.
	 */
	public synchronized ReadWriteLock getLock(long key) {
		Long k = Long.valueOf(key);
		ReadWriteLock lock = (ReadWriteLock) locks.get(k);
		if (lock == null) {
			lock = new ReentrantReadWriteLock();
			locks.put(k, lock);
		}
		return lock;
	}
}
