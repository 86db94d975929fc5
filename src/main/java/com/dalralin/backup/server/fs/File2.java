package com.dalralin.backup.server.fs;

/**
 * A regular file: each call gives a new stream over its content.
 */
public interface File2 extends Entry {

	FileContentStream getStream();

	/**
	 * Another name for getStream, with the same stream on each call.
	 */
	default FileContentStream getContent() {
		return getStream();
	}
}
