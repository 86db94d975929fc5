package com.dalralin.backup.server.fs;

/**
 * A named entry that carries a link target (the target of a symbolic link);
 * getValue and getAttributes give the same target.
 */
public interface Metadata extends Entry {

	String getName();

	String getLinkTarget();

	default String getValue() {
		return getLinkTarget();
	}

	/**
	 * Returns the link target, not the mode bits that Inode.getAttributes gives.
	 */
	default String getAttributes() {
		return getLinkTarget();
	}
}
