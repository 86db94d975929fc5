package com.dalralin.backup.server.fs;

import java.util.Map;

/**
 * A directory: its names and the inodes they point to.
 */
public interface Directory extends Entry {

	/**
	 * Keys are entry names; each value points at the inode it names.
	 */
	Map<String, InodePointer> getEntries();
}
