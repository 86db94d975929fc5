package com.dalralin.backup.server.task.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherSpec;
import com.dalralin.util.crypto.CryptoKeys;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FLDriver's file copy and reverse jobs (their FLDriver methods stop at the hidden option names,
 * so the tasks they build are run here): a file copied through the codecs and turned back.
 */
public class FileOperationTaskTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The same bytes come back on every call because the Random is seeded, which lets the tests
	 * compare two calls. Size is 256 * 40 + 100 = 10340 bytes, 100 bytes past the last whole
	 * 256-byte block.
	 */
	private byte[] source() {
		// compressible text, random bytes and a run of zeros, not a whole number of blocks
		byte[] data = new byte[256 * 40 + 100];
		for (int i = 0; i < 256 * 10; i++) {
			data[i] = (byte) ('a' + i % 7);
		}
		byte[] noise = new byte[256 * 10];
		new Random(5).nextBytes(noise);
		System.arraycopy(noise, 0, data, 256 * 10, noise.length);
		// A nonzero last byte makes the short final block carry data that must survive the round
		// trip.
		data[data.length - 1] = 9;
		return data;
	}

	/**
	 * Writes source() to "src", copies it into "store" with the given key and skip value, turns
	 * "store" back into "back" and returns those bytes.
	 */
	private byte[] copyAndReverse(CipherSpec key, CipherSpec reverseKey, int skip) throws Exception {
		File src = new File(dir.getRoot(), "src");
		Files.write(src.toPath(), source());
		new FileOperationTask(1024, 256, src, dir.getRoot(), "store", skip, 3, 1, key).run();
		File back = new File(dir.getRoot(), "back");
		new ReverseFileTask(256, back, dir.getRoot(), "store", reverseKey).run();
		return Files.readAllBytes(back.toPath());
	}

	@Test
	public void copyWithoutKeyTurnsBack() throws Exception {
		assertArrayEquals(source(), copyAndReverse(null, null, 1));
		// the zero blocks were left out and the text blocks compressed
		assertTrue(new File(dir.getRoot(), "store").length() < source().length / 2);
	}

	@Test
	public void copyWithKeyTurnsBackOnlyWithTheKey() throws Exception {
		CipherSpec key = CryptoKeys.createCipherSpec(CryptoKeys.generateKeyPair(1024), "pw");
		assertArrayEquals(source(), copyAndReverse(key, key, 0));
		byte[] stored = Files.readAllBytes(new File(dir.getRoot(), "store").toPath());
		// ISO-8859-1 maps each byte to one char, so the repeating text would show here if the
		// store held it in plain form.
		assertTrue(!new String(stored, "ISO-8859-1").contains("abcdefgabcdefg"));
		try {
			// With no key an encrypted store must fail with ServerException rather than yield
			// bytes.
			new ReverseFileTask(256, new File(dir.getRoot(), "x"), dir.getRoot(), "store", null).run();
			fail("an encrypted store was turned back without a key");
		} catch (ServerException expected) {
		}
		CipherSpec other = CryptoKeys.createCipherSpec(CryptoKeys.generateKeyPair(1024), "pw");
		try {
			new ReverseFileTask(256, new File(dir.getRoot(), "x"), dir.getRoot(), "store", other).run();
			fail("an encrypted store was turned back with another key");
		} catch (ServerException expected) {
		}
	}
}
