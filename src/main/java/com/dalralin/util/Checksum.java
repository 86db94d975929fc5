package com.dalralin.util;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The 16-byte MD5 digest of block data, as exchanged with the agent.
 */
public class Checksum {
	private final MessageDigest md5;

	public Checksum() {
		try {
			// Every Java platform must provide MD5, so this exception marks a broken runtime
			// rather than a bad input.
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is not available", e);
		}
	}

	public void reset() {
		md5.reset();
	}

	public void update(byte[] data) {
		md5.update(data);
	}

	public void update(byte[] data, int offset, int length) {
		md5.update(data, offset, length);
	}

	/** Finishes the digest, returns it and resets for the next one. */
	public byte[] digest() {
		return md5.digest();
	}

	/** Finishes the digest into buf at offset; returns the number of bytes written (16). */
	public int digest(byte[] buf, int offset, int length) throws DigestException {
		// A length below 16 raises DigestException; like digest(), this resets for the next
		// digest.
		return md5.digest(buf, offset, length);
	}

	public byte[] getValue() {
		return digest();
	}
}
