/*
 * Tests the free-list page of a paged chunk file. A page is allocated into a new chunk and blocks
 * are written into its slots; after a reopen they are read, released and taken again. Each block
 * is written with a BlockFilter, and a read with a different filter is refused. The other tests
 * check the free-block bitmap a page reports, and that growing the page count waits while the
 * chunk's monitor is held.
 */
package com.dalralin.backup.server.filelayer.freelist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.BlockFilter;
import com.dalralin.backup.server.filelayer.index.RecordPointer;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.OffsetBitmap;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The data side of a partition store: a chunk file's free-list pages allocate, read back and release block slots. */
public class FreeListFileLayerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void slotsAreAllocatedReadBackAndReleased() throws Exception {
		Host host = new Host(null, "host", 0, 0, new Quota(-1L));
		Set set = new Set(host, 0, 0, 0, -1);
		Partition partition = new Partition("/dev/sdb1");
		// The empty body is just enough to make a concrete PartitionFileLayer; its identity later
		// names the page to reopen.
		PartitionFileLayer store = new PartitionFileLayer(host, set, partition) {
		};
		File file = new File(dir.getRoot(), "chunk0");
		PagedFileLayer chunk = new PagedFileLayer(store);
		// The 1024 and 4 give pages of four 1024-byte slots, which the block count below relies
		// on.
		chunk.create(1L, new OMDataFile(0, set, null, partition), file, 1024, 100, null, 4, false, null);
		FreeListFileLayer page = new FreeListFileLayer();
		page.configure(chunk.getPageSize(), chunk.getEntriesPerPage());
		// The new page is cut into 512-byte blocks.
		chunk.allocatePage(page, 512, null);
		// 4 slots of 1024 bytes cut into blocks of 512
		assertEquals(8, page.getBlockCount());
		// A fresh page counts as full here, while isEmpty later holds once no block is free, so
		// these names track free blocks.
		assertTrue(page.isFull());

		byte[][] data = new byte[3][];
		RecordPointer[] pointers = new RecordPointer[3];
		for (int i = 0; i < 3; i++) {
			data[i] = new byte[300 + i];
			Arrays.fill(data[i], (byte) (i + 1));
			pointers[i] = new RecordPointer(0, 0, 0);
			page.writeBlock(pointers[i], new BlockFilter(5, i), data[i], 0, data[i].length);
		}
		// Eight blocks less the three written leaves 5, so this count is of blocks still free.
		assertEquals(5, page.getAllocatedCount());
		page.save();
		chunk.close();

		// reopened: the page's blocks read back, each checked against the index record it belongs to
		chunk = new PagedFileLayer(store);
		chunk.open(file);
		assertEquals(1, chunk.getPageCount());
		FreeListFileLayer again = new FreeListFileLayer();
		again.configure(chunk.getPageSize(), chunk.getEntriesPerPage());
		// The store's identity and index 0 name the single page, which open reads back from the
		// chunk.
		again.open(chunk, chunk.createPage(store.getIdentity(), 0));
		byte[] read = new byte[301];
		// pointers[1] was filled in by writeBlock and now locates the second block.
		again.readBlock(pointers[1], new BlockFilter(5, 1), true, read, 0, 301);
		assertArrayEquals(data[1], read);
		try {
			// Same block, but the filter's second number differs from the one it was written with,
			// so the read is refused.
			again.readBlock(pointers[1], new BlockFilter(5, 2), true, read, 0, 301);
			fail("a block was read for another index record");
		} catch (FileLayerException expected) {
		}

