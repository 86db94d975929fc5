/*
 * Adds to FileLayer what a partition store's paged files need: openFile opens and locks the file
 * into file and backingFile, which getDataFile falls back to, and the page count, entry size and
 * ids are kept as fields for the subclasses. The dirty value here is a separate private field.
 * setDirty, setSyncOnSave, setBatchMode and setMode route through changeDirtyValue, which writes
 * the header through the subclass's updateDirtyField only when the value changes and the file is
 * open. setBlockSize and setLimit take a value read from the header without writing it.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the paged files of a partition store (the index file and the data chunk files). The
 * header is little-endian with 2-byte "int" fields and 4-byte "long" fields; the scratch arrays
 * are full-width and their buffers cover only the field's width. The dirty field (offset 14)
 * holds the dirty value: 0 when the file was closed cleanly.
 */
public abstract class FileLayer2 extends FileLayer implements BackupLayer {
	/**
	 * owner and backupContext start as the same store, and getStore and getContext both return
	 * owner.
	 */
	protected PartitionFileLayer owner;
	protected PartitionFileLayer backupContext;
	protected DataFile backingFile;
	protected int entrySize;
	protected int pageCount = -1;
	protected int pageByteSize = -1;
	protected long rootValue = -1L;
	protected long id = -1L;
	protected boolean flushOnSave = true;

	/**
	 * These hide FileLayer's ByteBuffer fields of the same names with the byte arrays themselves;
	 * intBuf covers the first 2 of the 4 intBytes, and longBuf the first 4 of the 8 longBytes.
	 */
	protected byte[] intBuffer = intBytes;
	protected ByteBuffer intBuf = window(intBytes, 2);
	protected ByteBuffer intField = intBuf;
	protected byte[] longBuffer = longBytes;
	protected ByteBuffer longBuf = window(longBytes, 4);
	protected ByteBuffer longField = longBuf;

	/**
	 * changed and this dirtyValue stand apart from FileLayer's modified flag and private dirty
	 * value: isModified, getBlockSize, getLimit, isDirtyOnDisk and toString here read these, while
	 * FileLayer.isDirty still reads the base value.
	 */
	private boolean changed;
	private int dirtyValue;

	protected FileLayer2(PartitionFileLayer owner) {
		this.owner = owner;
		this.backupContext = owner;
	}

	public abstract DataPage createPage(com.dalralin.backup.server.filelayer.blockstore.BlockStoreKey store, long index)
			throws FileLayerException;

	protected abstract int readDirtyField() throws FileLayerException;

	protected abstract void updateDirtyField() throws FileLayerException;

	public abstract void save() throws FileLayerException;

	public abstract void close() throws FileLayerException;

	// the store

	public PartitionFileLayer getStore() {
		return owner;
	}

	public PartitionFileLayer getContext() {
		return owner;
	}

	public DataFile getFile() {
		return file;
	}

	public DataFile getDirectory() {
		return file;
	}

	/** Opens the file; an existing file must be there when mustExist is set. */
	protected void openFile(File path, boolean mustExist) throws FileLayerException {
		// With mustExist false, RandomAccessFile in mode rw creates a missing file; DataFile also
		// locks it, so a file already open for writing fails here.
		if (mustExist && !path.isFile()) {
			throw new FileLayerException(path.getAbsolutePath() + " does not exist");
		}
		file = new DataFile(path, "rw", false);
		backingFile = file;
	}

	// state

	protected void setOpened(boolean opened) {
		setOpen(opened);
	}

	protected void setInitialized(boolean initialized) {
		setOpen(initialized);
	}

	protected void ensureOpen() throws FileLayerException {
		// Checks only that an owning store was given, not the open flag.
		if (owner == null) {
			throw new FileLayerException(getClass().getName() + " belongs to no partition store");
		}
	}

	protected void ensureClosed() throws FileLayerException {
		if (isOpen()) {
			throw new FileLayerException(getClass().getName() + " is already open");
		}
	}

