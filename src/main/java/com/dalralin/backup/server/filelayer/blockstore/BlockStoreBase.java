package com.dalralin.backup.server.filelayer.blockstore;

import java.util.concurrent.locks.ReadWriteLock;

/**
 * Base of the block stores. A store keeps blocks under handles: a handle is one version of a
 * device image, and reading a block of a handle gives the latest version of the block written
 * under that handle or an earlier one.
 */
public abstract class BlockStoreBase implements BlockStore {
	protected final BlockStoreContext context;

	protected BlockStoreBase(BlockStoreContext context) {
		this.context = context;
	}

	/**
	 * Lookups take the newest version at or below the given handle.
	 */
	public abstract BlockRecord findBlock(long handleId, long key) throws BlockStoreException;

	public abstract byte[] getBlockData(long handleId, long key) throws BlockStoreException;

	public abstract void putBlock(long handleId, BlockData block) throws BlockStoreException;

	public abstract BlockWriteHandle allocateBlock(long setId, CompressionType compressionType) throws BlockStoreException;

	public abstract BlockReadHandle openBlock(long handleId) throws BlockStoreException;

	public abstract void beginWrite() throws BlockStoreException;

	/**
	 * Commit and rollback act on the store as a whole, not on one handle.
	 */
	public abstract void commitTransaction() throws BlockStoreException;

	public abstract void rollbackTransaction() throws BlockStoreException;

	public abstract void close() throws BlockStoreException;

	public abstract String getStoreType();

	/** The set whose blocks the store keeps. */
	public abstract long getSetId();

	public abstract int getBlockSize();

	/** The number of blocks of the device image of a handle. */
	public abstract long getBlockCount(long handleId) throws BlockStoreException;

	/**
	 * The lock comes from the context shared by every store of a manager, so any store asking for
	 * the same key gets the same lock. BlockHandleImpl asks with its handle id.
	 */
	public ReadWriteLock getBlockLock(long key) {
		return context.getLock(key);
	}

	/**
	 * Every writer is opened on the store's own set, with a new handle from allocateBlock.
	 */
	public BlockWriteHandle openWriter(long blockCount, CompressionType compressionType) throws BlockStoreException {
		return allocateBlock(getSetId(), compressionType);
	}

	public BlockReadHandle openReader(long handleId) throws BlockStoreException {
		return openBlock(handleId);
	}

	/**
	 * getBlockSource is the interface's name for the block size.
	 */
	public int getBlockSource() {
		return getBlockSize();
	}
}
