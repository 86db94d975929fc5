/*
 * Manages a paged data file: a fixed binary header followed by equally sized pages, with a cursor
 * of type IndexedFileLayer that tracks which pages are allocated or free. create() truncates the
 * file and writes a fresh header, while open() and refresh() read an existing header back and
 * rebuild the derived page index. allocatePage() appends pages, trimTrailingPages() releases
 * trailing pages and shrinks the file, and growPageCount() raises the count to match the file
 * length. Every change to the page count is written back to the header at once, and close() saves
 * and then resets the in-memory header to unset values.
 */
package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.DataPage;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer2;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.PageType;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreKey;
import com.dalralin.backup.server.filelayer.index.RecordPointer;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.net.NetProtocol;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.OffsetBitmap;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

public class PagedFileLayer extends FileLayer2 {
	private static Logger log = Logger.getLogger(PagedFileLayer.class);
	public static final String signature;
	private static final long headerMagic = 0xE6ECE4F4L;

	/**
	 * Header layouts whose dataStart is at least this value get a footer magic at basePageOffset,
	 * and their pages start 4 bytes later (see getBaseOffset).
	 */
	private static final long dataStartOffset = 0x00040100L;
	private static final long defaultDataStart = dataStartOffset;


	private static final long versionMagic = 0xE6ECE4E8L;
	private static final long footerMagic = 0xF0E7F4E2L;

	/**
	 * Stored at headerSizeOffset and compared against the stored value when a header is read.
	 */
	private static final int headerSize = 50;

	protected static final long magicOffset = 0; // size: 4
	protected static final long versionOffset = 4; // 4

	protected static final long headerSizeOffset = 8; // 2
	protected static final long dataStartFieldOffset = 10; // 4
	private static final long dirtyFieldOffset = 14; // 2
	private static final long rootOffset = 16; // 4
	private static final long dataFileIdOffset = 20; // 2
	private static final long slotCountOffset = 22; // 2
	private static final long pageSizeOffset = 24; // 2
	private static final long chunkSizeOffset = 26; // 2
	private static final long userHeaderOffset = 28; // 20
	private static final long pageByteSizeOffset = 48; // 4
	private static final long pageCountOffset = 52;
	private static final long reservedOffset = 56;

	/**
	 * The entry overhead of IndexedFileLayer is added to this value to reach the first byte where
	 * the footer magic or the pages begin.
	 */
	protected static final long firstPageOffset = 0x3C;
	protected static final long basePageOffset = firstPageOffset
			+ IndexedFileLayer.ENTRY_OVERHEAD;

	protected static final long extendedBaseOffset = basePageOffset + 4;
	protected static final long defaultBaseOffset = basePageOffset;

	/**
	 * Set to Long.MAX_VALUE by resetHeader, so a layer with no header read yet uses the extended
	 * base offset.
	 */
	private long dataStart;
	private int dataFileId;
	private int pageSize;
	private int entriesPerPage;
	private int chunkSize;
	private byte[] userHeader;
	private int slotCount;

	/**
	 * Lazily created and loaded by loadCursor; it answers every allocation, free-space and size
	 * question in this class.
	 */
	private IndexedFileLayer cursor;

	/**
	 * Maps a block size (Integer) to the number of blocks of that size in one page (Integer);
	 * rebuilt from slotCount and pageSize on create and reopen, never read from the file.
	 */
	private Map pageIndex;

	/**
	 * When true, readHeader accepts a header whose sync flag is set instead of throwing
	 * DirtyException.
	 */
	private boolean ignoreDirty = false;

	private boolean syncOnSave = true;

	private boolean forceFlush = false;

	/**
	 * Mutable global flag; each method that reads it copies it into a local first, so one call
	 * sees a single value throughout.
	 */
	public static boolean singlePass;

	/**
	 * Message fragments filled by the static initializer and used to build exception and log text.
	 */
	private static final String[] strings;

	public PagedFileLayer(PartitionFileLayer parent) throws FileLayerException {
		super(parent);
		resetHeader();
	}

