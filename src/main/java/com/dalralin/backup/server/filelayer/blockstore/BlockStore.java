package com.dalralin.backup.server.filelayer.blockstore;

/** A store of the blocks of device images (MySQL backups). */
public interface BlockStore {
	BlockWriteHandle openWriter(long blockCount, CompressionType compressionType) throws BlockStoreException;

	/**
	 * Reading under a handle also sees blocks written under earlier handles.
	 */
	BlockReadHandle openReader(long handleId) throws BlockStoreException;

	/** The block size of the store. */
	int getBlockSource();

	void close() throws BlockStoreException;
}
