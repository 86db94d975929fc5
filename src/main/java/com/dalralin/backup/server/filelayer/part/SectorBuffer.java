package com.dalralin.backup.server.filelayer.part;

import java.nio.ByteBuffer;

/** One record of an image file: its flags and its data (a sector, or a block slot whose first 8 bytes give the block's position). */
public class SectorBuffer {
	public static int openCount;

	private final byte[] data;
	private final ByteBuffer buffer;
	private int flags;

	public SectorBuffer(int size) {
		this.data = new byte[size];
		// buffer wraps data, so writes through either are seen by the other.
		this.buffer = ByteBuffer.wrap(data);
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public byte[] getData() {
		return data;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/** The little-endian value in the first 8 bytes of the data. */
	public long getValue() {
		long value = 0L;
		// Starts at the last byte so the first one ends lowest. Bytes 01 02 00 00 00 00 00 00 give
		// 513. Shorter data uses only the bytes it has.
		for (int i = Math.min(8, data.length) - 1; i >= 0; i--) {
			value = (value << 8) | (data[i] & 0xFFL);
		}
		return value;
	}
}
