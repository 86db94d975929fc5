package com.dalralin.backup.server.fs;

import java.io.IOException;
import java.util.Iterator;

/**
 * A stream over a list of blocks: it can be positioned, read, and its blocks
 * listed.
 */
public interface BlockSource {

	void seek(long position) throws IOException;

	int read(byte[] buffer, int offset, int length) throws IOException;

	/**
	 * The elements are whatever the source keeps; FileContentStream gives its Runs.
	 */
	Iterator iterator();
}
