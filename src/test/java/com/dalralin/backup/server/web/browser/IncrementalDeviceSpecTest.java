/*
 * Checks that an IncrementalDeviceSpec key parses back to the same set, date, device, incremental,
 * inode and node even when the device text contains the "|" separator. It also checks that parseId
 * refuses null and empty keys, keys of five or seven parts, and keys with a non-numeric or empty
 * number, each with IllegalArgumentException.
 */
package com.dalralin.backup.server.web.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class IncrementalDeviceSpecTest {

	@Test
	public void keyReadsBackWithTextsThatHoldTheSeparator() {
		IncrementalDeviceSpec spec = new IncrementalDeviceSpec();
		spec.setDatedLocation(12L, "2024-01-02 03:04:05", "C:|D drive", 345L, 6789L, 6789L);
		IncrementalDeviceSpec read = IncrementalDeviceSpec.parse(spec.toKey());

		assertEquals(12L, read.getSetID());
		assertEquals("2024-01-02 03:04:05", read.getDate());
		assertEquals("C:|D drive", read.getDevice());
		assertEquals(345L, read.getIncrementalID());
		assertEquals(6789L, read.getInodeId());
		assertEquals(6789L, read.getNodeId());
		// parseId returns the id alone as a Long, here 6789, the same value given as inode and
		// node.
		assertEquals(Long.valueOf(6789L), IncrementalDeviceSpec.parseId(spec.toKey()));
	}

	@Test
	public void malformedKeysAreRefused() {
		String[] bad = { null, "", "1|a|b|2|3", "1|a|b|2|3|4|5", "x|a|b|2|3|4", "1|a|b|2|3|-" };
		for (String key : bad) {
			try {
				IncrementalDeviceSpec.parseId(key);
				fail("accepted " + key);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
