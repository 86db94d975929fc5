/*
 * Holds a 128-bit identifier as two longs and converts it to and from the 8-4-4-4-12 hex text. The
 * string constructor checks the group count and each group's length, then packs the digits into
 * the two longs. toString unpacks them through hex, and getRawBytes gives the same bits as
 * big-endian bytes. Equality and hashing depend only on the two longs.
 */
package com.dalralin.util.uuid;

import java.io.Serializable;

/**
 * A 128-bit identifier held as two longs; its text form is the standard 8-4-4-4-12 hex form.
 */
public class UUID implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final int[] GROUP_LENGTHS = { 8, 4, 4, 4, 12 };

	private final long mostSigBits;
	private final long leastSigBits;

	/** The nil UUID (all zero bits), used as a placeholder key. */
	public UUID() {
		this(0L, 0L);
	}

	public UUID(long mostSigBits, long leastSigBits) {
		this.mostSigBits = mostSigBits;
		this.leastSigBits = leastSigBits;
	}

	/** Parses the 8-4-4-4-12 hex form; throws UUIDFormatException if the text is not in that form. */
	public UUID(String text) {
		if (text == null) {
			throw new UUIDFormatException("UUID text is null");
		}
		// The limit -1 keeps trailing empty strings, so text ending in a hyphen gives an empty
		// fifth group that fails the length check rather than being dropped.
		String[] groups = text.split("-", -1);
		if (groups.length != GROUP_LENGTHS.length) {
			throw new UUIDFormatException("Not a UUID: " + text);
		}
		long high = 0L;
		long low = 0L;
		int nibbles = 0;
		for (int i = 0; i < groups.length; i++) {
			if (groups[i].length() != GROUP_LENGTHS[i]) {
				throw new UUIDFormatException("Not a UUID: " + text);
			}
			for (int j = 0; j < groups[i].length(); j++) {
				int digit = Character.digit(groups[i].charAt(j), 16);
				if (digit < 0) {
					throw new UUIDFormatException("Not a UUID: " + text);
				}
				// The first three groups hold 8+4+4 = 16 digits and fill the high long; the last
				// two groups, 4+12 digits, fill the low one.
				if (nibbles < 16) {
					high = (high << 4) | digit;
				} else {
					low = (low << 4) | digit;
				}
				nibbles++;
			}
		}
		this.mostSigBits = high;
		this.leastSigBits = low;
	}

	public long getMostSignificantBits() {
		return mostSigBits;
	}

	public long getLeastSignificantBits() {
		return leastSigBits;
	}

	/** The 16 bytes of the UUID, most significant byte first. */
	public byte[] getRawBytes() {
		byte[] bytes = new byte[16];
		for (int i = 0; i < 8; i++) {
			bytes[i] = (byte) (mostSigBits >>> (56 - 8 * i));
			bytes[8 + i] = (byte) (leastSigBits >>> (56 - 8 * i));
		}
		return bytes;
	}

	public boolean equals(Object o) {
		if (!(o instanceof UUID)) {
			return false;
		}
		UUID other = (UUID) o;
		return mostSigBits == other.mostSigBits && leastSigBits == other.leastSigBits;
	}

	public int hashCode() {
		long bits = mostSigBits ^ leastSigBits;
		// Folds the XOR of both longs to 32 bits by XOR-ing its upper and lower halves.
		return (int) (bits >> 32) ^ (int) bits;
	}

	public String toString() {
		return hex(mostSigBits >>> 32, 8) + "-" + hex(mostSigBits >>> 16, 4) + "-" + hex(mostSigBits, 4)
				+ "-" + hex(leastSigBits >>> 48, 4) + "-" + hex(leastSigBits, 12);
	}

	private static String hex(long value, int digits) {
		char[] chars = new char[digits];
		for (int i = digits - 1; i >= 0; i--) {
			// Writes only the lowest digits nibbles, right to left, so higher bits are ignored and
			// toString needs no masking. forDigit gives lowercase, so parsed uppercase text prints
			// back in lowercase.
			chars[i] = Character.forDigit((int) (value & 0xF), 16);
			value >>>= 4;
		}
		return new String(chars);
	}
}
