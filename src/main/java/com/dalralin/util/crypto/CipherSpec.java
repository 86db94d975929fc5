package com.dalralin.util.crypto;

import com.dalralin.util.ByteFormat;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Base64;

/**
 * Describes a data cipher: its mode, key length, and the derivation inputs (salt, iteration count)
 * and outputs (IV, check value, key) of a password-derived key. CryptoKeys.createCipherSpec builds
 * one; CryptoKeys.getCipher turns it into a Cipher. A spec made with (mode, lineLength) holds no
 * key and only encodes keys for export.
 */
public class CipherSpec {
	private final int mode;
	private final int keyLength;
	private final int iterations;
	private final byte[] salt;
	private final byte[] iv;
	private final byte[] checkValue;
	private final byte[] key;
	private final int lineLength;

	/** A spec without key material whose encodeKey writes PEM text with lines of lineLength characters. */
	public CipherSpec(int mode, int lineLength) {
		// No key: getKey() returns null, so CryptoKeys.getCipher rejects this spec.
		this(mode, 0, 0, null, null, null, null, lineLength);
	}

	CipherSpec(int mode, int keyLength, int iterations, byte[] salt, byte[] iv, byte[] checkValue, byte[] key) {
		// Package-private, so keyed specs come only from this package, with 64-character PEM
		// lines.
		this(mode, keyLength, iterations, salt, iv, checkValue, key, 64);
	}

	private CipherSpec(int mode, int keyLength, int iterations, byte[] salt, byte[] iv, byte[] checkValue,
			byte[] key, int lineLength) {
		this.mode = mode;
		this.keyLength = keyLength;
		this.iterations = iterations;
		// Arrays are kept as passed; the getters hand out copies, except getKey.
		this.salt = salt;
		this.iv = iv;
		this.checkValue = checkValue;
		this.key = key;
		this.lineLength = lineLength;
	}

	public int getMode() {
		return mode;
	}

	/** Key length in bits. */
	public int getKeyLength() {
		return keyLength;
	}

	public int getIterations() {
		return iterations;
	}

	public byte[] getSalt() {
		return copy(salt);
	}

	public byte[] getIv() {
		return copy(iv);
	}

	/** A digest of the derived key, to check a password without decrypting data. */
	public byte[] getCheckValue() {
		return copy(checkValue);
	}

	/**
	 * The stored array itself, not a copy; callers in the package must not change it.
	 */
	byte[] getKey() {
		return key;
	}

	/** The key's standard encoding (X.509 for a public key, PKCS#8 for a private key) as PEM text. */
	public byte[] encodeKey(Key k) throws CryptoException {
		// A key without an encoded form returns null from getEncoded().
		if (k == null || k.getEncoded() == null) {
			throw new CryptoException("The key has no encoded form");
		}
		String label;
		if ("X.509".equals(k.getFormat())) {
			label = "PUBLIC KEY";
		} else if ("PKCS#8".equals(k.getFormat())) {
			label = "PRIVATE KEY";
		} else {
			throw new CryptoException("Cannot encode a key in " + k.getFormat() + " format");
		}
		// The MIME encoder rounds lineLength down to a multiple of 4; below 4 it writes one
		// unbroken line.
		String body = Base64.getMimeEncoder(lineLength, new byte[] { '\n' }).encodeToString(k.getEncoded());
		String text = "-----BEGIN " + label + "-----\n" + body + "\n-----END " + label + "-----\n";
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	/** The parameters, without the key. */
	public String toString() {
		// The key is left out, so this text never shows it.
		return "mode=" + mode + ", cipher=" + CryptoKeys.CIPHER_TRANSFORMATION + ", keyLength=" + keyLength
				+ ", iterations=" + iterations + ", salt=" + ByteFormat.toHex(salt) + ", iv=" + ByteFormat.toHex(iv)
				+ ", check=" + ByteFormat.toHex(checkValue);
	}

	private static byte[] copy(byte[] bytes) {
		return bytes == null ? null : bytes.clone();
	}
}
