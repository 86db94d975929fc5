package com.dalralin.backup.server.filelayer.blockstore;

/** Writes the blocks of one handle of a block store, in one transaction. */
public interface BlockWriteHandle {
	/**
	 * Blocks written stay pending until finish.
	 */
	void write(BlockData block) throws BlockStoreException;

	/** Commits the blocks written when ok, else rolls them back. */
	void finish(boolean ok) throws BlockStoreException;
}
