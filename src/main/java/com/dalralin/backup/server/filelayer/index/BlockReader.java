package com.dalralin.backup.server.filelayer.index;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.BlockFilter;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.block.BlockRecord;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;

import java.util.Collection;
import java.util.LinkedList;

/**
 * The index side of an open partition store: reads the record of a block, and (for BlockWriter)
 * takes a free record for a new block and points it at the block's data. Records are found
 * through the store's index-page cache and the free-space list kept beside the index file.
 */
public class BlockReader {
	private static final int KEPT = 100;

	private final PartitionFileLayer layer;
	private final IndexFile index;
	private final BlockCache cache;
	private FreeSpaceLayer freeSpace;
	private final LinkedList blocks = new LinkedList();
	private long reads;
	private long allocations;

	public BlockReader(PartitionFileLayer layer) {
		this.layer = layer;
		this.index = layer.getIndex();
		this.cache = layer.getIndexCache();
	}

	/** Reads the record that filter points at. */
	public void readBlock(BlockFilter filter, BlockRecord record, BlockData data) throws FileLayerException {
		// filter.owner is the index page number; the record lies in that page.
		BlockFile page = (BlockFile) cache.acquire(index, (int) filter.owner);
		try {
			data.setRecord(record);
			// A true result means the record is free, which fails the read.
			if (page.readBlock(filter, data.getState(), data.getPointer())) {
				throw new FileLayerException("Record " + filter + " of " + layer.getIdentity() + " is free");
			}
		} finally {
			cache.release(page);
			// Runs in finally, so the record takes whatever state was read even when the read
			// fails. Block number and sequence both come from the block id.
			record.setBlockNumber(data.getState().getBlockId());
			record.setSequence(data.getState().getBlockId());
			record.setLength(data.getState().getLength());
			remember(data);
		}
		// Counted only for reads that did not fail.
		reads++;
	}

	/** Takes a free record for a new block with the given state; filter is set to point at it. */
	public synchronized void allocate(BlockFilter filter, BlockState state) throws FileLayerException {
		FreeSpaceLayer free = getFreeSpace();
		// Negative means no index page has a free record, so a new page is attached.
		long pageNumber = free.takeFirstOffset();
		if (pageNumber < 0) {
			BlockFile page = new BlockFile();
			// An index page holds one record per block, so its count is the index page size.
			page.setBlockCount(index.getPageSize());
			try {
				index.attachPage(page, null);
			} catch (DirtyException e) {
				throw new FileLayerException(e.getMessage(), e);
			}
			page.allocateBlock(filter, state);
			// The new page is always put on the free-space list; a reused page goes back only
			// while isEmpty is false.
			free.addFromCache(page);
			page.save();
		} else {
			BlockFile page = (BlockFile) cache.acquire(index, (int) pageNumber);
			try {
				page.allocateBlock(filter, state);
				if (!page.isEmpty()) {
					free.addFromCache(page);
				}
			} finally {
				cache.release(page);
			}
		}
		allocations++;
	}

	/** Points the record that filter names at the block's data. */
	public void setPointer(BlockFilter filter, RecordPointer pointer) throws FileLayerException {
		// filter must name a record that allocate handed out.
		BlockFile page = (BlockFile) cache.acquire(index, (int) filter.owner);
		try {
			page.writeBlockData(filter, pointer);
		} finally {
			cache.release(page);
		}
	}

	/**
	 * The cursor is opened on first use only, so a reader that never allocates leaves it shut.
	 */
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

	private void remember(BlockData data) {
		blocks.addLast(data.getState().toString() + " at " + data.getPointer());
		if (blocks.size() > KEPT) {
			blocks.removeFirst();
		}
	}

	/** The last records read, as text, oldest first. */
	public Collection getBlocks() {
		return blocks;
	}

	/** Forgets the records read so far and their count. */
	public void flush() {
		// allocations is kept.
		blocks.clear();
		reads = 0;
	}

	public String describe() {
		return "index of " + layer.getIdentity() + ": " + reads + " records read, " + allocations + " allocated";
	}

	/** Saves the free-space list and the index header. */
	public void close() throws FileLayerException {
		// freeSpace is null unless allocate ran.
		if (freeSpace != null) {
			freeSpace.save();
		}
		index.save();
	}
}
