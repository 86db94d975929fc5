package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.InodePointer;

/**
 * Points at the file record a directory index entry names.
 */
public class IndexEntry extends InodePointer {

	/**
	 * address is the number of the file record; equality is by that number alone.
	 */
	public IndexEntry(long address) {
		super(address);
	}
}
