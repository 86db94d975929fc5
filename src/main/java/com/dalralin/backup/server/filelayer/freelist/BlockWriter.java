package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.BlockFilter;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.block.BlockRecord;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.index.BlockReader;
import com.dalralin.backup.server.filelayer.index.BlockState;
import com.dalralin.backup.server.filelayer.index.RecordPointer;
import com.dalralin.backup.server.filelayer.partition.PartitionCursor;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.util.InvalidArgumentException;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;

/**
 * The data side of an open partition store. writeBlock either reads a stored block into a buffer
 * (existing true: data holds the pointer that BlockReader.readBlock found) or stores the buffer's
 * bytes, from offset to its limit, as a new block: it takes an index record, puts the bytes in a
 * free slot of the smallest size class that holds them, and points the record at the slot.
 */
public class BlockWriter {
	/**
	 * Cap on the statistics list, so a long run keeps only the newest 100 entries.
	 */
	private static final int KEPT = 100;

	private final PartitionFileLayer layer;
	private final PartitionCursor chunks;
	private final BlockCache cache;
	private BlockReader index;
	/**
	 * Filled only after enableStatistics.
	 */
	private final LinkedList blocks = new LinkedList();
	private long reads;
	private long writes;
	private boolean statistics;

	public BlockWriter(PartitionFileLayer layer) {
		this.layer = layer;
		this.chunks = layer.newCursor();
		this.cache = layer.getDataCache();
	}

	/** The block size of the store's data files. */
	public int getBlockSize() throws FileLayerException {
		// The first chunk's page size is used for the whole store, so every chunk must share it.
		return chunks.getChunk(0).getPageSize();
	}

	public int getEncryptionType() {
		return layer.getSet().getEncryptionType();
	}

	public void writeBlock(BlockData data, BlockFilter filter, boolean existing, ByteBuffer buffer, int offset,
			long sequence) throws FileLayerException {
		if (existing) {
			readData(data, filter, buffer, offset);
		} else {
			storeData(data, filter, buffer, offset, sequence);
		}
	}

	private void readData(BlockData data, BlockFilter filter, ByteBuffer buffer, int offset) throws FileLayerException {
		RecordPointer pointer = data.getPointer();
		int length = data.getState().getLength();
		// Checked against capacity, not limit, because the limit is reset below to fit the block.
		if (offset + length > buffer.capacity()) {
			throw new FileLayerException("A buffer of " + buffer.capacity() + " bytes cannot take a block of " + length);
		}
		PagedFileLayer chunk = chunks.getChunk(pointer.fileNumber);
		FreeListFileLayer page = (FreeListFileLayer) cache.acquire(chunk, (int) pointer.offset);
		try {
			// The buffer must be array-backed. arrayOffset is added so a sliced buffer is read
			// into its own window.
			page.readBlock(pointer, filter, true, buffer.array(), buffer.arrayOffset() + offset, length);
		} finally {
			cache.release(page);
		}
		// The limit is set before the position: setting position first would throw whenever offset
		// lies past the old limit.
		buffer.limit(offset + length);
		buffer.position(offset);
		BlockRecord record = data.getRecord();
		// The record may be null or lack a DataBlock. When it has one, the block is told where the
		// bytes now lie in the buffer.
		if (record != null && record.getDataBlock() != null) {
			DataBlock block = record.getDataBlock();
			block.dataOffset = offset;
			block.length = length;
			block.dataSize = length;
		}
		reads++;
	}