		// released slots go back on the free chain and are taken again, last freed first
		again.freeBlock(pointers[0], new BlockFilter(5, 0), 512);
		// Freeing works with or without a filter; 512 matches the page's block size.
		again.freeBlock(pointers[2], null, 512);
		// Freeing two blocks raises the free count from 5 to 7.
		assertEquals(7, again.getAllocatedCount());
		try {
			again.readBlock(pointers[0], new BlockFilter(5, 0), true, read, 0, 300);
			fail("a freed block was read");
		} catch (FileLayerException expected) {
		}
		// These five writes use up the five blocks never written, so the two freed ones are taken
		// only after them.
		for (int i = 0; i < 5; i++) {
			again.writeBlock(new RecordPointer(0, 0, 0), new BlockFilter(6, i), data[0], 0, 300);
		}
		RecordPointer slot = new RecordPointer(0, 0, 0);
		again.writeBlock(slot, new BlockFilter(6, 8), data[0], 0, 300);
		assertEquals(pointers[2].slot, slot.slot);
		again.writeBlock(slot, new BlockFilter(6, 9), data[0], 0, 300);
		assertEquals(pointers[0].slot, slot.slot);
		assertTrue(again.isEmpty());
		try {
			// No free block is left, so the write throws.
			again.writeBlock(new RecordPointer(0, 0, 0), new BlockFilter(6, 10), data[0], 0, 300);
			fail("a block was written to a page with no free slot");
		} catch (FileLayerException expected) {
		}
		try {
			// 600 bytes exceed the 512-byte block size.
			again.writeBlock(new RecordPointer(0, 0, 0), new BlockFilter(6, 10), new byte[600], 0, 600);
			fail("a block larger than the page's block size was written");
		} catch (FileLayerException expected) {
		}
		again.save();
		chunk.close();
	}

	/** A new chunk file of 1024-byte pages, 4 slots a page. */
	private PagedFileLayer createChunk() throws Exception {
		Host host = new Host(null, "host", 0, 0, new Quota(-1L));
		Set set = new Set(host, 0, 0, 0, -1);
		Partition partition = new Partition("/dev/sdb1");
		PagedFileLayer chunk = new PagedFileLayer(new PartitionFileLayer(host, set, partition) {
		});
		// The fixed file name cannot clash, because the rule gives each test its own temporary
		// folder.
		chunk.create(1L, new OMDataFile(0, set, null, partition), new File(dir.getRoot(), "chunk0"), 1024, 100, null, 4, false, null);
		return chunk;
	}

	@Test
	public void collectedFreeBlocksLeaveOutBlocksInUse() throws Exception {
		PagedFileLayer chunk = createChunk();
		FreeListFileLayer page = new FreeListFileLayer();
		page.configure(chunk.getPageSize(), chunk.getEntriesPerPage());
		chunk.allocatePage(page, 512, null);
		RecordPointer first = new RecordPointer(0, 0, 0);
		RecordPointer second = new RecordPointer(0, 0, 0);
		page.writeBlock(first, new BlockFilter(5, 0), new byte[10], 0, 10);
		page.writeBlock(second, new BlockFilter(5, 1), new byte[10], 0, 10);
		// Only second is freed; first stays in use.
		page.freeBlock(second, null, 512);
		OffsetBitmap free = new OffsetBitmap();
		// A bit is set for each free block: the freed one and never-written ones such as 7, but
		// not first.
		page.collectFreeBlocks(free);
		assertFalse(free.isSet(first.slot));
		assertTrue(free.isSet(second.slot));
		assertTrue(free.isSet(7));
		chunk.close();
	}

	@Test
	public void growingThePageCountWaitsForAPageBeingAllocated() throws Exception {
		final PagedFileLayer chunk = createChunk();
		Thread grow = new Thread() {
			public void run() {
				try {
					chunk.growPageCount();
				} catch (FileLayerException e) {
				}
			}
		};
		// the layer's lock is held here as allocatePage holds it while it adds a page
		synchronized (chunk) {
			grow.start();
			grow.join(500);
			// Half a second later the grow thread is still waiting, because this thread holds the
			// chunk's lock.
			assertTrue(grow.isAlive());
		}
		// Once the lock is released the grow finishes; a FileLayerException from it is swallowed,
		// so only the waiting is tested.
		grow.join();
		chunk.close();
	}
}
