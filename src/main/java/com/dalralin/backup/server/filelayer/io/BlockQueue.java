package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.FileLayerException;

/** A bounded queue of data blocks, written in order and read back in order. */
public interface BlockQueue {
	/**
	 * Starts reading again from the first block.
	 */
	void rewind();

	void reset();

	/**
	 * Throws BufferFullException when the queue has no room for another block.
	 */
	int writeBlock(DataBlock block) throws FileLayerException, BufferFullException;

	void readBlock(DataBlock block) throws FileLayerException, BlockNotFoundException;

	boolean hasNext();

	int getBlockSize();

	int getBlockCount();

	int getReadIndex();

	int getWriteIndex();
}