	/**
	 * Synchronized so that two stores cannot take the same record or slot. readData does not take
	 * this lock.
	 */
	private synchronized void storeData(BlockData data, BlockFilter filter, ByteBuffer buffer, int offset, long sequence)
			throws FileLayerException {
		// Bytes stored run from offset to the limit, e.g. limit 4096 and offset 16 store 4080
		// bytes.
		int length = buffer.limit() - offset;
		BlockState state = data.getState();
		// The state is filled before allocate so the new record is written with it. allocate also
		// sets filter to point at the record.
		state.setFree(false);
		state.setDeleted(false);
		state.setBlockId(sequence);
		state.setLength(length);
		getIndex().allocate(filter, state);

		PagedFileLayer chunk = chunks.getLastChunk();
		// A new chunk starts when the last one has hit its limit or holds its full count of pages.
		if (chunk.isLimitReached() || chunk.getPageCount() >= chunk.getChunkSize()) {
			chunk = chunks.appendChunk(null);
		}
		FreeListFileLayer page = takePage(chunk, sizeFor(chunk, length));
		RecordPointer pointer = data.getPointer();
		// The pointer names the chunk's data file and the page; slot is reset to 0 before
		// writeBlock receives it.
		pointer.fileNumber = chunk.getDataFileId();
		pointer.offset = page.getPageId();
		pointer.slot = 0;
		try {
			page.writeBlock(pointer, filter, buffer.array(), buffer.arrayOffset() + offset, length);
			// The chunk cursor is told about the page only after the write succeeded. The cache
			// release in finally runs either way.
			chunk.getCursor().releaseBlock(page);
		} finally {
			cache.release(page);
		}
		// Runs only after the data write, so the record is pointed at a slot that holds the bytes.
		getIndex().setPointer(filter, pointer);
		if (statistics) {
			blocks.addLast(state + " at " + pointer);
			if (blocks.size() > KEPT) {
				blocks.removeFirst();
			}
		}
		writes++;
	}

	/** The smallest size class of the chunk that holds length bytes. */
	private static int sizeFor(PagedFileLayer chunk, int length) throws FileLayerException {
		try {
			int[] sizes = LayerSetCalculator.getSetSizes(chunk.getPageSize(), chunk.getSlotCount());
			for (int i = 0; i < sizes.length; i++) {
				if (sizes[i] >= length) {
					return sizes[i];
				}
			}
		} catch (InvalidArgumentException e) {
			throw new FileLayerException(e.getMessage(), e);
		}
		throw new FileLayerException("A block of " + length + " bytes is larger than the block size " + chunk.getPageSize());
	}

	/** A page of the size class with a free slot: a partly used one, else a wholly free one, else a new one. */
	private FreeListFileLayer takePage(PagedFileLayer chunk, int size) throws FileLayerException {
		IndexedFileLayer free;
		try {
			chunk.loadCursor();
			free = chunk.getCursor();
		} catch (DirtyException e) {
			throw new FileLayerException(e.getMessage(), e);
		} catch (InvalidArgumentException e) {
			throw new FileLayerException(e.getMessage(), e);
		}
		// A negative result means no page of this class has a free slot.
		long pageNumber = free.takeOffset(size);
		if (pageNumber < 0) {
			pageNumber = free.takeFirstFree();
		}
		if (pageNumber < 0) {
			// A new page is configured with the chunk's geometry, allocated to the class and
			// saved. It is then fetched through the cache like any other page.
			FreeListFileLayer page = new FreeListFileLayer();
			page.configure(chunk.getPageSize(), chunk.getEntriesPerPage());
			chunk.allocatePage(page, size, null);
			page.save();
			pageNumber = page.getPageId();
		}
		FreeListFileLayer page = (FreeListFileLayer) cache.acquire(chunk, (int) pageNumber);
		// A wholly free page may still carry another class. It is cut to this class with the block
		// count from the chunk's page index.
		if (page.getBlockSize() != size) {
			Integer count = (Integer) chunk.getPageIndex().get(Integer.valueOf(size));
			page.resize(size, count.intValue());
		}
		return page;
	}

	/**
	 * The index side is only created by the first store, so a writer that only reads never opens
	 * it.
	 */
	private BlockReader getIndex() {
		if (index == null) {
			index = new BlockReader(layer);
		}
		return index;
	}

	/** Starts keeping the last blocks stored, for getBlocks. */
	public void enableStatistics() {
		statistics = true;
	}

	/** The last blocks stored, as text, oldest first. */
	public Collection getBlocks() {
		// The live list, not a copy; it changes as blocks are stored.
		return blocks;
	}

	public String describe() {
		return "data of " + layer.getIdentity() + ": " + reads + " blocks read, " + writes + " stored";
	}

	/** Saves the index records and the data files' free lists and headers. */
	public void close() throws FileLayerException {
		// index is null unless a block was stored, and then there is nothing of it to save.
		if (index != null) {
			index.close();
		}
		chunks.saveChunks();
	}
}
