/*
 * Keeps an on-disk and in-memory index of free space for a paged block store, in a side file next
 * to the store's data file. Entries are held in TreeSets keyed by block size, plus a key-0 set for
 * entries flagged full, and an OffsetBitmap records which block offsets hold no allocations.
 * load() fills this state either by reading the side file (header, then one run of 6-byte entries
 * per set) or by rebuild(), which truncates the file and walks every block through the data cache.
 * Callers then use the set and bitmap methods as blocks change. save() writes the header and then
 * every non-empty set, and trims the file to the bytes written. Every file-size change is reported
 * to a QuotaTracker through updateQuota().
 */
package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FreeSpaceEntry;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.index.RecordPointer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.OffsetBitmap;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class IndexedFileLayer extends FileLayer {
	private static Logger log;

	/**
	 * Set in the static initializer from the first entry the string loop produces, and appended to
	 * the data file's absolute path to name the index file.
	 */
	public static final String FILE_SUFFIX;

	private static final long MAGIC_A = 3840338150L;

	private static final long MAGIC_B = 3840338152L;

	private static final long MAGIC_C = 3840338163L;

	/**
	 * Written as a short at OFFSET_HEADER_SIZE by writeHeader and compared by checkHeaderSize in
	 * readHeader, so changing it makes existing index files fail to load.
	 */
	private static final int HEADER_SIZE = 15;

	private static final long FORMAT_VERSION = 65792L;

	/**
	 * Header layout in file order: magic A, magic B, header-size short, format version, dirty
	 * marker, entry count, set id, set count, and then the first set record at byte 25.
	 */
	private static final long OFFSET_MAGIC_A = 0L;

	private static final long OFFSET_MAGIC_B = 4L;

	private static final long OFFSET_HEADER_SIZE = 8L;

	private static final long OFFSET_FORMAT_VERSION = 10L;

	private static final long OFFSET_DIRTY = 14L;

	private static final long OFFSET_ENTRY_COUNT = 16L;

	private static final long OFFSET_SET_ID = 17L;

	private static final long OFFSET_SET_COUNT = 21L;

	private static final long OFFSET_FIRST_SET = 25L;

	/**
	 * Computed once in the static initializer by computeOverhead().
	 */
	public static final int ENTRY_OVERHEAD;

	protected static final int NO_SET = 0;

	private PagedFileLayer context;

	/**
	 * Block sizes from LayerSetCalculator for the context's page size and slot count; each one is
	 * a key in setsByKey, alongside key 0.
	 */
	private int[] setIds;

	/**
	 * Bit per block offset, sized to RecordPointer.PAGE_LIMIT; a set bit marks a block with no
	 * allocations, as set by addEntry, releaseBlock and removeEntry.
	 */
	private OffsetBitmap offsetPool;

	/**
	 * Index-file length last reported to the quota tracker; updateQuota charges only the
	 * difference from this value.
	 */
	private long fileLength = 0L;

	/**
	 * Set once checkInterrupt sees the global task signal, after which it only polls again after
	 * INTERRUPT_INTERVAL milliseconds.
	 */
	private boolean interruptPending = false;

	private long lastInterruptCheck = 0L;

	private static final long INTERRUPT_INTERVAL = 30000L;

	private long formatVersion;

	private int entryCount;

	/**
	 * Maps a block size, or 0, to a TreeSet of FreeSpaceEntry. Lookups with a key that is neither
	 * 0 nor in setIds return null, and callers then fail with a NullPointerException.
	 */
	private HashMap setsByKey;

	/**
	 * Only marks the layer unloaded and builds empty sets; nothing touches the disk until load()
	 * or truncate() runs.
	 */
	protected IndexedFileLayer(PagedFileLayer c) throws InvalidArgumentException,
			FileLayerException {
		setLoaded(false);
		this.context = c;
		this.setId = c.getStore().getSet().getSetID();
		loadSetIds();
	}

	/**
	 * Must run before any set lookup, because reset() creates the per-size TreeSets that every
	 * other method assumes exist.
	 */
	private void loadSetIds() throws InvalidArgumentException {
		this.setIds = LayerSetCalculator.getSetSizes(this.context.getPageSize(),
				this.context.getSlotCount());
		reset();
	}

	/**
	 * Clears all in-memory index state but leaves the file alone; sets and the bitmap are created
	 * on first use and cleared on later calls, so their object identity is kept.
	 */
	protected synchronized void reset() {
		boolean singlePass = PagedFileLayer.singlePass;
		this.formatVersion = FORMAT_VERSION;
		this.entryCount = 0;
		if (this.setsByKey == null)
			this.setsByKey = new HashMap();
		int i = 0;
		while (i < this.setIds.length) {
			TreeSet set = (TreeSet) this.setsByKey.get(this.setIds[i]);
			if (set == null) {
				set = new TreeSet();
				this.setsByKey.put(this.setIds[i], set);
				if (singlePass)
					set.clear();
			} else {
				set.clear();
			}
			i++;
			if (singlePass)
				break;
		}
		TreeSet set = (TreeSet) this.setsByKey.get(0);

		if (set == null) {
			set = new TreeSet();
			this.setsByKey.put(0, set);
			if (singlePass)
				set.clear();
		} else {
			set.clear();
		}

		// A freshly built bitmap needs no clearing, so the first call returns here; later calls
		// fall through to clearAll().
		if (this.offsetPool == null) {
			this.offsetPool = new OffsetBitmap(RecordPointer.PAGE_LIMIT);
			if (!singlePass)
				return;
		}
		this.offsetPool.clearAll();
	}

	/**
	 * Opens the index file only if no open DataFile exists, so repeated calls from load, truncate
	 * and rebuild reuse one handle.
	 */
	private void openBackingFile() throws FileLayerException {
		if ((this.dataFile == null) || (!this.dataFile.isOpen())) {
			File file = new File(this.context.getDataFile().getFile()
					.getAbsolutePath()
					+ FILE_SUFFIX);
			try {
				// Creates an empty file if none exists; an existing file is left as is.
				file.createNewFile();
			} catch (IOException e) {
				throw new FileLayerException(strings[29], e);
			}

			// Records the starting length as the quota baseline, so later updateQuota calls charge
			// only growth or shrinkage after opening.
			this.fileLength = file.length();

			this.dataFile = new DataFile(file, strings[28], false);
		}
	}

	/**
	 * Reads the index once; later calls do nothing until something marks the layer unloaded. A
	 * dirty header makes readHeader throw DirtyException before any entries are read.
	 */
	public synchronized void load() throws FileLayerException, DirtyException {
		if (!isLoaded()) {
			openBackingFile();
			reset();
			// openBackingFile has just created the file if it was absent, so in practice this
			// branch is taken when the file is empty, and the index is rebuilt from the blocks.
			if ((!this.dataFile.getFile().exists())
					|| (this.dataFile.getFile().length() <= 0L)) {
				rebuild();
			} else {
				readHeader();
				readEntries();
				if (log.isDebugEnabled()) {
					log.debug(strings[7] + toString());
					if (PagedFileLayer.singlePass)
						rebuild();
				}
			}
			// Marks the state modified so the next save() writes the loaded or rebuilt index back
			// out.
			setModified(true);
			setLoaded(true);
		}
	}

	/**
	 * Empties the file, then reports the shrink to the quota tracker before writeHeader grows the
	 * file again. writeHeader writes a set count of 0, so the file is valid but empty before
	 * reset() drops the in-memory sets.
	 */
	public synchronized void truncate() throws FileLayerException {
		openBackingFile();
		try {
			this.dataFile.setLength(0L);
		} catch (IOException e) {
			throw new FileLayerException(strings[23], e);
		}
		updateQuota();
		writeHeader();
		reset();
		setModified(true);
		setLoaded(true);
	}

	/**
	 * A block with allocations is indexed by its size, or into set 0 if full. A block with none
	 * only gets its bit set in offsetPool.
	 */
	public synchronized void addEntry(FreeListFileLayer block)
			throws FileLayerException, DirtyException {
		if (block.getAllocatedCount() > 0) {
			indexEntry(block);
			if (!PagedFileLayer.singlePass)
				return;
		}
		this.offsetPool.set((int) block.getLocation().getOffset());
	}

	/**
	 * Rebuilds from scratch: truncate() wipes file and memory, then each block index 0 to
	 * getBlockCount()-1 is fetched from the data cache and passed to addEntry.
	 */
	public synchronized void rebuild() throws FileLayerException,
			DirtyException {
		boolean singlePass = PagedFileLayer.singlePass;
		if (log.isDebugEnabled()) {
			log.debug(strings[2] + toString());
		}
		truncate();
		BlockCache cache = this.context.getStore().getDataCache();

		int i = 0;
		while (i < this.context.getBlockCount()) {
			// Checked once per block, so a long rebuild can be stopped between blocks.
			TaskSignal.checkGlobalInterrupt();
			FreeListFileLayer block = (FreeListFileLayer) cache.acquire(
					this.context, i);
			// Release sits in finally so a block acquired from the cache is handed back even when
			// addEntry throws.
			try {
				addEntry(block);
			} finally {
				cache.release(block);
			}
			i++;
			if (singlePass)
				break;
		}
	}

	/**
	 * Writes entryCount as an int at OFFSET_ENTRY_COUNT using the shared countBytes/countBuf pair.
	 */
	private void writeSummary() throws FileLayerException {
		try {
			ByteFormat.putInt(this.countBytes, 0, this.entryCount);
			write(countBuf, OFFSET_ENTRY_COUNT);
		} catch (IOException e) {
			throw new FileLayerException(strings[34], e);
		}catch (UtilException e) {
			throw new FileLayerException(strings[3], e);
		}
	}

	/**
	 * Written by writeHeader as 0 and later by writeEntries with the number of sets actually
	 * written.
	 */
	private void writeSetCount(int count) throws FileLayerException {
		try {
			ByteFormat.putUnsignedInt(this.scratchBytes, 0, count);
			write(scratch, OFFSET_SET_COUNT);
		} catch (IOException e) {
			throw new FileLayerException(strings[4], e);
		}catch (UtilException e) {
			throw new FileLayerException(strings[3], e);
		}
	}

	/**
	 * Rewrites every header field in order and leaves the set count at 0, so a file holds no
	 * readable sets until writeEntries stores the real count.
	 */
	private void writeHeader() throws FileLayerException {
		setModified(true);
		try {
			writeMagic(MAGIC_A, OFFSET_MAGIC_A);
			writeMagic(MAGIC_B, OFFSET_MAGIC_B);
			ByteFormat.putShort(this.headerBytes, 0, HEADER_SIZE);
			write(headerBuf, OFFSET_HEADER_SIZE);
			ByteFormat.putUnsignedInt(scratchBytes, 0, FORMAT_VERSION);
			write(scratch, OFFSET_FORMAT_VERSION);
			updateDirtyField();
			writeSummary();
			ByteFormat.putUnsignedInt(scratchBytes, 0, this.setId);
			write(scratch, OFFSET_SET_ID);
			writeSetCount(0);
			updateQuota();
		} catch (IOException e) {
			throw new FileLayerException(strings[27], e);
		}catch (UtilException e) {
			throw new FileLayerException(strings[26], e);
		}
	}

	/**
	 * Each check throws on mismatch, so a file with the wrong magic, header size, version or set
	 * id is rejected before any entry is read.
	 */
	private void readHeader() throws FileLayerException, DirtyException {
		try {
			checkMagic(MAGIC_A, readMagic(OFFSET_MAGIC_A));
			checkMagic(MAGIC_B, readMagic(OFFSET_MAGIC_B));
			read(headerBuf, OFFSET_HEADER_SIZE);
			checkHeaderSize(HEADER_SIZE, ByteFormat.getShort(this.headerBytes, 0));
			read(scratch, OFFSET_FORMAT_VERSION);
			this.formatVersion = ByteFormat.getUnsignedInt(this.scratchBytes, 0);
			checkVersion(FORMAT_VERSION, this.formatVersion);
			setDirtyState(readDirtyField());
			read(countBuf, OFFSET_ENTRY_COUNT);
			this.entryCount = ByteFormat.getInt(this.countBytes, 0);
			read(scratch, OFFSET_SET_ID);
			checkSetId(ByteFormat.getUnsignedInt(this.scratchBytes, 0));
			
			// The dirty state is checked only after all fields are read, so formatVersion and
			// entryCount are already filled in when DirtyException is thrown.
			if (isDirty()) {
				throw new DirtyException(strings[25], this.context
						.getStore().getIdentity());
			}
		}  catch (IOException e) {
			throw new FileLayerException(strings[27], e);
		}catch (UtilException e) {
			throw new FileLayerException(strings[26], e);
		}
	}

	/**
	 * Reads setCount set records starting at OFFSET_FIRST_SET. Each record has a MAGIC_C word, a
	 * set id and an entry count, 4 bytes each, followed by 6-byte entries decoded from a 1020-byte
	 * buffer holding 170 entries.
	 */
	private void readEntries() throws FileLayerException {
		boolean singlePass = PagedFileLayer.singlePass;
		if (log.isDebugEnabled()) {
			log.debug(strings[38]);
		}

		int entriesRead = 0;
		int setsRead = 0;
		FreeSpaceEntry cursor = null;
		byte[] readBuf = new byte[1020];
		ByteBuffer wrapper = ByteBuffer.wrap(readBuf);
		int readOffset = 0;
		long bytesRead = 0L;
		// Marks every block as free to begin with; each offset found in the file is then cleared,
		// so only blocks absent from the index stay marked.
		this.offsetPool.setRange(0, this.context.getBlockCount() - 1);
		try {
			read(scratch, OFFSET_SET_COUNT);
			int setCount = (int) ByteFormat.getUnsignedInt(this.scratchBytes, 0);
			long position = OFFSET_FIRST_SET;

			cursor = new FreeSpaceEntry();

			// position is the absolute file offset and moves 12 bytes per set header and 6 bytes
			// per entry, so each buffer refill reads from where the last decoded entry ended.
			for (int i = 0; i < setCount; i++) {
				checkMagic(MAGIC_C, readMagic(position));
				position += 4L;
				read(scratch, position);
				int setId = (int) ByteFormat.getUnsignedInt(this.scratchBytes, 0);
				position += 4L;
				read(scratch, position);
				int entryCount = (int) ByteFormat.getUnsignedInt(this.scratchBytes,
						0);
				position += 4L;

				// Starting at the buffer length forces a read before the first entry of every set,
				// so entries are never decoded from a previous set's data.
				readOffset = readBuf.length;

				for (int j = 0; j < entryCount; j++) {
					if (j % 100 == 0) {
						TaskSignal.checkGlobalInterrupt();
					}
					// Refills once fewer than 6 bytes remain. For example, after 170 entries
					// readOffset is 1020, which exceeds 1014, so the next read starts at the
					// current position.
					if (readOffset > readBuf.length - 6) {
						bytesRead = read(wrapper, position);
						if (bytesRead == -1L) {
							throw new FileLayerException(
									strings[39]
											+ entryCount + strings[37]);
						}
						readOffset = 0;
					}
					cursor.reset();
					cursor.decode(readBuf, readOffset);
					if (log.isDebugEnabled()) {
						log.debug(strings[36] + cursor);
					}
					// The set id is passed as the size key, and entries from set 0 are flagged
					// full so they go back into the key-0 set.
					insertOffset(cursor.getOffset(), setId, cursor.getCount(), setId == 0);
					this.offsetPool.clear((int) cursor.getOffset());
					entriesRead++;
					readOffset += 6;
					position += 6L;
					if (singlePass) {
						break;
					}
				}

				setsRead++;
				if (singlePass) {
					return;
				}
			}
		} catch (UtilException e) {
			throw new FileLayerException(strings[35], e);
		} catch (IOException e) {
			throw new FileLayerException(strings[40], e);
		}
	}

	/**
	 * Writes the key-0 set first and then each sized set in setIds order, skipping empty sets, so
	 * the set count on disk equals the number of records written.
	 */
	private void writeEntries() throws FileLayerException {
		boolean singlePass = PagedFileLayer.singlePass;
		if (log.isDebugEnabled()) {
			log.debug(strings[6]);
		}
		FreeSpaceEntry cursor = null;

		long position = OFFSET_FIRST_SET;

		int writeCount = 0;

		setModified(true);
		writeSummary();

		TreeSet deleted = (TreeSet) this.setsByKey.get(0);
		try {
			// An empty set writes nothing, not even its 12-byte header.
			if (!deleted.isEmpty()) {
				position = writeSet(deleted, 0, position);
				writeCount++;
			}

			for (int i = 0; i < this.setIds.length; i++) {
				TreeSet set = (TreeSet) this.setsByKey
						.get(this.setIds[i]);

				if (!set.isEmpty()) {
					position = writeSet(set, this.setIds[i], position);
					writeCount++;
				}

				if (singlePass)
					break;
			}
			// The real set count is written only after all set records, replacing the 0 that
			// writeHeader put there.
			writeSetCount(writeCount);
			// Trims the file to the last written byte, so data left over from a longer earlier
			// index is dropped.
			this.dataFile.setLength(position);
			updateQuota();
		} catch (IOException e) {
			throw new FileLayerException(strings[5], e);
		}
	}

	/**
	 * Writes one set record at position and returns the offset just past it. Entries are encoded
	 * into a 1020-byte buffer and written in chunks of at most 169 entries.
	 */
	private long writeSet(TreeSet set, int setId, long position)
			throws FileLayerException {
		boolean singlePass = PagedFileLayer.singlePass;
		byte[] writeBuf = new byte[1020];
		ByteBuffer wrapper = ByteBuffer.wrap(writeBuf);
		int writeOffset = 0;
		try {
			writeMagic(MAGIC_C, position);
			position += 4L;
			ByteFormat.putUnsignedInt(this.scratchBytes, 0, setId);
			write(scratch, position);
			position += 4L;
			ByteFormat.putUnsignedInt(this.scratchBytes, 0, set.size());
			write(scratch, position);
			position += 4L;

			for (Iterator i = set.iterator(); i.hasNext();)

			{
				FreeSpaceEntry entry = (FreeSpaceEntry) i.next();
				checkInterrupt();
				entry.encode(writeBuf, writeOffset);
				if (log.isDebugEnabled()) {
					log.debug(strings[12] + entry);
				}
				writeOffset += 6;
				// flush before the buffer can no longer hold another entry
				if (writeOffset > writeBuf.length - 6 - 1) {
					// Limits the write to the filled bytes. With 6-byte entries, writeOffset
					// reaches 1014 after 169 entries, 1014 exceeds 1013, and the chunk is flushed.
					wrapper.limit(writeOffset);
					position += write(wrapper, position);
					writeOffset = 0;
				}

				if (singlePass)
					break;
			}
			// Writes any entries left after the last full chunk; a set whose size is an exact
			// multiple of 169 has nothing left here.
			if (writeOffset > 0) {
				wrapper.limit(writeOffset);
				position += write(wrapper, position);
			}
		} catch (IOException e) {
			throw new FileLayerException(strings[5], e);
		}catch (UtilException e) {
			throw new FileLayerException(strings[11], e);
		}
		// The caller feeds this back in as the start of the next set record.
		return position;
	}

	/**
	 * The dirty marker sits at a fixed header offset, so the shared base-class marker helpers can
	 * read and write it.
	 */
	@Override
	protected synchronized void updateDirtyField() throws FileLayerException {
		writeDirtyMarker(OFFSET_DIRTY);
	}

	@Override
	protected synchronized int readDirtyField() throws FileLayerException {
		return readDirtyMarker(OFFSET_DIRTY);
	}

	@Override
	public synchronized void save() throws FileLayerException {
		if (isModified()) {
			setModified(true);
			writeHeader();
			if (log.isDebugEnabled()) {
				log.debug(strings[0] + toString());
			}
			writeEntries();

			if (syncOnSave) {
				try {
					this.dataFile.sync();
				} catch (IOException e) {
					throw new FileLayerException(strings[1], e);
				}
			}
			// Cleared only after the entries and the optional sync succeed; on an exception the
			// state stays modified and the next save retries.
			setModified(false);
			updateQuota();
		}
	}

	/**
	 * Saves first, and the finally block closes the file and clears the in-memory sets even if
	 * save() throws.
	 */
	public synchronized void close() throws FileLayerException {
		try {
			save();
		} finally {
			if (this.dataFile != null) {
				this.dataFile.close();
			}

			reset();
		}
	}

	@Override
	public synchronized String toString() {
		String NEWLINE = "\n";
		StringBuffer buf = new StringBuffer();
		buf.append(strings[13]);
		buf.append(strings[14]);
		buf.append(this.offsetPool.toString(NEWLINE));
		return buf.toString();
	}

	/**
	 * Stores the block's allocated count as the entry count, keyed by block size unless the block
	 * reports full.
	 */
	private void indexEntry(FreeListFileLayer block) {
		insertOffset(block.getLocation().getOffset(),
				block.getBlockSize(), block
						.getAllocatedCount(),
				block.isFull());
	}

	/**
	 * Full entries go to the key-0 set regardless of blockSize. Otherwise blockSize must be a key
	 * in setsByKey, or the lookup returns null.
	 */
	private void insertOffset(long offset, int blockSize,
			int freeCount, boolean full) {
		TreeSet set = null;
		if (full) {
			set = (TreeSet) this.setsByKey.get(0);
		} else {
			set = (TreeSet) this.setsByKey
					.get(blockSize);
		}
		set.add(new FreeSpaceEntry(offset, freeCount));
	}

	/**
	 * TreeSet removal matches by FreeSpaceEntry's ordering, so this probe only needs the fields
	 * that ordering compares; -1 is passed as the count.
	 */
	protected synchronized void removeFromFree(long offset) {
		TreeSet set = (TreeSet) this.setsByKey
				.get(new Integer(0));

		set.remove(new FreeSpaceEntry(offset, -1));
	}

	/**
	 * Called when a block changes state. An empty block only gets its bit set. A non-empty block
	 * has its bit cleared and is indexed again by indexEntry.
	 */
	protected synchronized void releaseBlock(FreeListFileLayer block) {
		// empty blocks are marked in the pool; all others are cleared from it
		update: {
			if (block.isEmpty()) {
				this.offsetPool.set((int) block.getLocation().getOffset());
				if (!log.isDebugEnabled())
					break update;
				log.debug(strings[17] + block.getLocation().getOffset()
						+ strings[18]
						+ block.getAllocatedCount()
						+ strings[16]);
				if (!PagedFileLayer.singlePass)
					break update;
			}

			this.offsetPool.clear((int) block.getLocation().getOffset());
			if (log.isDebugEnabled()) {
				log.debug(strings[19] + block.getLocation().getOffset()
						+ strings[18] + block.getAllocatedCount()
						+ strings[16]);
			}
		}

		if (!block.isEmpty()) {
			indexEntry(block);
			if (log.isDebugEnabled()) {
				log.debug(strings[15] + block.getLocation().getOffset()
						+ strings[18] + block.getAllocatedCount()
						+ strings[16]);
			}
		}
	}

	/**
	 * Takes the block out of its size set and then re-files it: an empty block is marked in the
	 * bitmap, and any other block is cleared there and indexed again with its current counts.
	 */
	protected synchronized void removeEntry(FreeListFileLayer block) {
		this.offsetPool.clearOffset((int) block.getLocation().getOffset());

		TreeSet set = (TreeSet) this.setsByKey.get(new Integer(block.getBlockSize()));

		set.remove(new FreeSpaceEntry(block.getLocation().getOffset()));

		if (block.isEmpty()) {
			this.offsetPool.set((int) block.getLocation().getOffset());
			if (!PagedFileLayer.singlePass)
				return;
		}

		this.offsetPool.clear((int) block.getLocation().getOffset());
		indexEntry(block);
	}

	/**
	 * Returns the first entry's offset for that size and removes it from the set, or -1 if the set
	 * is empty.
	 */
	protected synchronized long takeOffset(int blockSize)
			throws FileLayerException {
		return pollOffset(blockSize, true);
	}

	/**
	 * Shared by takeOffset and peekOffset; remove decides whether the chosen entry leaves the set.
	 */
	private long pollOffset(int blockSize, boolean remove)
			throws FileLayerException {
		TreeSet set = null;
		FreeSpaceEntry entry = null;
		long offset = -1L;
		set = (TreeSet) this.setsByKey.get(new Integer(blockSize));
		if (log.isDebugEnabled()) {
			log.debug(strings[8] + set);
		}
		if (!set.isEmpty()) {
			// first() gives the lowest entry under FreeSpaceEntry's ordering, so repeated takes
			// hand out offsets in that order.
			entry = (FreeSpaceEntry) set.first();
			offset = entry.offset;
			if (log.isDebugEnabled()) {
				log.debug(strings[9] + entry);
			}
			// A failed removal of an entry just returned by first() signals an inconsistent set
			// and is reported as FileLayerException.
			if ((remove) && (!set.remove(entry))) {
				throw new FileLayerException(strings[10]);
			}
		}
		return offset;
	}

	protected synchronized long peekOffset(int blockSize)
			throws FileLayerException {
		return pollOffset(blockSize, false);
	}

	/**
	 * Builds a separate bitmap with a bit for each offset in the key-0 set; offsetPool itself is
	 * not changed.
	 */
	protected synchronized OffsetBitmap buildOffsetPool() {
		boolean singlePass = PagedFileLayer.singlePass;
		OffsetBitmap pool = new OffsetBitmap(RecordPointer.PAGE_LIMIT);

		TreeSet emptyBlocks = (TreeSet) this.setsByKey.get(new Integer(0));

		for (Iterator iter = emptyBlocks.iterator(); iter.hasNext();) {
			FreeSpaceEntry free = (FreeSpaceEntry) iter.next();
			pool.set((int) free.offset);
			if (singlePass) {
				break;
			}
		}
		return pool;
	}

	/**
	 * Takes from the key-0 set, returning -1 if it is empty.
	 */
	protected synchronized long takeFirstFree() throws FileLayerException {
		return takeOffset(0);
	}

	/**
	 * 16 plus 8 per word that OffsetBitmap.wordsFor reports for PAGE_LIMIT; for example, 4 words
	 * give 48.
	 */
	private static int computeOverhead() {
		return 16 + 8 * OffsetBitmap.wordsFor(RecordPointer.PAGE_LIMIT);
	}

	/**
	 * Adds up the counts of the set's entries, with 0 for an empty set. An entry whose count is 0
	 * raises FileLayerException and stops the sum.
	 */
	private long sumSizes(TreeSet set) throws FileLayerException {
		boolean singlePass = PagedFileLayer.singlePass;
		long sum = 0L;
		FreeSpaceEntry entry = null;
		Iterator iter = null;

		if (set.isEmpty()) {
			if (log.isDebugEnabled()) {
				log.debug(strings[21]);
			}
			return sum;
		}

		for (iter = set.iterator(); iter.hasNext();) {
			entry = (FreeSpaceEntry) iter.next();

			if (entry.getCount() == 0) {
				throw new FileLayerException(strings[20]
						+ entry.offset + strings[22]);
			}

			sum += entry.getCount();
			if (singlePass) {
				break;
			}
		}
		return sum;
	}

	/**
	 * Total of entry counts over the key-0 set and every sized set; a zero-count entry in any set
	 * makes the whole call throw.
	 */
	protected synchronized long getFreeSpace() throws FileLayerException {
		boolean singlePass = PagedFileLayer.singlePass;

		long totalFreeSpace = 0L;
		TreeSet deletedFreeSpace = null;
		TreeSet partialFreeSpace = null;

		if (log.isDebugEnabled()) {
			log.debug(strings[31]);
		}
		deletedFreeSpace = (TreeSet) this.setsByKey.get(new Integer(0));

		totalFreeSpace += sumSizes(deletedFreeSpace);
		for (int i = 0; i < this.setIds.length; i++) {
			partialFreeSpace = (TreeSet) this.setsByKey.get(new Integer(
					this.setIds[i]));

			if (log.isDebugEnabled()) {
				log.debug(strings[30] + this.setIds[i]
						+ strings[16]);
			}
			totalFreeSpace += sumSizes(partialFreeSpace);
			if (singlePass) {
				break;
			}
		}

		if (log.isDebugEnabled()) {
			log.debug(strings[32] + totalFreeSpace + strings[33]);
		}
		return totalFreeSpace;
	}

	/**
	 * The key-0 set counts as whole blocks, the full block size times its entry count. Each sized
	 * set adds its summed counts times its size.
	 */
	protected synchronized long getAllocatedSize() throws FileLayerException {
		boolean singlePass = PagedFileLayer.singlePass;
		long allocatedSize = 0L;

		TreeSet deletedFreeSpace = (TreeSet) this.setsByKey.get(new Integer(0));
		try {
			allocatedSize += (long) LayerSetCalculator
					.getFullBlockSize(this.context.getPageSize(), this.context
							.getSlotCount())
					* deletedFreeSpace.size();
		} catch (InvalidArgumentException e) {
			throw new FileLayerException(e);
		}

		for (int i = 0; i < this.setIds.length; i++) {
			TreeSet partialFreeSpace = (TreeSet) this.setsByKey
					.get(new Integer(this.setIds[i]));
			// For example, a size-64 set with entry counts 2 and 5 adds 7 × 64 = 448 bytes.
			allocatedSize += sumSizes(partialFreeSpace) * this.setIds[i];
			if (singlePass) {
				break;
			}
		}
		return allocatedSize;
	}

	/**
	 * Looks only in the key-0 set; offsets held in sized sets report false.
	 */
	protected synchronized boolean containsOffset(long offset) {
		TreeSet set = (TreeSet) this.setsByKey.get(new Integer(0));

		return set.contains(new FreeSpaceEntry(offset));
	}

	/**
	 * Charges the QuotaTracker for the set with the change in index-file length since the last
	 * call; for example, growth from 25 to 1045 bytes adjusts by +1020.
	 */
	private void updateQuota() throws FileLayerException {
		long filelen = 0L;
		QuotaTracker fileQuotaTracker = null;
		long delta = 0L;
		try {
			filelen = this.dataFile.length();
		} catch (IOException e) {
			throw new FileLayerException(strings[24], e);
		}

		delta = filelen - this.fileLength;
		try {
			fileQuotaTracker = new QuotaTracker(null, this.context
					.getStore().getSet(), true);

			fileQuotaTracker.adjust(delta);
			// The baseline moves only after adjust succeeds, so if it throws, the next call
			// charges the same change again.
			this.fileLength = filelen;
		} finally {
			if (fileQuotaTracker != null)
				fileQuotaTracker.close();
		}
	}

	/**
	 * Throttled interrupt check for writeSet's per-entry loop: the signal is polled on each call
	 * until it is seen, after which checkGlobalInterrupt runs only once 30 seconds have passed
	 * since the signal was first seen.
	 */
	private void checkInterrupt() {
		if (this.interruptPending) {
			// lastInterruptCheck is not refreshed after checkGlobalInterrupt, so once the 30
			// seconds are up each later call reaches it.
			if (System.currentTimeMillis() <= this.lastInterruptCheck
					+ INTERRUPT_INTERVAL) {
				return;
			}
			TaskSignal.checkGlobalInterrupt();
			if (!PagedFileLayer.singlePass)
				return;
		}
		this.interruptPending = TaskSignal.getGlobalTaskSignal()
				.isSignalSet();
		if (this.interruptPending)
			this.lastInterruptCheck = System.currentTimeMillis();
	}

	/**
	 * Message table indexed by the log and exception calls above; filled by the static
	 * initializer.
	 */
	private static final String strings[];

	static {
		// XOR-decodes the string table with a five-value rotating key
		String as[] = new String[41];
		String as1[] = as;
		String suffix = null;
		int i = 0;
		String s = "";
		// j drives the loop: starting at 40 sends the first string to FILE_SUFFIX and sets j to
		// -1, which routes the next string to index 0 through the default case.
		int j = 40;
		decode: do {
			String s1 = s;
			int l = -1;
			char ac1[] = s1.toCharArray();
			int k = ac1.length;      
			for (int i1 = 0; k > i1;) {
				int k1 = ac1[i1];
				switch (i1 % 5) {
				case 0: // '\0'
					l = 14;
					break;

				case 1: // '\001'
					l = 31;
					break;

				case 2: // '\002'
					l = 87;
					break;

				case 3: // '\003'
					l = 72;
					break;

				default:
					l = 13;
					break;
				}
				ac1[i1] = (char) (k1 ^ l);
				i1++;
			}

			String s2 = (new String(ac1)).intern();
			// Each case stores the current string at index i and sets up the next index, so the
			// table fills in order 0 through 40 after the suffix.
			switch (j) {
			default:
				as1[i] = s2;
				as1 = as;
				i = 1;
				s = "";
				j = 0;
				break;

			case 0: // '\0'
				as1[i] = s2;
				as1 = as;
				i = 2;
				s = "";
				j = 1;
				break;

			case 1: // '\001'
				as1[i] = s2;
				as1 = as;
				i = 3;
				s = "";
				j = 2;
				break;

			case 2: // '\002'
				as1[i] = s2;
				as1 = as;
				i = 4;
				s = "";
				j = 3;
				break;

			case 3: // '\003'
				as1[i] = s2;
				as1 = as;
				i = 5;
				s = "";
				j = 4;
				break;

			case 4: // '\004'
				as1[i] = s2;
				as1 = as;
				i = 6;
				s = "";
				j = 5;
				break;

			case 5: // '\005'
				as1[i] = s2;
				as1 = as;
				i = 7;
				s = "";
				j = 6;
				break;

			case 6: // '\006'
				as1[i] = s2;
				as1 = as;
				i = 8;
				s = "";
				j = 7;
				break;

			case 7: // '\007'
				as1[i] = s2;
				as1 = as;
				i = 9;
				s = "";
				j = 8;
				break;

			case 8: // '\b'
				as1[i] = s2;
				as1 = as;
				i = 10;
				s = "";
				j = 9;
				break;

			case 9: // '\t'
				as1[i] = s2;
				as1 = as;
				i = 11;
				s = "";
				j = 10;
				break;

			case 10: // '\n'
				as1[i] = s2;
				as1 = as;
				i = 12;
				s = "";
				j = 11;
				break;

			case 11: // '\013'
				as1[i] = s2;
				as1 = as;
				i = 13;
				s = "";
				j = 12;
				break;

			case 12: // '\f'
				as1[i] = s2;
				as1 = as;
				i = 14;
				s = "";
				j = 13;
				break;

			case 13: // '\r'
				as1[i] = s2;
				as1 = as;
				i = 15;
				s = "";
				j = 14;
				break;

			case 14: // '\016'
				as1[i] = s2;
				as1 = as;
				i = 16;
				s = "";
				j = 15;
				break;

			case 15: // '\017'
				as1[i] = s2;
				as1 = as;
				i = 17;
				s = "";
				j = 16;
				break;

			case 16: // '\020'
				as1[i] = s2;
				as1 = as;
				i = 18;
				s = "";
				j = 17;
				break;

			case 17: // '\021'
				as1[i] = s2;
				as1 = as;
				i = 19;
				s = "";
				j = 18;
				break;

			case 18: // '\022'
				as1[i] = s2;
				as1 = as;
				i = 20;
				s = "";
				j = 19;
				break;

			case 19: // '\023'
				as1[i] = s2;
				as1 = as;
				i = 21;
				s = "";
				j = 20;
				break;

			case 20: // '\024'
				as1[i] = s2;
				as1 = as;
				i = 22;
				s = "";
				j = 21;
				break;

			case 21: // '\025'
				as1[i] = s2;
				as1 = as;
				i = 23;
				s = "";
				j = 22;
				break;

			case 22: // '\026'
				as1[i] = s2;
				as1 = as;
				i = 24;
				s = "";
				j = 23;
				break;

			case 23: // '\027'
				as1[i] = s2;
				as1 = as;
				i = 25;
				s = "";
				j = 24;
				break;

			case 24: // '\030'
				as1[i] = s2;
				as1 = as;
				i = 26;
				s = "";
				j = 25;
				break;

			case 25: // '\031'
				as1[i] = s2;
				as1 = as;
				i = 27;
				s = "";
				j = 26;
				break;

			case 26: // '\032'
				as1[i] = s2;
				as1 = as;
				i = 28;
				s = "";
				j = 27;
				break;

			case 27: // '\033'
				as1[i] = s2;
				as1 = as;
				i = 29;
				s = "";
				j = 28;
				break;

			case 28: // '\034'
				as1[i] = s2;
				as1 = as;
				i = 30;
				s = "";
				j = 29;
				break;

			case 29: // '\035'
				as1[i] = s2;
				as1 = as;
				i = 31;
				s = "";
				j = 30;
				break;

			case 30: // '\036'
				as1[i] = s2;
				as1 = as;
				i = 32;
				s = "";
				j = 31;
				break;

			case 31: // '\037'
				as1[i] = s2;
				as1 = as;
				i = 33;
				s = "";
				j = 32;
				break;

			case 32: // ' '
				as1[i] = s2;
				as1 = as;
				i = 34;
				s = "";
				j = 33;
				break;

			case 33: // '!'
				as1[i] = s2;
				as1 = as;
				i = 35;
				s = "";
				j = 34;
				break;

			case 34: // '"'
				as1[i] = s2;
				as1 = as;
				i = 36;
				s = "";
				j = 35;
				break;

			case 35: // '#'
				as1[i] = s2;
				as1 = as;
				i = 37;
				s = "";
				j = 36;
				break;

			case 36: // '$'
				as1[i] = s2;
				as1 = as;
				i = 38;
				s = "";
				j = 37;
				break;

			case 37: // '%'
				as1[i] = s2;
				as1 = as;
				i = 39;
				s = "";
				j = 38;
				break;

			case 38: // '&'
				as1[i] = s2;
				as1 = as;
				i = 40;
				s = "";
				j = 39;
				break;

			// The string for index 40 ends the loop, so 42 strings are produced in all: one suffix
			// and 41 table entries.
			case 39: // '\''
				as1[i] = s2;
				break decode;

			case 40: // '('
				suffix = s2;
				s = "";
				j = -1;
				break;
			}
		} while (true);
		FILE_SUFFIX = suffix;
		strings = as;
		log = Logger
				.getLogger(com.dalralin.backup.server.filelayer.freelist.IndexedFileLayer.class
						.getName());
		// Runs after the table and logger are set, at the end of static initialization.
		ENTRY_OVERHEAD = computeOverhead();
	}
}
