/*
 * Checks that ByteFormat stores numbers little-endian, low-order byte first, and reads them back.
 * writeInt returns the number of bytes written, 4, and getUnsignedInt gives back a value above
 * Integer.MAX_VALUE as a positive long.
 */
package com.dalralin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteFormatTest {

	@Test
	public void writesLowOrderByteFirstAndReadsItBack() throws UtilException {
		byte[] bytes = new byte[8];
		ByteFormat.putLong(bytes, 0, 0x0102030405060708L);
		assertArrayEquals(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 }, bytes);
		assertEquals(0x0102030405060708L, ByteFormat.getLong(bytes, 0));

		byte[] intBytes = new byte[4];
		assertEquals(4, ByteFormat.writeInt(intBytes, 0, 0xE1E7E5F5L));
		assertArrayEquals(new byte[] { (byte) 0xF5, (byte) 0xE5, (byte) 0xE7, (byte) 0xE1 }, intBytes);
		assertEquals(0xE1E7E5F5L, ByteFormat.getUnsignedInt(intBytes, 0));
	}
}
