package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.filelayer.bitmap.Cursor;

import java.util.BitSet;

/**
 * A cursor over the blocks a file system uses; index is the block it last
 * gave.
 */
public class BlockCursor extends Cursor {

	private final BitSet used;

	public BlockCursor(BitSet used) {
		this.used = used;
	}

	/** The first used block after the given one (-1: from the start), or -1 when none is left. */
	public long next(long after) {
		// With after at -1 the scan starts at block 0; a block at or past the int range cannot be
		// reached.
		int block = used.nextSetBit((int) after + 1);
		// index follows the returned block, so it is -1 once no used block is left.
		index = block;
		return block;
	}
}