	protected void ensureLoaded() throws FileLayerException {
		if (!isOpen()) {
			throw new FileLayerException(getClass().getName() + " is not open");
		}
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean isModified() {
		return changed;
	}

	public int getEntryCount() {
		return pageCount;
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getBlockCount() {
		return pageCount;
	}

	public long getRecordCount() {
		return pageCount;
	}

	public int getEntryLength() {
		return entrySize;
	}

	public int getPageByteSize() {
		return pageByteSize;
	}

	public void checkPageIndex(long index) throws FileLayerException {
		// Valid pages are 0..pageCount-1, so while pageCount is still -1 every index fails.
		// Example: pageCount 4 accepts 0 to 3 and rejects 4 as "Page 4 is not in 0..3".
		if (index < 0 || index >= pageCount) {
			throw new FileLayerException("Page " + index + " is not in 0.." + (pageCount - 1));
		}
	}

	protected void setId(long id) {
		this.id = id;
	}

	protected void setRootOffset(long rootValue) {
		this.rootValue = rootValue;
	}

	/** True if the file is open and holds a header. */
	public boolean isPopulated() {
		try {
			// An IOException from the size query, such as a closed channel, counts as not
			// populated.
			return isOpen() && file != null && file.length() > 0L;
		} catch (IOException e) {
			return false;
		}
	}

	public File getPath() {
		return file != null ? file.getFile() : null;
	}

	public FileLayer2 getHeader() {
		return this;
	}

	// dirty state: the value of the dirty field

	protected void setDirty(boolean dirty) throws FileLayerException {
		// setDirty, setSyncOnSave and setBatchMode all map true to 1 and false to 0; this
		// setSyncOnSave therefore changes the dirty value and leaves the syncOnSave field as it
		// was.
		changeDirtyValue(dirty ? 1 : 0);
	}

	protected void setSyncOnSave(boolean dirty) throws FileLayerException {
		changeDirtyValue(dirty ? 1 : 0);
	}

	public void setBatchMode(boolean dirty) throws FileLayerException {
		changeDirtyValue(dirty ? 1 : 0);
	}

	public void setMode(int value) throws FileLayerException {
		changeDirtyValue(value);
	}

	/** Takes the dirty value found in the file's header. */
	protected void setBlockSize(int value) throws FileLayerException {
		// Neither this nor setLimit writes the file or touches changed.
		dirtyValue = value;
	}

	/** Takes the dirty value found in the file's header. */
	protected void setLimit(int value) throws FileLayerException {
		dirtyValue = value;
	}

	public int getBlockSize() {
		return dirtyValue;
	}

	public int getLimit() {
		return dirtyValue;
	}

	public boolean isDirtyOnDisk() {
		return dirtyValue != 0;
	}

	protected boolean readSyncFlag() {
		return dirtyValue != 0;
	}

	private void changeDirtyValue(int value) throws FileLayerException {
		// Example: from 0, setDirty(true) stores 1, sets changed and writes the field; a second
		// setDirty(true) writes nothing; setMode(0) clears changed and writes 0.
		boolean write = value != dirtyValue;
		dirtyValue = value;
		changed = value != 0;
		if (write && file != null && file.isOpen()) {
			updateDirtyField();
		}
	}

	protected int readDirtyFlag(long offset) throws FileLayerException {
		return readShortField(offset);
	}

	protected void writeDirtyFlag(long offset) throws FileLayerException {
		writeShortField(offset, dirtyValue);
	}

	protected int readFieldAt(long offset) throws FileLayerException {
		return readShortField(offset);
	}

	protected void writeFieldAt(long offset) throws FileLayerException {
		writeShortField(offset, dirtyValue);
	}

	private int readShortField(long offset) throws FileLayerException {
		try {
			// Uses the shared intBytes through intBuf, so the result must be decoded before the
			// next field access reuses the array; transfer clears all 4 bytes first.
			readBytes(intBuf, offset);
			return ByteFormat.getUnsignedShort(intBytes, 0);
		} catch (IOException e) {
			throw new FileLayerException("Cannot read the field at " + offset, e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot read the field at " + offset, e);
		}
	}

	private void writeShortField(long offset, int value) throws FileLayerException {
		try {
			ByteFormat.putShort(intBytes, 0, value);
			writeBytes(intBuf, offset);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write the field at " + offset, e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write the field at " + offset, e);
		}
	}

	// header values

	/** Checks the 4-byte value stored at offset. */
	protected void verifyMagic(long expected, long offset) throws FileLayerException {
		verifyLong(expected, readLong(offset));
	}

	protected void verifyLong(long expected, long actual) throws FileLayerException {
		FileLayer.checkMagic(expected, actual);
	}

	protected void expectLong(long expected, long actual) throws FileLayerException {
		if (expected != actual) {
			throw new FileLayerException("Bad header value " + actual + ", expected " + expected);
		}
	}

	/**
	 * A call with two int arguments picks this overload and compares the two values, while
	 * FileLayer.verifyInt(long, long) reads its second argument as an offset.
	 */
	protected void verifyInt(int expected, int actual) throws FileLayerException {
		expectLong(expected, actual);
	}

	/** The data of a file may start at most at the current format's data start. */
	protected void checkDataStart(long expected, long actual) throws FileLayerException {
		// Accepts 1 up to expected. Example: with expected 512, a data start of 512 passes, and 0
		// or 513 fails.
		if (actual <= 0L || actual > expected) {
			throw new FileLayerException("Bad data start " + actual + ", at most " + expected + " expected");
		}
	}

	/**
	 * These four take the caller's buffer, such as intField or longField, and move its whole
	 * extent from start to limit.
	 */
	protected int readIntField(ByteBuffer buffer, long offset) throws IOException {
		return readBytes(buffer, offset);
	}

	protected int writeIntField(ByteBuffer buffer, long offset) throws IOException {
		return writeBytes(buffer, offset);
	}

	protected int readLongField(ByteBuffer buffer, long offset) throws IOException {
		return readBytes(buffer, offset);
	}

	protected int writeLongField(ByteBuffer buffer, long offset) throws IOException {
		return writeBytes(buffer, offset);
	}

	@Override
	public String toString() {
		return getClass().getName() + " file=" + file + " pages=" + pageCount + " dirty=" + dirtyValue + "\n";
	}
}
