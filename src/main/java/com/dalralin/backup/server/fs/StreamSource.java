package com.dalralin.backup.server.fs;

import java.io.IOException;

/**
 * Bytes that can be read at any position, such as a device.
 */
public interface StreamSource {

	/** Fills length bytes of buffer from offset with the bytes at position. */
	void read(long position, byte[] buffer, int offset, int length) throws IOException;
}
