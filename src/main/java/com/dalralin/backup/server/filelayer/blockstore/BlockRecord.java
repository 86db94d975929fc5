package com.dalralin.backup.server.filelayer.blockstore;

/** A block as found in a block store: its key, data and hash (the stored size is the data's length). */
public class BlockRecord extends BlockData {
	public BlockRecord(int size, long key, int blockSize, byte[] data, byte[] hash) {
		// Size and blockSize are not kept; getBlockSize gives the length of data.
		super(key, hash, false, data, -1L);
	}
}
