/*
 * Instance readers choose the byte order by swapped through value; the static readers call
 * littleEndian directly and ignore swapped.
 */
package com.dalralin.backup.server.fs;

/**
 * Reads unsigned little-endian values from byte arrays; a swapped reader
 * reads big-endian values. The static readers are always little-endian.
 */
public class BinaryReader {

	private boolean swapped;

	public boolean isSwapped() {
		return swapped;
	}

	public void setSwapped(boolean swapped) {
		this.swapped = swapped;
	}

	private static long littleEndian(byte[] data, int offset, int length) {
		long v = 0;
		// Walks from the last byte down, so that byte ends up most significant: the bytes 0x34
		// 0x12 give 0x1234.
		for (int i = length - 1; i >= 0; i--) {
			v = (v << 8) | (data[offset + i] & 0xFF);
		}
		return v;
	}

	private long value(byte[] data, int offset, int length) {
		if (!swapped) {
			return littleEndian(data, offset, length);
		}
		long v = 0;
		// Swapped order takes the first byte as most significant, so the same bytes 0x34 0x12 give
		// 0x3412.
		for (int i = 0; i < length; i++) {
			v = (v << 8) | (data[offset + i] & 0xFF);
		}
		return v;
	}

	public int readUInt8(byte[] data, int offset) {
		return data[offset] & 0xFF;
	}

	public int readUInt16(byte[] data, int offset) {
		return (int) value(data, offset, 2);
	}

	public int readUnsigned16(byte[] data, int offset) {
		return readUInt16(data, offset);
	}

	public long readUnsigned48(byte[] data, int offset) {
		return value(data, offset, 6);
	}

	public long readInt64(byte[] data, int offset) {
		// Eight bytes fill the whole long, so a most significant byte of 0x80 or more gives a
		// negative value.
		return value(data, offset, 8);
	}

	public long readUInt64(byte[] data, int offset) {
		return readInt64(data, offset);
	}

	public static long readUInt32(byte[] data, int offset) {
		return littleEndian(data, offset, 4);
	}

	public static int readShort(byte[] data, int offset) {
		return (int) littleEndian(data, offset, 2);
	}

	public static long readInt(byte[] data, int offset) {
		return readUInt32(data, offset);
	}
}
