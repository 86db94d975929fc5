/*
 * Checks that UUID parses the hyphenated form into two 64-bit halves, formats them back to the
 * same text and gives 16 raw bytes with the most significant byte first; text one digit short must
 * be refused with UUIDFormatException.
 */
package com.dalralin.util.uuid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UUIDTest {

	@Test
	public void parsesAndFormatsTheStandardForm() {
		String text = "0123abcd-4567-89ef-0a1b-2c3d4e5f6071";
		UUID uuid = new UUID(text);
		assertEquals(0x0123abcd456789efL, uuid.getMostSignificantBits());
		assertEquals(0x0a1b2c3d4e5f6071L, uuid.getLeastSignificantBits());
		assertEquals(text, uuid.toString());
		assertEquals(16, uuid.getRawBytes().length);
		assertEquals((byte) 0x01, uuid.getRawBytes()[0]);
	}

	@Test(expected = UUIDFormatException.class)
	public void rejectsMalformedText() {
		new UUID("0123abcd-4567-89ef-0a1b-2c3d4e5f607");
	}
}
