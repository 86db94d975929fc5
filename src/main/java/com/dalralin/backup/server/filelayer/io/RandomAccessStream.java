package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.FileLayerException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads and writes a DataFile at the stream's position (set by seek, moved past each transfer) or
 * at a position given with the call. transfer writes a buffer at a position. Each call moves a
 * whole buffer, so the chunk size given by the callers is not needed.
 */
public class RandomAccessStream {
	private final DataFile file;
	private long position;

	public RandomAccessStream(DataFile file, int chunkSize) {
		this.file = file;
	}

	public void seek(long position) {
		this.position = position;
	}

	/** Fills the buffer, from its start to its limit, with the bytes at the stream's position. */
	public int read(ByteBuffer buffer) throws FileLayerException {
		// Reads at the stream's position and moves it past the bytes read, so back-to-back reads
		// continue.
		return read(buffer, position);
	}

	/** Fills the buffer, from its start to its limit, with the bytes at position. */
	public int read(ByteBuffer buffer, long position) throws FileLayerException {
		try {
			int n = file.read(buffer, position);
			// A negative count (end of file) leaves the position at the requested place instead of
			// moving it back.
			this.position = position + Math.max(0, n);
			return n;
		} catch (IOException e) {
			throw new FileLayerException("Cannot read " + file + " at " + position, e);
		}
	}

	/**
	 * Unlike read, passes IOException on unwrapped. The position moves past the bytes written.
	 */
	public int write(ByteBuffer buffer, long position) throws IOException {
		int n = file.write(buffer, position);
		this.position = position + n;
		return n;
	}

	/** Writes the buffer, from its start to its limit, at position. */
	public int transfer(ByteBuffer buffer, long position) throws IOException {
		return write(buffer, position);
	}

	/** The stream holds no data of its own: closing it leaves the file open for its owner. */
	public void close() throws IOException {
		file.flush();
	}
}
