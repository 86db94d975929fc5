/*
 * Runs FLDriver's block-group, file-read, block-mapping and key-file jobs on files in a temporary
 * folder. It reads each job's console output to check counts and digests, and checks that changed
 * data and a wrong password end in exceptions.
 */
package com.dalralin.backup.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.ServerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The FLDriver jobs whose options need no hidden property name, run through FLDriver's public methods. */
public class FLDriverTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final FLDriver driver = new FLDriver();

	/**
	 * System.out is restored in finally, so a failing job cannot leave later output redirected.
	 */
	private String captureOutput(Runnable job) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/**
	 * Lets a job throw checked exceptions; output wraps them in RuntimeException to fit Runnable.
	 */
	private interface Job {
		void run() throws Exception;
	}

	private String output(final Job job) {
		return captureOutput(new Runnable() {
			public void run() {
				try {
					job.run();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Test
	public void blockGroupIsBuiltGroupedReadAndVerified() throws Exception {
		final String group = new File(dir.getRoot(), "group.bgf").getPath();
		output(new Job() {
			public void run() throws Exception {
				driver.runBlockTask(100, 1000, 10, group);
			}
		});
		// 10 of 100 free blocks, spread evenly over 1000 blocks: every 100th block
		assertEquals(32 + 10 * 16 + 10 * 256 + 16, new File(group).length());
		// The expected length sums to 32 + 160 + 2560 + 16 = 2768 bytes, and 2560 over 10 blocks
		// gives 256 data bytes per block.
		String runs = output(new Job() {
			public void run() throws Exception {
				driver.runGroupTask(group);
			}
		});
		// With blocks 100 apart no two are adjacent, so each forms its own run of one, the last at
		// 900.
		assertTrue(runs, runs.contains("10 blocks in 10 runs") && runs.contains("900 +1"));
		String verified = output(new Job() {
			public void run() throws Exception {
				driver.runVerifyTask(group);
			}
		});
		assertTrue(verified, verified.contains("10 blocks verified"));
		String read = output(new Job() {
			public void run() throws Exception {
				// Offset 300 with length 300 covers bytes 300 to 599, which fall in blocks 256–511
				// and 512–767, hence 2 blocks.
				driver.runFileWithRange(group, 300, 300, false);
				driver.runFile(group);
			}
		});
		assertTrue(read, read.contains("Read 300 bytes of 2 blocks") && read.contains("Read 2560 bytes of 10 blocks"));

		// one changed data byte fails both the read and the verification
		RandomAccessFile f = new RandomAccessFile(group, "rw");
		// Offset 32 + 160 + 5 = 197 lies past the first two terms of the length sum; XOR with 1
		// flips that byte's lowest bit.
		f.seek(32 + 160 + 5);
		int b = f.read();
		f.seek(32 + 160 + 5);
		f.write(b ^ 1);
		f.close();
		// These calls go straight to the driver, not through output, so the ServerException
		// reaches the catch unwrapped.
		try {
			driver.runVerifyTask(group);
			fail("a changed block passed verification");
		} catch (ServerException expected) {
		}
		try {
			driver.runFileWithRange(group, 0, 256, true);
			fail("a changed block was read as good");
		} catch (ServerException expected) {
		}
	}

	@Test
	public void fileRangeIsReadInBlocks() throws Exception {
		final File file = new File(dir.getRoot(), "data");
		Files.write(file.toPath(), "abcdefghij".getBytes("US-ASCII"));
		String out = output(new Job() {
			public void run() throws Exception {
				// Offset 2 and length 5 of abcdefghij select cdefg.
				driver.runFileRange(file.getPath(), 2, 5);
				driver.runFileWithLimits(file.getPath());
			}
		});
		// MD5("cdefg") and MD5("abcdefghij")
		assertTrue(out, out.contains("Read 5 bytes in 1 blocks, MD5 " + md5("cdefg")));
		assertTrue(out, out.contains("Read 10 bytes in 1 blocks, MD5 " + md5("abcdefghij")));
	}

	private static String md5(String s) throws Exception {
		byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("US-ASCII"));
		return com.dalralin.util.ByteFormat.toHex(d);
	}

	@Test
	public void blockMappingSpreadsTheBlocks() throws Exception {
		String out = output(new Job() {
			public void run() throws Exception {
				driver.printBlockMapping("10", "4");
			}
		});
		// the chosen free blocks, then each free block with the file-system block placed in it
		// (the headings and the separator are hidden strings, empty here)
		java.util.List lines = new java.util.ArrayList();
		// Splitting on an optional carriage return before each newline handles both line endings;
		// blank lines are dropped.
		for (String line : out.split("\\r?\\n")) {
			if (line.trim().length() > 0) {
				lines.add(line.trim());
			}
		}
		// The chosen blocks equal i × 10 / 4 rounded down for i = 0 to 3; in the pairs, 21 is free
		// block 2 holding file-system block 1.
		assertEquals(java.util.Arrays.asList("0", "2", "5", "7", "00", "21", "52", "73"), lines);
		try {
			driver.printBlockMapping("3", "4");
			fail("4 blocks were chosen from 3");
		} catch (com.dalralin.util.InvalidArgumentException expected) {
		}
	}

	@Test
	public void keyPairIsGeneratedProtectedAndUnprotected() throws Exception {
		final String plain = new File(dir.getRoot(), "pair.key").getPath();
		final String locked = new File(dir.getRoot(), "pair.locked").getPath();
		final String unlocked = new File(dir.getRoot(), "pair.unlocked").getPath();
		output(new Job() {
			public void run() throws Exception {
				driver.generateKeyFile(plain, 1024);
			}
		});
		String key = new String(Files.readAllBytes(new File(plain).toPath()), "US-ASCII");
		assertEquals(1024, ((java.security.interfaces.RSAKey) com.dalralin.util.crypto.CryptoKeys.decodeKeyPair(key)
				.getPrivate()).getModulus().bitLength());
		driver.encryptKeyFile(plain, locked, "secret");
		// ISO-8859-1 maps every byte to a character, so the encrypted file reads without decoding
		// errors before the check that the plain key text is absent.
		assertTrue(!new String(Files.readAllBytes(new File(locked).toPath()), "ISO-8859-1").contains(key));
		driver.decryptKeyFile(locked, unlocked, "secret");
		assertEquals(key, new String(Files.readAllBytes(new File(unlocked).toPath()), "US-ASCII"));
		try {
			driver.decryptKeyFile(locked, unlocked, "wrong");
			fail("the wrong password removed the protection");
		} catch (ServerException expected) {
		}
	}
}
