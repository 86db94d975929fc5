/*
 * Ties one handle id of a block store to both the read and the write interface, forwarding every
 * call to the store with that id. Writing is a series of write calls ended by one finish, which
 * commits or rolls back the store's transaction. Reading fetches block data and the block count
 * through the store, and close gives back a read lock on the store's per-key lock for this handle
 * id.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.util.Date;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** One handle of a block store, for writing its blocks or reading them back. */
public class BlockHandleImpl implements BlockReadHandle, BlockWriteHandle {
	private final BlockStoreBase store;
	private final long handleId;
	private final long setId;
	private final CompressionType compressionType;
	private final Date lastModified;

	public BlockHandleImpl(BlockStoreBase store, long handleId, long setId, CompressionType compressionType, Date lastModified) {
		this.store = store;
		this.handleId = handleId;
		this.setId = setId;
		this.compressionType = compressionType;
		this.lastModified = lastModified;
	}

	public void write(BlockData block) throws BlockStoreException {
		// The block goes under this handle's id, inside the transaction that finish later ends.
		store.putBlock(handleId, block);
	}

	public void finish(boolean ok) throws BlockStoreException {
		// Commit and rollback take no handle id, so they act on whatever transaction the store
		// currently holds.
		if (ok) {
			store.commitTransaction();
		} else {
			store.rollbackTransaction();
		}
	}

	public long getBlockCount() throws BlockStoreException {
		return store.getBlockCount(handleId);
	}

	public int getBlockSize() {
		return store.getBlockSize();
	}

	public byte[] readBlock(long blockId) throws BlockStoreException {
		return store.getBlockData(handleId, blockId);
	}

	/** Gives back the read lock that opening the handle for reading took in this thread. */
	public void close() throws BlockStoreException {
		ReadWriteLock lock = store.getBlockLock(handleId);
		// getReadHoldCount counts only the calling thread's holds. A close from a thread holding
		// no read lock therefore does nothing instead of throwing IllegalMonitorStateException,
		// and a lock of any other ReadWriteLock type is never unlocked here.
		if (lock instanceof ReentrantReadWriteLock && ((ReentrantReadWriteLock) lock).getReadHoldCount() > 0) {
			lock.readLock().unlock();
		}
	}

	@Override
	public String toString() {
		return "handle " + handleId + " of set " + setId + " (" + compressionType + ", " + lastModified + ")";
	}
}
