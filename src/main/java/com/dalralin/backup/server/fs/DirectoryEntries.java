package com.dalralin.backup.server.fs;

import java.util.Map;

/**
 * The name lookup of a directory index; getEntries and getLookup give the
 * same map.
 */
public interface DirectoryEntries extends Directory, Index {

	Map<String, InodePointer> getLookup();

	/**
	 * getLookup stays the only abstract method, so a lambda can implement this.
	 */
	@Override
	default Map<String, InodePointer> getEntries() {
		return getLookup();
	}
}
