/*
 * Makes random UUIDs: generate fills 16 bytes from one shared SecureRandom, stamps the version and
 * variant bits, and packs the bytes big-endian into two longs.
 */
package com.dalralin.util.uuid;

import java.security.SecureRandom;

/**
 * Creates random (version 4, IETF variant) UUIDs.
 */
public class UUIDGenerator {
	private static final SecureRandom random = new SecureRandom();

	public UUID generate() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		// The high nibble of byte 6 becomes 4, and byte 8 starts with the bits 10.
		bytes[6] = (byte) ((bytes[6] & 0x0F) | 0x40);
		bytes[8] = (byte) ((bytes[8] & 0x3F) | 0x80);
		long high = 0L;
		long low = 0L;
		for (int i = 0; i < 8; i++) {
			high = (high << 8) | (bytes[i] & 0xFF);
			low = (low << 8) | (bytes[8 + i] & 0xFF);
		}
		return new UUID(high, low);
	}

	public UUID generateUUID() {
		return generate();
	}
}
