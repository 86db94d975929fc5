package com.dalralin.backup.server.filelayer.io;

import java.nio.ByteBuffer;

/** The backing storage of a buffer, as an array and as a ByteBuffer. */
public interface BufferView {
	/**
	 * Both views are meant to expose the same backing storage.
	 */
	byte[] getData();

	ByteBuffer getBuffer();
}
