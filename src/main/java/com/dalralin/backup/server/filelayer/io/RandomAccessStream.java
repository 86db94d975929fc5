package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.FileLayerException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads and writes a DataFile at a position kept by the stream (seek, then write an array), or at
 * a position given with each call. transfer writes a buffer at a position.
 */
public class RandomAccessStream {
	private final DataFile file;
	private final int chunkSize;
	private long position;

	public RandomAccessStream(DataFile file, int chunkSize) {
		this.file = file;
		this.chunkSize = Math.max(1, chunkSize);
	}

	public void seek(long position) {
		this.position = position;
	}

	/** Fills the buffer, from its start to its limit, with the bytes at position. */
	public int read(ByteBuffer buffer, long position) throws FileLayerException {
		try {
			int n = file.read(buffer, position);
			this.position = position + Math.max(0, n);
			return n;
		} catch (IOException e) {
			throw new FileLayerException("Cannot read " + file + " at " + position, e);
		}
	}

	/** Writes length bytes of data at the stream's position, chunkSize bytes at a time. */
	public void write(byte[] data, int offset, int length) throws IOException {
		for (int done = 0; done < length;) {
			int n = Math.min(chunkSize, length - done);
			file.write(ByteBuffer.wrap(data, offset + done, n).slice(), position);
			position += n;
			done += n;
		}
	}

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
