package com.dalralin.util;

/**
 * Reads little-endian unsigned integers from byte arrays.
 */
public final class LEParse {
	private LEParse() {
	}

	/** The 4 bytes at offset as an unsigned 32-bit value. */
	public static long getUInt(byte[] data, int offset) throws UtilException {
		return read(data, offset, 4);
	}

	/** The 8 bytes at offset as a 64-bit value. */
	public static long getLong(byte[] data, int offset) throws UtilException {
		return read(data, offset, 8);
	}

	private static long read(byte[] data, int offset, int width) throws UtilException {
		// Written as offset > length - width so offset + width cannot overflow; a buffer shorter
		// than width rejects every offset.
		if (data == null || offset < 0 || offset > data.length - width) {
			throw new UtilException("Cannot read " + width + " bytes at offset " + offset);
		}
		long value = 0L;
		// The last byte ends up highest: bytes 01 02 03 04 give 0x04030201. An 8-byte value with
		// its top bit set comes out negative.
		for (int i = width - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xFFL);
		}
		return value;
	}
}
