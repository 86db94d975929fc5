/*
 * Runs detection on a fake block device whose boot sector names no file system the detection
 * knows, then checks the fallback it returns. The fallback walks every block in order, has an
 * empty root directory, finds no inode, and refuses block counts that do not fit in 32 bits.
 */
package com.dalralin.backup.server.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.blockstore.BlockReadHandle;
import com.dalralin.backup.server.fs.fallback.FallbackFileSystem;

import java.util.Arrays;

import org.junit.Test;

public class AbstractFileSystemTest {

	/** Blocks of 512 bytes; block 0 holds a boot sector that names no known file system. */
	static BlockReadHandle device(final long count) {
		return new BlockReadHandle() {
			public long getBlockCount() {
				return count;
			}

			public int getBlockSize() {
				return 512;
			}

			public byte[] readBlock(long blockId) {
				// Only block 0 has data; every other block reads as null.
				if (blockId != 0) {
					return null;
				}
				byte[] boot = new byte[512];
				System.arraycopy("MSDOS5.0".getBytes(), 0, boot, 3, 8);
				boot[510] = 0x55;
				boot[511] = (byte) 0xAA;
				return boot;
			}

			public void close() {
			}
		};
	}

	@Test
	public void theFallbackRefusesMoreBlocksThanItCanMark() throws Exception {
		try {
			// The count is 2^32 + 4, whose low 32 bits are 4; the fallback must throw
			// ArithmeticException instead of marking only 4 blocks.
			AbstractFileSystem.create(device((1L << 32) + 4));
			fail("the fallback marked only the blocks of the count's low 32 bits");
		} catch (ArithmeticException expected) {
		}
	}

	@Test
	public void detectionFallsBackWhenNoNtfsOrNodeFileSystemIsFound() throws Exception {
		FileSystem fs = AbstractFileSystem.create(device(4));
		assertTrue(fs instanceof FallbackFileSystem);

		BlockCursor cursor = fs.iterator();
		long[] blocks = new long[5];
		long block = -1;
		for (int i = 0; i < blocks.length; i++) {
			// Each call returns the block after the one passed in, starting from -1, and returns
			// -1 once all 4 blocks are done.
			blocks[i] = block = cursor.next(block);
		}
		assertEquals(Arrays.toString(new long[] { 0, 1, 2, 3, -1 }), Arrays.toString(blocks));

		Inode root = fs.toHandle(fs.getRoot());
		// 0040000 is the POSIX directory type.
		assertEquals(0040000, FileModes.getType(root));
		assertTrue(((DirectoryEntries) fs.getEntry(root)).getEntries().isEmpty());
		try {
			fs.toHandle(new InodePointer(5));
			fail("an inode was found without a known file system");
		} catch (FsException expected) {
		}
	}
}
