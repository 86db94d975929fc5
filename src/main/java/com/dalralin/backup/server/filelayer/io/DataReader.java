/*
 * Reads values from a DataFile at a position that seek sets and each read moves on, holding a
 * window of file bytes in a buffer of at least 16 bytes. Every wider reader (fixed-width,
 * var-long, string) is built from readByte, so the window can be refilled in the middle of a
 * value.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Reads little-endian values from a DataFile through a read-ahead buffer. Var-longs are unsigned
 * base-128 numbers, seven bits a byte, low bits first, the top bit set on every byte but the last.
 */
public class DataReader {
	private final DataFile file;
	private final byte[] buffer;
	private final ByteBuffer view;
	/**
	 * File offset of buffer[0] and the count of valid bytes there; the window starts empty, so the
	 * first readByte always fills it.
	 */
	private long bufferStart;
	private int bufferLength;
	private long position;

	public DataReader(DataFile file, int bufferSize) {
		this.file = file;
		this.buffer = new byte[Math.max(16, bufferSize)];
		this.view = ByteBuffer.wrap(buffer);
	}

	public void seek(long position) {
		this.position = position;
	}

	public long position() {
		return position;
	}

	public byte readByte() throws UtilException {
		// A refill happens whenever position has left the window, for example after a seek back or
		// past its end, and the new window starts at position.
		if (position < bufferStart || position >= bufferStart + bufferLength) {
			fill();
		}
		return buffer[(int) (position++ - bufferStart)];
	}

	public byte readFlags() throws UtilException {
		return readByte();
	}

	/** A one-byte length. */
	public int readIntOfLength() throws UtilException {
		return readByte() & 0xFF;
	}

	public int readInt() throws UtilException {
		// The cast keeps the low 32 bits, so the bytes FF FF FF FF read as -1.
		return (int) read(4);
	}

	public long readUInt() throws UtilException {
		return read(4);
	}

	public long readLong() throws UtilException {
		return read(8);
	}

	public long readVarLong() throws UtilException {
		long value = 0L;
		// Seven bits per byte over shifts 0 to 63 allows ten bytes; for example 0xAC 0x02 gives 44
		// + (2 << 7) = 300.
		for (int shift = 0; shift < 64; shift += 7) {
			int b = readByte() & 0xFF;
			value |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
		throw new UtilException("Bad var-long before " + position);
	}

	public String readString(int length, String charset) throws UtilException, UnsupportedEncodingException {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = readByte();
		}
		return new String(bytes, charset);
	}

	/** A little-endian value of width bytes. */
	public long read(int width) throws UtilException {
		long value = 0L;
		for (int i = 0; i < width; i++) {
			value |= (readByte() & 0xFFL) << (8 * i);
		}
		return value;
	}

	private void fill() throws UtilException {
		try {
			// clear resets the view to the whole buffer so the read may fill up to its full
			// length; a count of zero or less is taken as the end of the file.
			view.clear();
			int n = file.read(view, position);
			if (n <= 0) {
				throw new UtilException("End of " + file + " at " + position);
			}
			bufferStart = position;
			bufferLength = n;
		} catch (IOException e) {
			throw new UtilException("Cannot read " + file + " at " + position + ": " + e.getMessage());
		}
	}
}
