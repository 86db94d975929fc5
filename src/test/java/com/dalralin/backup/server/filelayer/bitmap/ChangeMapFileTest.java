/*
 * Builds a change map over 16 blocks from a two-byte bitmap and records an owner and index pair
 * for each changed block. It then saves the file and reopens it with a new object made with the
 * same constructor arguments. The reopened map is checked for its counts, its bitmap, single reads
 * and a cursor walk.
 */
package com.dalralin.backup.server.filelayer.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreKey;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A change map: its bitmap of changed blocks and the index record of each changed block, written and read back. */
public class ChangeMapFileTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void changedBlocksAreSetAndReadBack() throws Exception {
		BlockStoreKey key = new BlockStoreKey(null, 1L, "/dev/sdb1");
		File file = new File(dir.getRoot(), "incr.map");
		// blocks 0, 2, 5 and 15 of 16 changed
		byte[] bitmap = { 0x25, (byte) 0x80 };
		ChangeMapFile map = new ChangeMapFile(key, 4L);
		map.initializeFromBytes(file, 1L, 16L, bitmap, bitmap.length, null);
		map.writeBlock(0L, new BlockFilter(3, 7));
		map.writeBlock(2L, new BlockFilter(3, 8));
		map.writeBlock(5L, new BlockFilter(4, 0));
		map.writeBlock(15L, new BlockFilter(9, 1023));
		try {
			// Block 1 is clear in the bitmap, so recording it must throw FileLayerException.
			map.writeBlock(1L, new BlockFilter(3, 9));
			fail("an unchanged block was recorded");
		} catch (FileLayerException expected) {
		}
		map.saveAndClose();

		map = new ChangeMapFile(key, 4L);
		map.open(file);
		assertEquals(16L, map.getBlockCount());
		// Four records, one for each accepted write; the refused write for block 1 adds none.
		assertEquals(4L, map.getRecordCount());
		assertTrue(map.isBlockSet(5));
		assertFalse(map.isBlockSet(6));
		BlockFilter filter = new BlockFilter();
		assertTrue(map.readBlock(5L, filter));
		assertEquals(4L, filter.owner);
		assertEquals(0, filter.index);
		// A block that is clear in the bitmap reads as false.
		assertFalse(map.readBlock(1L, filter));

		// a cursor visits every block; the changed ones give their records in block order
		Cursor cursor = map.newCursor();
		StringBuilder found = new StringBuilder();
		// The loop makes exactly block-count calls and still expects block 15. So each readNext
		// moves the cursor one block, and it returns true only on a set block, with cursor.index
		// as that block's number.
		for (long i = 0; i < map.getBlockCount(); i++) {
			if (map.readNext(cursor, filter)) {
				found.append(cursor.index).append(':').append(filter.owner).append('/').append(filter.index).append(' ');
			}
		}
		assertEquals("0:3/7 2:3/8 5:4/0 15:9/1023 ", found.toString());
		map.saveAndClose();
	}
}
