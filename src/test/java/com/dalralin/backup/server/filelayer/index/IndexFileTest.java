/*
 * Tests an index file and the record pages in it. Records are allocated on a page, given data
 * pointers and saved, then read back after the file is reopened, collected by owner and allocated
 * again. Most tests create the file in a temporary folder through an IndexFile and attach or open
 * a BlockFile sized to the index's page size. One test routes pages through a BlockCache that
 * holds one page. Another rebuilds a store with faked database clients, and the last writes an old
 * byte image back over the file to check that a dirty index and page are refused.
 */
package com.dalralin.backup.server.filelayer.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.BlockFilter;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.IncrementalPeerClient;
import com.dalralin.backup.server.om.client.IncrementalPeerClientImpl;
import com.dalralin.backup.server.om.client.OMDataFilePeerClient;
import com.dalralin.backup.server.om.client.OMDataFilePeerClientImpl;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The index side of a partition store: records are allocated, pointed at data, read back after reopening, and purged by owner. */
public class IndexFileTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Builds a store from a host, set and partition with no storage disk; the empty braces make an
	 * anonymous subclass with no overrides. Reopened pages are created under this store's
	 * identity.
	 */
	static PartitionFileLayer store() {
		Host host = new Host(null, "host", 0, 0, new Quota(-1L));
		return new PartitionFileLayer(host, new Set(host, 0, 0, 0, -1), new Partition("/dev/sdb1")) {
		};
	}

	/**
	 * Every record gets length 100, which the first test reads back to confirm the whole state
	 * round-trips.
	 */
	private static BlockState state(long owner, long blockId) {
		BlockState s = new BlockState();
		s.setOwner(owner);
		s.setBlockId(blockId);
		s.setLength(100);
		return s;
	}

	@Test
	public void recordsAreWrittenReadBackAndPurged() throws Exception {
		PartitionFileLayer store = store();
		File file = new File(dir.getRoot(), "index");
		IndexFile index = new IndexFile(store);
		index.create(file, null);
		BlockFile page = new BlockFile();
		// The page is sized to the index's page size before it is attached, so the counts below
		// are stated relative to getPageSize.
		page.setBlockCount(index.getPageSize());
		index.attachPage(page, null);
		BlockFilter[] filters = new BlockFilter[3];
		for (int i = 0; i < 3; i++) {
			filters[i] = new BlockFilter();
			// Records 0 and 2 belong to owner 7 and record 1 to owner 8, with block ids 40 to 42
			// and pointers ending 10 to 12, so collecting owner 7 later frees exactly two.
			page.allocateBlock(filters[i], state(i == 1 ? 8 : 7, 40 + i));
			page.writeBlockData(filters[i], new RecordPointer(0, 3, 10 + i));
		}
		// As these asserts use it, getAllocatedCount falls as records are taken: three allocations
		// leave page size minus 3.
		assertEquals(index.getPageSize() - 3, page.getAllocatedCount());
		page.save();
		index.close();

		// reopened: the header, the page and its records read back
		index = new IndexFile(store);
		index.open(file);
		assertEquals(1, index.getPageCount());
		BlockFile again = new BlockFile();
		again.setBlockCount(index.getPageSize());
		// The reopened page is created for page number 0 and read with the filters kept from the
		// first pass, whose index field gives each record's position.
		again.open(index, index.createPage(store.getIdentity(), 0));
		BlockState read = new BlockState();
		RecordPointer pointer = new RecordPointer();
		// readBlock returns false for a live record and fills both the state and the pointer; for
		// a freed record it returns true.
		assertFalse(again.readBlock(filters[1], read, pointer));
		assertEquals(8, read.getOwner());
		assertEquals(41, read.getBlockId());
		assertEquals(100, read.getLength());
		assertTrue(pointer.sameAs(new RecordPointer(0, 3, 11)));

		// the records of incremental 7 are freed and handed back with their data pointers
		Map freed = new HashMap();
		// Owner 7 holds records 0 and 2, so two are freed; owner 8's record stays, which leaves
		// page size minus 1 on the counter.
		assertEquals(2, again.collectBlocks(7, freed));
		assertEquals(2, freed.size());
		assertEquals(index.getPageSize() - 1, again.getAllocatedCount());
		assertTrue(again.readBlock(filters[0], read, pointer));
		// new records come from the never-used range first, then from the freed ones, last freed first
		BlockFilter reused = new BlockFilter();
		again.allocateBlock(reused, state(9, 50));
		// Positions 0 to 2 were handed out first, so the never-used range starts at 3.
		assertEquals(3, reused.index);
		// Drains the never-used range until only the two collected records remain on the counter.
		while (again.getAllocatedCount() > 2) {
			again.allocateBlock(new BlockFilter(), state(9, 51));
		}
		again.allocateBlock(reused, state(9, 52));
		// Records 0 and 2 were collected in that order, so 2 is the last one freed and the first
		// one reused.
		assertEquals(filters[2].index, reused.index);
		again.save();
		index.close();
	}

	@Test
	public void recordsAreCollectedWhileTheNeverUsedRangeIsShort() throws Exception {
		IndexFile index = new IndexFile(store());
		index.create(new File(dir.getRoot(), "index"), null);
		BlockFile page = new BlockFile();
		page.setBlockCount(index.getPageSize());
		index.attachPage(page, null);
		// all but one record taken, one of them freed again
		BlockFilter last = new BlockFilter();
		// Stops with one record never used, so the never-used range is a single record when
		// collection runs.
		while (page.getAllocatedCount() > 1) {
			page.allocateBlock(last, state(7, 1));
		}
		// Freeing the last allocation leaves two free records: one never used and one freed.
		page.freeBlock(last);
		// Every allocated record belongs to owner 7, so all page size minus 2 of them are
		// collected and the counter returns to the full page size.
		assertEquals(index.getPageSize() - 2, page.collectBlocks(7, new HashMap()));
		assertEquals(index.getPageSize(), page.getAllocatedCount());
		page.save();
		index.close();
	}

	@Test
	public void aPageTakenWhileTheCacheIsFullOfHeldPagesStaysOpen() throws Exception {
		PartitionFileLayer store = store();
		File file = new File(dir.getRoot(), "index");
		IndexFile index = new IndexFile(store);
		index.create(file, null);
		// Pages 0 and 1 each get one record and are saved, so both exist when the file is
		// reopened.
		for (int i = 0; i < 2; i++) {
			BlockFile page = new BlockFile();
			page.setBlockCount(index.getPageSize());
			index.attachPage(page, null);
			page.allocateBlock(new BlockFilter(), state(7, i));
			page.save();
		}
		index.close();
		index = new IndexFile(store);
		index.open(file);
		// a cache of one page: the first page is held while the second is taken and written
		BlockCache cache = new BlockCache(store.getIdentity(), IndexSizes.getInstance(), index.getPageSize(), 1);
		// Page 0 stays acquired, so when page 1 is taken the one-page cache has no page it can
		// evict.
		BlockFile held = (BlockFile) cache.acquire(index, 0);
		BlockFile taken = (BlockFile) cache.acquire(index, 1);
		BlockFilter filter = new BlockFilter();
		taken.allocateBlock(filter, state(7, 42));
		taken.writeBlockData(filter, new RecordPointer(0, 3, 10));
		// Page 1 is never saved directly, so its record has to reach the file through the release
		// and close of the cache, which come before the index is closed.
		cache.release(taken);
		cache.release(held);
		cache.close();
		index.close();

		index = new IndexFile(store);
		index.open(file);
		BlockFile again = new BlockFile();
		again.setBlockCount(index.getPageSize());
		again.open(index, index.createPage(store.getIdentity(), 1));
		BlockState read = new BlockState();
		// The filter still carries the position page 1 gave it, so the reopened page finds the
		// live record with block id 42.
		assertFalse(again.readBlock(filter, read, new RecordPointer()));
		assertEquals(42, read.getBlockId());
		index.close();
	}

	@Test
	public void aRebuildWhoseLastIncrementalCannotBeFetchedFails() throws Exception {
		// The static field named instance is set by reflection, so that fakes take the place of
		// the database clients for this test.
		Field instance = PeerClientFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// in place of the database: the store has no data files, and fetching its last incremental fails
		instance.set(null, new PeerClientFactory() {
			public OMDataFilePeerClient getOmDataFilePeerClient() {
				return new OMDataFilePeerClientImpl() {
					// No data files are listed for the set, host and device.
					public Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, int offset, int limit) {
						return new Records();
					}
				};
			}

			public IncrementalPeerClient getIncrementalPeerClient() {
				return new IncrementalPeerClientImpl() {
					public Incremental doGetLastSetBaseDevice(Set set, BaseDevice device) throws OMException {
						throw new OMException("database down");
					}
				};
			}
		});
		try {
			Host host = new Host(new Volume(null, "volume"), "host", 0, 0, new Quota(-1L));
			Set set = new Set(host, 0, 0, 0, -1);
			set.setStorageDisk(new StorageDisk(dir.getRoot().getPath()));
			PartitionFileLayer store = new PartitionFileLayer(host, set, new Partition("/dev/sdb1")) {
			};
			// getIndexFile is private, so it is called by reflection to find where the store
			// expects its index; an empty index is created there before the rebuild.
			Method indexFile = PartitionFileLayer.class.getDeclaredMethod("getIndexFile");
			indexFile.setAccessible(true);
			IndexFile index = new IndexFile(store);
			index.create((File) indexFile.invoke(store), null);
			index.close();
			try {
				// The rebuild needs the last incremental, which the fake client refuses with an
				// OMException; the test requires a FileLayerException instead of a normal return.
				store.rebuild();
				fail("a rebuild that could not fetch the last incremental reported success");
			} catch (FileLayerException expected) {
			}
		} finally {
			// Clears the fake factory so later tests in the same JVM do not use it.
			instance.set(null, null);
		}
	}

	@Test
	public void aPageLeftDirtyIsRefused() throws Exception {
		PartitionFileLayer store = store();
		File file = new File(dir.getRoot(), "index");
		IndexFile index = new IndexFile(store);
		index.create(file, null);
		BlockFile page = new BlockFile();
		page.setBlockCount(index.getPageSize());
		index.attachPage(page, null);
		page.allocateBlock(new BlockFilter(), state(7, 1));
		// the page is not saved: its dirty flag stays set on disk
		RandomAccessFile copy = new RandomAccessFile(file, "r");
		// Copies the whole file while the allocation is unsaved; writing the copy back after the
		// save puts the dirty state back at the start of the file.
		byte[] image = new byte[(int) copy.length()];
		copy.readFully(image);
		copy.close();
		page.save();
		index.close();
		RandomAccessFile raw = new RandomAccessFile(file, "rw");
		raw.write(image);
		raw.close();
		index = new IndexFile(store);
		try {
			index.open(file);
			fail("an index file left dirty was opened");
		} catch (DirtyException expected) {
			index.close();
		}
		index = new IndexFile(store);
		// Opened read-only, the index accepts the dirty header, but the page is still checked and
		// refused.
		index.setReadOnly(true);
		index.open(file);
		BlockFile dirty = new BlockFile();
		dirty.setBlockCount(index.getPageSize());
		try {
			dirty.open(index, index.createPage(store.getIdentity(), 0));
			fail("a page left dirty was opened");
		} catch (DirtyException expected) {
		}
	}
}
