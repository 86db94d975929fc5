/*
 * Checks that a licence key file built by hand is read but not accepted, and that LicenseChecker
 * then grants nothing. handMadeKey lays out 44 bytes with ByteFormat and ends them with a Checksum
 * digest of the first 28. swap replaces a private static field by reflection and returns its old
 * value; the finally block puts both old values back, so later tests see the original KeyManager
 * and LicenseChecker.
 */
package com.dalralin.util.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.Checksum;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

public class KeyManagerTest {
	/** A key written by hand: magic, version, flags (activated), issue time, no features, then its MD5. */
	private static byte[] handMadeKey() throws Exception {
		// 28 bytes of fields (4 for the magic number, 8 for the version, 4 for the flags, 8 for
		// the issue time and 4 left zero) plus the 16-byte digest make 44.
		byte[] key = new byte[44];
		ByteFormat.putUnsignedInt(key, 0, 0x3159454BL);
		ByteFormat.putLong(key, 4, 1);
		ByteFormat.putUnsignedInt(key, 12, 2);
		ByteFormat.putLong(key, 16, System.currentTimeMillis());
		Checksum digest = new Checksum();
		digest.update(key, 0, 28);
		System.arraycopy(digest.digest(), 0, key, 28, 16);
		return key;
	}

	private static Object swap(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	@Test
	public void aHandMadeKeyWithAGoodDigestIsRefusedAndTheLicenceGatesStayShut() throws Exception {
		File file = File.createTempFile("licence", ".key");
		Object oldKeys = null, oldChecker = null;
		try {
			Files.write(file.toPath(), handMadeKey());
			KeyManager keys = new KeyManager(file);
			// isLoaded only says the file was read; the key must still fail isValid and
			// isActivated.
			assertTrue(keys.isLoaded());
			assertFalse(keys.isValid());
			assertFalse(keys.isActivated());

			oldKeys = swap(KeyManager.class, "defaultManager", keys);
			// The instance is set to null so that getInstance has to build a checker rather than
			// return one kept from earlier.
			oldChecker = swap(LicenseChecker.class, "instance", null);
			LicenseChecker checker = LicenseChecker.getInstance();
			assertFalse(checker.isValid());
			assertEquals(0, checker.getHostLimit());
			LicenseChecker.shutdown();
		} finally {
			swap(KeyManager.class, "defaultManager", oldKeys);
			swap(LicenseChecker.class, "instance", oldChecker);
			file.delete();
		}
	}
}
