/*
 * Checks CryptoKeys on one 1024-bit key pair generated once for the class: a cipher built from the
 * pair and a password, encoding and decoding of the keys, and password protection of the private
 * key. All tests share the pair, so none of them may change it.
 */
package com.dalralin.util.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

public class CryptoKeysTest {
	private static KeyPair pair;

	@BeforeClass
	public static void generate() throws CryptoException {
		pair = CryptoKeys.generateKeyPair(1024);
	}

	@Test
	public void cipherSpecEncryptsAndDecrypts() throws Exception {
		byte[] data = "block data for the disk safe".getBytes(StandardCharsets.UTF_8);
		CipherSpec spec = CryptoKeys.createCipherSpec(pair, "secret");
		byte[] encrypted = CryptoKeys.getCipher(spec, true).doFinal(data);
		assertFalse(Arrays.equals(data, encrypted));
		// The ciphertext may be no more than getOverhead(1) bytes longer than the data.
		assertTrue(encrypted.length <= data.length + CryptoKeys.getOverhead(1));

		// A second spec made from the same pair and password decrypts what the first encrypted, so
		// encryption and decryption need not share one CipherSpec object.
		CipherSpec again = CryptoKeys.createCipherSpec(pair, "secret");
		Cipher decrypt = CryptoKeys.getCipher(again, false);
		assertArrayEquals(data, decrypt.doFinal(encrypted));
	}

	@Test
	public void keyPairSurvivesEncoding() throws CryptoException {
		// Only the private key is encoded, yet decodeKeyPair must give back the matching public
		// key as well.
		KeyPair decoded = CryptoKeys.decodeKeyPair(CryptoKeys.encodePrivateKey(pair.getPrivate()));
		assertEquals(pair.getPrivate(), decoded.getPrivate());
		assertEquals(pair.getPublic(), decoded.getPublic());
		assertEquals(pair.getPublic(), CryptoKeys.parsePublicKey(CryptoKeys.encodePublicKey(pair.getPublic())));
	}

	@Test
	public void rightPasswordDecryptsPrivateKey() throws CryptoException {
		byte[] protectedKey = CryptoKeys.encryptPrivateKey(pair.getPrivate(), "right".toCharArray());
		KeyPair decrypted = CryptoKeys.decryptKeyPair(protectedKey, "right".toCharArray());
		assertEquals(pair.getPrivate(), decrypted.getPrivate());
		assertEquals(pair.getPublic(), decrypted.getPublic());
	}

	@Test(expected = CryptoException.class)
	public void wrongPasswordFails() throws CryptoException {
		byte[] protectedKey = CryptoKeys.encryptPrivateKey(pair.getPrivate(), "right".toCharArray());
		// A wrong password must throw CryptoException rather than return some other key.
		CryptoKeys.decryptKeyPair(protectedKey, "wrong".toCharArray());
	}
}
