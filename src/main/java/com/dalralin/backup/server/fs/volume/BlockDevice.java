package com.dalralin.backup.server.fs.volume;

import com.dalralin.backup.server.fs.StreamSource;

/**
 * A device of getBlockCount blocks of getBlockSize bytes, read at any byte
 * position (blocks that were never written read as zeros).
 */
public interface BlockDevice extends StreamSource {

	int getBlockSize();

	/**
	 * The device spans getBlockCount * getBlockSize bytes.
	 */
	long getBlockCount();
}
