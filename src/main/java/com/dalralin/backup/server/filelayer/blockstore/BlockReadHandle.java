package com.dalralin.backup.server.filelayer.blockstore;

/** Reads the blocks of one handle (device image) of a block store. */
public interface BlockReadHandle {
	/** The number of blocks of the device. */
	long getBlockCount() throws BlockStoreException;

	/**
	 * The store's block size, the same for every handle of it.
	 */
	int getBlockSize();

	/** The data of a block, or null if the block was never written. */
	byte[] readBlock(long blockId) throws BlockStoreException;

	void close() throws BlockStoreException;
}