	@Override
	public synchronized void checkPageIndex(long index)
			throws FileLayerException {
		// Only the upper bound is checked; the message is built from the page index, the data file
		// id, the partition device path and the set id.
		if (index >= getPageCount())
			throw new FileLayerException(strings[31]
					+ new Long(index).toString()
					+ strings[29] + this.dataFileId
					+ strings[25]
					+ this.backupContext.getPartition().getDevicePath() + strings[28]
					+ this.backupContext.getSet().getSetID() + strings[30]);
	}

	public synchronized int getPageSize() {
		return this.pageSize;
	}

	public synchronized int getChunkSize() {
		return this.chunkSize;
	}

	public synchronized byte[] getUserHeader() {
		return this.userHeader;
	}

	public synchronized int getSlotCount() {
		return this.slotCount;
	}

	public synchronized int getEntriesPerPage() {
		return this.entriesPerPage;
	}

	@Override
	public synchronized int getPageByteSize() {
		return this.pageByteSize;
	}

	public synchronized long getDataStart() {
		return this.dataStart;
	}

	public synchronized boolean isPageAllocated(long inPage)
			throws FileLayerException, DirtyException, InvalidArgumentException {
		// Loads the cursor on first use, so this and the similar getters below can throw load
		// errors even though they only read.
		if (this.cursor == null) {
			loadCursor();
		}
		return this.cursor.containsOffset(inPage);
	}

	public synchronized int getDataFileId() {
		return this.dataFileId;
	}

	public synchronized String getCursorInfo() throws FileLayerException,
			DirtyException, InvalidArgumentException {
		if (this.cursor == null) {
			loadCursor();
		}
		return this.cursor.toString();
	}

	public synchronized long getCursorOffset() throws FileLayerException,
			DirtyException, InvalidArgumentException {
		if (this.cursor == null) {
			loadCursor();
		}
		return this.cursor.getFreeSpace();
	}

	/**
	 * With zero pages this is the base offset, otherwise base + pageCount * pageByteSize; for
	 * example, 3 pages of 4096 bytes end at base + 12288.
	 */
	public synchronized long getEndOffset() {
		if (getPageCount() == 0) {
			return getPageOffset(0L);
		}
		return getPageOffset(getPageCount() - 1L) + getPageByteSize();
	}

	public synchronized long getTotalBytes() throws FileLayerException,
			DirtyException, InvalidArgumentException {
		if (this.cursor == null) {
			loadCursor();
		}
		return this.cursor.getAllocatedSize();
	}

	public synchronized long getCapacity() throws FileLayerException,
			InvalidArgumentException {
		// The cast makes the multiplication by the page count happen in long arithmetic, so large
		// files do not overflow int.
		return (long) LayerSetCalculator.computeCapacity(getSlotCount(),
				getPageSize()) * getPageCount();
	}

	public synchronized double getFillRatio() throws FileLayerException,
			DirtyException, InvalidArgumentException {
		long totalBytes = getTotalBytes();
		long capacity = getCapacity();

		// Returns 0.0 whenever either value is zero, which also avoids dividing by a zero
		// capacity; for example, 500 used of 2000 gives 0.25.
		return ((totalBytes != 0L) && (capacity != 0L)) ? (double) totalBytes / capacity
				: 0.0D;
	}

	public synchronized boolean isLimitReached() {
		// Only exact equality with RecordPointer.PAGE_LIMIT counts as the limit.
		if (this.pageCount == RecordPointer.PAGE_LIMIT) {
			return true;
		}
		return false;
	}

