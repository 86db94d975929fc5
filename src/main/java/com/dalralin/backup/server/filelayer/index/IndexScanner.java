package com.dalralin.backup.server.filelayer.index;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;

import java.util.Map;

/** Walks the pages of an index file and frees the records that belong to one incremental. */
public class IndexScanner {
	private final IndexFile index;
	private final BlockCache cache;
	private FreeSpaceLayer freeSpace;

	public IndexScanner(PartitionFileLayer layer) {
		this.index = layer.getIndex();
		this.cache = layer.getIndexCache();
	}

	public IndexFile getFileLayer() {
		return index;
	}

	/** The number of records in a page. */
	public int getBucketCount() {
		// One record per block of the page, so the page size is the record count.
		return index.getPageSize();
	}

	/**
	 * Frees the records of page pageNumber owned by incrementalID; each freed record's state is
	 * put in blocks with the pointer to its data. Returns the number of records freed.
	 */
	public int scanBlocks(long pageNumber, long incrementalID, Map blocks) throws FileLayerException {
		BlockFile page = (BlockFile) cache.acquire(index, (int) pageNumber);
		try {
			int count = page.collectBlocks(incrementalID, blocks);
			// The free-space list is opened and changed only when a record was freed.
			if (count > 0) {
				FreeSpaceLayer free = getFreeSpace();
				free.removeFromCache(page);
			}
			return count;
		} finally {
			// The page is released even when collecting fails.
			cache.release(page);
		}
	}

	private FreeSpaceLayer getFreeSpace() throws FileLayerException {
		if (freeSpace == null) {
			try {
				index.openCursor();
			} catch (DirtyException e) {
				throw new FileLayerException(e.getMessage(), e);
			}
			freeSpace = index.getCursor();
		}
		return freeSpace;
	}

	public void close() throws FileLayerException {
		// freeSpace is null unless some scan freed a record.
		if (freeSpace != null) {
			freeSpace.save();
		}
		index.save();
	}
}