	@Override
	public synchronized String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(strings[7]).append(this.dataFileId)
				.append(strings[9]);
		sb.append(super.toString());
		sb.append(strings[10]).append(
				this.pageByteSize).append("\n");
		sb.append(strings[8]).append(this.pageCount)
				.append("\n");
		sb.append(strings[5]).append(this.pageSize)
				.append("\n");
		sb.append(strings[3]).append(this.chunkSize)
				.append("\n");
		sb.append(strings[4]).append(
				ByteFormat.toHex(this.userHeader)).append("\n");
		sb.append(strings[6]).append(this.slotCount)
				.append("\n");
		return sb.toString();
	}

	@Override
	public synchronized void close() throws FileLayerException {
		// save() runs first so the page count reaches the file before anything is closed; the
		// finally block still releases the files and resets state if save or the cursor close
		// throws.
		try {
			save();
			if (this.cursor != null)
				this.cursor.close();
		} finally {
			if (this.backingFile != null) {
				this.backingFile.close();
			}

			if (log.isDebugEnabled()) {
				log.debug(strings[11]);
			}
			if ((this.cursor != null) && (this.cursor.getDataFile() != null)) {
				this.cursor.getDataFile().close();
			}
			// Dropping the cursor and resetting the header leave the object uninitialized, so a
			// later open() or create() starts from clean sentinels.
			this.cursor = null;
			resetHeader();
		}
	}

	public synchronized void create(long newRoot, OMDataFile df, File file,
			int pageSize, int chunkSize, byte[] userHeader, int slotCount,
			boolean limited, QuotaTracker tracker) throws InvalidArgumentException,
			FileLayerException {
		ensureOpen();
		// A new file always uses the extended layout, so writeHeader adds the footer magic and
		// pages start at extendedBaseOffset.
		this.dataStart = defaultDataStart;
		// The id is checked by RecordPointer.checkFileNumber before it is stored; the header is
		// only written afterwards in openHeader.
		setDataFileId((int) df.getDataFileID());
		openFile(file, false);
		openHeader(newRoot, pageSize, chunkSize, userHeader, slotCount,
				limited);
		// With zero pages the end offset equals the base offset, so the tracker is charged for the
		// header area only.
		if (tracker != null)
			tracker.updateUsage(getEndOffset());
	}

	public synchronized void open(File file) throws FileLayerException,
			DirtyException {
		ensureOpen();
		openFile(file, true);
		reopen();
	}

	public synchronized void refresh() throws FileLayerException,
			DirtyException {
		ensureOpen();
		reopen();
	}

	/**
	 * Releases trailing pages and shrinks the file. For example, with 10 pages where pages 7 to 9
	 * are set in the cursor's offset pool, marker is 6, pages 9, 8 and 7 are removed from the free
	 * list, the file is cut at the offset of page 7, the count becomes 7 and 3 is returned.
	 */
	public synchronized int trimTrailingPages() throws FileLayerException,
			DirtyException, InvalidArgumentException {
		boolean singlePass = PagedFileLayer.singlePass;
		int freedPages = 0;
		if (this.cursor == null) {
			loadCursor();
		}
		long marker = findLastUsedPage();
		// Returns 0 without touching the file when the last page is itself in use.
		if (marker == getPageCount() - 1) {
			return freedPages;
		}
		for (long i = getPageCount() - 1; ((i >= 0) && (i > marker)); i -= 1L) {
			this.cursor.removeFromFree(i);
			freedPages++;
			
			if(singlePass)
				break;
		}
		// Truncation and the new page count use marker even when the loop above stopped early; the
		// count is then written to the header.
		truncateAfter(marker);
		setPageCount((int) marker + 1);
		flushPageCount();
		return freedPages;
	}

	@Override
	public synchronized void save() throws FileLayerException {
		boolean singlePass = PagedFileLayer.singlePass;
		// Nothing is written when the layer is unmodified; otherwise the page count goes to the
		// header first, and the backing file is flushed only when flushOnSave is set.
		if (isModified()) {
			flushPageCount();
			if (this.flushOnSave)
				try {
					this.backingFile.flush();
				} catch (IOException e) {
					throw new FileLayerException(strings[2], e);
				}
			if (this.syncOnSave) {
				if (this.forceFlush) {
					setSyncOnSave(false);
					if (!singlePass)
						return;
				}
				setSyncOnSave(true);
				if (!singlePass)
					return;
			}
			setSyncOnSave(false);
		}
	}

	public synchronized IndexedFileLayer getCursor() throws FileLayerException {
		ensureLoaded();
		return this.cursor;
	}

	protected synchronized FreeListFileLayer allocatePage(
			FreeListFileLayer inLayer, int blockSize, QuotaTracker tracker)
			throws FileLayerException {
		// The new page takes the index equal to the current page count, so pages are always
		// appended and indexes stay contiguous from 0.
		DataPage data = createPage(this.backupContext.getIdentity(), getPageCount());
		// blockSize must be a key of pageIndex; a missing key makes get() return null and the
		// unboxing throws NullPointerException.
		int blockCount = ((Integer) this.pageIndex.get(new Integer(blockSize)))
				.intValue();
		inLayer.reset(data, this, getPageOffset(data.getIndex()), blockSize, blockCount);
		// The count is raised only after the layer is reset, and written to the header at once, so
		// the header matches the pages handed out.
		this.pageCount += 1;
		flushPageCount();
		if (tracker != null)
			tracker.updateUsage(getPageByteSize());
		return inLayer;
	}

	protected synchronized long getBaseOffset() {
		// The extended base sits 4 bytes past basePageOffset, leaving room for the footer magic
		// written there by writeHeader.
		return this.dataStart >= dataStartOffset ? extendedBaseOffset
				: defaultBaseOffset;
	}

	public synchronized long getPageOffset(long index) {
		// Pages are laid out back to back; for example, with a page byte size of 4096 page 2
		// starts at base + 8192.
		return getBaseOffset() + index * this.pageByteSize;
	}

	protected synchronized void initialize(long rootOffset, int dataFileId,
			int pageSize, int chunkSize, byte[] userHeader, int slotCount,
			boolean dirty) throws InvalidArgumentException, FileLayerException {
		ensureOpen();
		setDataFileId(dataFileId);
		openHeader(rootOffset, pageSize, chunkSize, userHeader, slotCount,
				dirty);

	}

	protected synchronized long findLastUsedPage() {
		boolean singlePass = PagedFileLayer.singlePass;
		// Walks backward from the last page while its bit is set in the cursor's offset pool; the
		// result is the last page whose bit is clear, or -1 when every page is set or there are no
		// pages.
		long marker = getPageCount() - 1;
		// Requires a non-null cursor; trimTrailingPages loads it before calling this.
		OffsetBitmap bitmap = this.cursor.buildOffsetPool();
		while ((marker >= 0) && (bitmap.isSet((int) marker))) {
			marker -= 1L;
			if (singlePass)
				break;
		}
		return marker;
	}

	protected synchronized void truncateAfter(long page)
			throws FileLayerException {
		// The file ends right after the given page; passing -1 cuts it back to the base offset,
		// leaving only the header area.
		long truncPoint = getPageOffset(page + 1L);
		try {
			this.backingFile.setLength(truncPoint);
		} catch (IOException e) {
			throw new FileLayerException(strings[14], e);
		}
	}

	protected synchronized Map getPageIndex() {
		return this.pageIndex;
	}

	private void resetHeader() {
		// Sentinel -1 values mark each header field as unread until a header is created or read.
		this.rootValue = -1L;
		this.pageSize = -1;
		this.chunkSize = -1;
		this.userHeader = new byte[20];
		Arrays.fill(this.userHeader, (byte) 0);
		this.slotCount = -1;
		this.pageByteSize = -1;
		this.pageCount = -1;
		this.dataStart = Long.MAX_VALUE;
		setInitialized(false);
	}

	private void openHeader(long newRoot, int pageSize, int chunkSize,
			byte[] userHeader, int slotCount, boolean limited)
			throws InvalidArgumentException, FileLayerException {
		try {
			// The file is emptied before anything is written, and the length and position are
			// checked to confirm it, so no bytes of an older file survive under the new header.
			this.backingFile.setLength(0L);
			if ((this.backingFile.length() != 0L)
					|| (this.backingFile.getPosition() != 0L))
				throw new FileLayerException(strings[0]);
		} catch (IOException e) {
			throw new FileLayerException(strings[1], e);
		}
		setSyncOnSave(true);

		this.syncOnSave = false;

		setRootOffset(newRoot);
		setChunkSize(chunkSize);
		setUserHeader(userHeader);
		// slotCount must be set before setPageSize, because setPageSize derives entriesPerPage
		// from both values.
		setSlotCount(slotCount);
		setPageSize(pageSize);

		// pageByteSize and the page index are computed from slotCount and pageSize, so both must
		// already be set.
		this.pageByteSize = LayerSetCalculator.computePageByteSize(
				this.slotCount, this.pageSize);
		this.pageIndex = LayerSetCalculator.buildPageIndex(this.slotCount,
				this.pageSize);
		setPageCount(0);
		writeHeader();
		// A created file gets a new, unloaded cursor; open() leaves the cursor to be built lazily.
		this.cursor = new IndexedFileLayer(this);

		setInitialized(true);
	}

	private void writeHeader() throws FileLayerException {
		// Wraps the 20-byte userHeader array so writeBuffer writes it directly at
		// userHeaderOffset.
		ByteBuffer sigBuffer = ByteBuffer.wrap(this.userHeader);
		try {
			writeMagic(headerMagic, magicOffset);
			writeMagic(versionMagic, versionOffset);
			ByteFormat.writeInt(this.intBuffer, 0, headerSize);
			writeIntField(this.intField, headerSizeOffset);
			ByteFormat.writeLong(this.longBuffer, 0, this.dataStart);
			writeLongField(this.longField, dataStartFieldOffset);
			// The dirty field holds the limit value, which readHeader reads back through setLimit.
			ByteFormat.writeInt(this.intBuffer, 0, getLimit());
			writeIntField(this.intField, dirtyFieldOffset);
			ByteFormat.writeLong(this.longBuffer, 0, this.rootValue);
			writeLongField(this.longField, rootOffset);

			ByteFormat.writeInt(this.intBuffer, 0, this.dataFileId);
			writeIntField(this.intField, dataFileIdOffset);

			ByteFormat.writeInt(this.intBuffer, 0, this.slotCount);
			writeIntField(this.intField, slotCountOffset);

			ByteFormat.writeInt(this.intBuffer, 0, this.pageSize);
			writeIntField(this.intField, pageSizeOffset);

			ByteFormat.writeInt(this.intBuffer, 0, this.chunkSize);
			writeIntField(this.intField, chunkSizeOffset);

			writeBuffer(sigBuffer, userHeaderOffset);
			ByteFormat.writeLong(this.longBuffer, 0,
					this.pageByteSize);
			writeLongField(this.longField, pageByteSizeOffset);
			ByteFormat.writeLong(this.longBuffer, 0, this.pageCount);
			writeLongField(this.longField, pageCountOffset);

		} catch (IOException e) {
			throw new FileLayerException(strings[12], e);
		} catch (UtilException e) {
			throw new FileLayerException(strings[13], e);
		}
		// Written after the main fields, and only for the extended layout; readHeader checks the
		// same condition before verifying it.
		if (this.dataStart >= dataStartOffset)
			writeMagic(footerMagic, basePageOffset);
	}

	private void readHeader() throws FileLayerException, DirtyException {
		ByteBuffer sigBuffer = ByteBuffer.wrap(this.userHeader);
		try {
			verifyMagic(headerMagic, magicOffset);
			verifyMagic(versionMagic, versionOffset);
			// The stored header size is read before dataStart but only compared after dataStart
			// has been checked.
			readIntField(this.intField, headerSizeOffset);
			int storedHeaderSize = ByteFormat.readInt(this.intBuffer, 0);
			readLongField(this.longField, dataStartFieldOffset);
			this.dataStart = ByteFormat.readLong(this.longBuffer, 0);
			checkDataStart(defaultDataStart, this.dataStart);
			verifyInt(headerSize, storedHeaderSize);
			readIntField(this.intField, dirtyFieldOffset);

			setLimit(ByteFormat.readInt(this.intBuffer, 0));
			// The sync flag is kept in syncOnSave, and a second readSyncFlag call below decides
			// whether the file counts as dirty.
			this.syncOnSave = readSyncFlag();

			readLongField(this.longField, rootOffset);
			setRootOffset(ByteFormat.readLong(this.longBuffer, 0));

			readIntField(this.intField, dataFileIdOffset);
			setDataFileId(ByteFormat.readInt(this.intBuffer, 0));

			// Read before the page size for the same reason as in openHeader: setPageSize uses
			// slotCount.
			readIntField(this.intField, slotCountOffset);
			setSlotCount(ByteFormat.readInt(this.intBuffer, 0));

			readIntField(this.intField, pageSizeOffset);
			try {
				setPageSize(ByteFormat.readInt(this.intBuffer, 0));
			} catch (InvalidArgumentException e) {
				throw new FileLayerException(strings[26], e);
			}

			readIntField(this.intField, chunkSizeOffset);
			try {
				setChunkSize(ByteFormat.readInt(this.intBuffer, 0));
			} catch (InvalidArgumentException e) {
				throw new FileLayerException(strings[23], e);
			}

			readBuffer(sigBuffer, userHeaderOffset);
			readLongField(this.longField, pageByteSizeOffset);
			// Stored as a long but held as an int.
			this.pageByteSize = (int) ByteFormat
					.readLong(this.longBuffer, 0);
			readLongField(this.longField, pageCountOffset);
			setPageCount((int) ByteFormat.readLong(this.longBuffer, 0));

			if ((readSyncFlag()) && (!this.ignoreDirty)) {
				// The longer message naming the partition device path and the set id is used only
				// when both are known; otherwise only the data file id is given.
				if ((this.backupContext.getPartition() != null)
						&& (this.backupContext.getSet() != null))
					throw new DirtyException(strings[24]
							+ this.dataFileId + strings[25]
							+ this.backupContext.getPartition().getDevicePath()
							+ strings[22] + this.backupContext.getSet().getSetID()
							+ strings[21], this.backupContext.getIdentity());

				throw new DirtyException(strings[24] + this.dataFileId + strings[21], this.backupContext.getIdentity());
			}
		} catch (IOException e) {
			throw new FileLayerException(strings[27]);
		} catch (UtilException e) {
			throw new FileLayerException(strings[20]);
		}
		if (this.dataStart >= dataStartOffset)
			verifyMagic(footerMagic, basePageOffset);
	}

	public synchronized void loadCursor() throws FileLayerException,
			DirtyException, InvalidArgumentException {
		// Creates the cursor if needed, then loads it once; later calls find it loaded and do
		// nothing.
		ensureCursor();

		if (!this.cursor.isLoaded()) {
			this.cursor.load();
		}
	}

	public synchronized void ensureCursor() throws FileLayerException,
			InvalidArgumentException {
		if (this.cursor == null) {
			this.cursor = new IndexedFileLayer(this);
		}
	}

	private void reopen() throws FileLayerException, DirtyException {
		// The count is zeroed first and then replaced by the value read from the header.
		setPageCount(0);
		readHeader();
		try {
			// The page index is not stored in the file, so it is rebuilt from the slot count and
			// page size just read; initialization is marked only after this succeeds.
			this.pageIndex = LayerSetCalculator.buildPageIndex(this.slotCount,
					this.pageSize);
		} catch (InvalidArgumentException e) {
			throw new FileLayerException(strings[15]
					+ this.dataFileId + strings[16] + this.pageSize, e);
		}
		setInitialized(true);
	}

	@Override
	protected int readDirtyField() throws FileLayerException {
		return readFieldAt(dirtyFieldOffset);
	}

	@Override
	protected void updateDirtyField() throws FileLayerException {
		writeFieldAt(dirtyFieldOffset);
	}

	private void flushPageCount() throws FileLayerException {
		try {
			// Writes just the page count field, so appending or trimming pages does not rewrite
			// the whole header.
			ByteFormat.writeLong(this.longBuffer, 0, this.pageCount);
			writeLongField(this.longField, pageCountOffset);
		} catch (IOException e) {
			throw new FileLayerException(strings[33]);
		} catch (UtilException e) {
			throw new FileLayerException(strings[32]);
		}
	}

	private void setPageSize(int pageSize) throws InvalidArgumentException {
		this.pageSize = pageSize;
		// Depends on slotCount already being set; callers keep that order.
		this.entriesPerPage = LayerSetCalculator.computeEntriesPerPage(
				this.slotCount, this.pageSize);
	}

	private void setChunkSize(int chunkSize) throws InvalidArgumentException {
		// Validation runs before assignment, so a rejected size leaves the previous chunk size in
		// place.
		NetProtocol.validateChunkSize(chunkSize);
		this.chunkSize = chunkSize;
	}

	private void setUserHeader(byte[] userHeader) throws FileLayerException {
		// Null becomes 20 zero bytes; any non-null array of another length is rejected.
		if (userHeader != null) {
			if (userHeader.length != 20)
				throw new FileLayerException(strings[34]);
		} else {
			userHeader = new byte[20];
			Arrays.fill(userHeader, (byte) 0);
		}

		this.userHeader = userHeader;
	}

	private void setDataFileId(int dataFileId) throws FileLayerException {
		RecordPointer.checkFileNumber(dataFileId);
		this.dataFileId = dataFileId;
	}

	private void setSlotCount(int slotCount) {
		this.slotCount = slotCount;
	}

	private void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	@Override
	public DataPage createPage(BlockStoreKey store, long index) {
		// Every page this layer creates has the data page type and the layer's data file id.
		return new DataPage(store, index, PageType.DATA_PAGE_TYPE,
				this.dataFileId);
	}

	public boolean isIgnoreDirty() {
		return this.ignoreDirty;
	}

	public void setIgnoreDirty(boolean ignoreDirty) {
		this.ignoreDirty = ignoreDirty;
	}

	/**
	 * Only sets forceFlush; save() reads it on its next run.
	 */
	public void requestFlush() {
		this.forceFlush = true;
	}

	public synchronized boolean growPageCount() throws FileLayerException {
		try {
			long backingLength = this.backingFile.length();
			// Files no longer than the extended base offset hold no page data, so the count is
			// left alone.
			if (backingLength <= extendedBaseOffset)
				return false;
			long adjustedLength = backingLength - extendedBaseOffset;
			// Ceiling division, so a partly written last page still counts; for example, 8193
			// bytes past the base with a 4096-byte page gives (8193 + 4095) / 4096 = 3.
			long calcCount = (adjustedLength + (this.pageByteSize - 1))
					/ this.pageByteSize;
			if (this.pageCount == calcCount) {
				return false;
			}
			log.info(strings[19] + this.pageCount
					+ strings[17] + calcCount
					+ "");

			// The header is updated right away so the larger count holds after a reopen.
			this.pageCount = (int) calcCount;
			flushPageCount();
			return true;
		} catch (IOException e) {
			throw new FileLayerException(strings[18]);
		}
	}

	@Override
	protected void setSyncOnSave(boolean syncOnSave) throws FileLayerException {
		super.setSyncOnSave(syncOnSave);
	}

	@Override
	protected void setLimit(int limit) throws FileLayerException {
		super.setLimit(limit);
	}

	// Decodes the string table; the first decoded entry becomes the signature.
	static {
		// Routing through the switch: q starts at 34, so the first decoded value becomes the
		// signature; q = -1 then hits default and fills table[0]; each later case n fills table[n
		// + 1] and moves q to n + 1, until case 33 fills table[34].
		String[] table = new String[35];
		String sig = null;
		String s = "";
		int q = 34;
		for (;;) {
			int n = q;
			char[] arr = s.toCharArray();
			int k = arr.length;
			int i = 0;
			while (i < k) {
				// Each character is XORed with a key that repeats every 5 positions, chosen by its
				// index modulo 5.
				arr[i] = (char) (arr[i] ^ (char) (i % 5 == 0 ? 123 : i % 5 == 1 ? 5
						: i % 5 == 2 ? 97 : i % 5 == 3 ? 125 : 5));
				i++;
			}
			String decoded = new String(arr).intern();
			switch (n) {
			case 0:
				table[1] = decoded;
				s = "";
				q = 1;
				continue;
			case 1:
				table[2] = decoded;
				s = "";
				q = 2;
				continue;
			case 2:
				table[3] = decoded;
				s = "";
				q = 3;
				continue;
			case 3:
				table[4] = decoded;
				s = "";
				q = 4;
				continue;
			case 4:
				table[5] = decoded;
				s = "";
				q = 5;
				continue;
			case 5:
				table[6] = decoded;
				s = "";
				q = 6;
				continue;
			case 6:
				table[7] = decoded;
				s = "";
				q = 7;
				continue;
			case 7:
				table[8] = decoded;
				s = "";
				q = 8;
				continue;
			case 8:
				table[9] = decoded;
				s = "";
				q = 9;
				continue;
			case 9:
				table[10] = decoded;
				s = "";
				q = 10;
				continue;
			case 10:
				table[11] = decoded;
				s = "";
				q = 11;
				continue;
			case 11:
				table[12] = decoded;
				s = "";
				q = 12;
				continue;
			case 12:
				table[13] = decoded;
				s = "";
				q = 13;
				continue;
			case 13:
				table[14] = decoded;
				s = "";
				q = 14;
				continue;
			case 14:
				table[15] = decoded;
				s = "";
				q = 15;
				continue;
			case 15:
				table[16] = decoded;
				s = "";
				q = 16;
				continue;
			case 16:
				table[17] = decoded;
				s = "";
				q = 17;
				continue;
			case 17:
				table[18] = decoded;
				s = "";
				q = 18;
				continue;
			case 18:
				table[19] = decoded;
				s = "";
				q = 19;
				continue;
			case 19:
				table[20] = decoded;
				s = "";
				q = 20;
				continue;
			case 20:
				table[21] = decoded;
				s = "";
				q = 21;
				continue;
			case 21:
				table[22] = decoded;
				s = "";
				q = 22;
				continue;
			case 22:
				table[23] = decoded;
				s = "";
				q = 23;
				continue;
			case 23:
				table[24] = decoded;
				s = "";
				q = 24;
				continue;
			case 24:
				table[25] = decoded;
				s = "";
				q = 25;
				continue;
			case 25:
				table[26] = decoded;
				s = "";
				q = 26;
				continue;
			case 26:
				table[27] = decoded;
				s = "";
				q = 27;
				continue;
			case 27:
				table[28] = decoded;
				s = "";
				q = 28;
				continue;
			case 28:
				table[29] = decoded;
				s = "";
				q = 29;
				continue;
			case 29:
				table[30] = decoded;
				s = "";
				q = 30;
				continue;
			case 30:
				table[31] = decoded;
				s = "";
				q = 31;
				continue;
			case 31:
				table[32] = decoded;
				s = "";
				q = 32;
				continue;
			case 32:
				table[33] = decoded;
				s = "";
				q = 33;
				continue;
			case 33:
				table[34] = decoded;
				// This break only leaves the switch; the break after the switch then ends the
				// loop, while every other case skips it through continue.
				break;
			case 34:
				sig = decoded;
				s = "";
				q = -1;
				continue;
			default:
				table[0] = decoded;
				s = "";
				q = 0;
				continue;
			}
			break;
		}
		strings = table;

		signature = sig;
	}
}
