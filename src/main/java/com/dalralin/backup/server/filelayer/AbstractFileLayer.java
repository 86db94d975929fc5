package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ByteFormat;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the pages of a paged file (the block pages of the index file and the free-list pages
 * of a data file). A page lives at baseOffset in its parent's file; offsets given to the I/O
 * helpers are absolute. Each page header has a one-byte dirty field: it is set on disk while the
 * page has unsaved changes and cleared again when the page is saved. Header "int" fields are
 * 2 bytes and "long" fields 4 bytes wide; the scratch arrays are full-width.
 */
public abstract class AbstractFileLayer {
	protected DataPage currentPage;
	protected DataPage page;
	protected DataFile file;
	protected long baseOffset;
	protected long capacity;
	protected boolean skipChecks;
	protected boolean ignoreDirty;
	protected boolean needsSync;
	protected boolean syncOnSave;

	protected byte[] dirtyBytes = new byte[1];
	protected ByteBuffer dirtyBuffer = ByteBuffer.wrap(dirtyBytes);
	protected byte[] countBytes = new byte[4];
	/**
	 * The 2 is the on-disk width of an int field. The array itself is the full 4 bytes.
	 */
	protected ByteBuffer countBuffer = FileLayer.window(countBytes, 2);
	protected byte[] versionBytes = new byte[8];
	/**
	 * The 4 is the on-disk width of a long field. The array itself is the full 8 bytes.
	 */
	protected ByteBuffer versionBuffer = FileLayer.window(versionBytes, 4);
	protected byte[] intBytes = new byte[4];
	protected ByteBuffer intBuffer = FileLayer.window(intBytes, 2);
	protected byte[] longBytes = new byte[8];
	protected ByteBuffer longBuffer = FileLayer.window(longBytes, 4);

	private boolean open;
	private boolean modified;
	/** The value of the page's dirty field on disk. */
	private int dirtyState;
	private boolean magicValid;

	protected AbstractFileLayer() throws FileLayerException {
	}

	/** Opens the page of the given parent file. */
	public abstract void open(FileLayer layer, DataPage page) throws FileLayerException, DirtyException;

	public abstract void save() throws FileLayerException;

	protected abstract int readDirtyField() throws FileLayerException;

	protected abstract void updateDirtyField() throws FileLayerException;

	/**
	 * The page being worked on, when set, comes before the opened page.
	 */
	private DataPage current() {
		return currentPage != null ? currentPage : page;
	}

	// state

	public boolean isOpen() {
		return open;
	}

	protected void setOpen(boolean open) {
		this.open = open;
	}

	protected void setReady(boolean ready) {
		this.open = ready;
	}

	protected void checkOpen() throws FileLayerException {
		if (!open) {
			throw new FileLayerException(getClass().getName() + " has no page open");
		}
	}

	protected void ensureOpen() throws FileLayerException {
		checkOpen();
	}

	public boolean isModified() {
		return modified;
	}

	/** True if the page's dirty field is set on disk. */
	public boolean isDirty() {
		// This reflects the field as last read or written, not a fresh read of the disk.
		return dirtyState != 0;
	}

	public void setIgnoreDirty(boolean ignoreDirty) {
		this.ignoreDirty = ignoreDirty;
	}

	/** Marks the page as having unsaved changes (or not), and sets its dirty field accordingly. */
	protected void setBatchMode(boolean pending) throws FileLayerException {
		changePending(pending);
	}

	protected void setDeferred(boolean pending) throws FileLayerException {
		changePending(pending);
	}

	/**
	 * The dirty field is written only while a page is open and only when its value changes.
	 * Example: calling with true twice writes once. While closed, only modified is recorded.
	 */
	private void changePending(boolean pending) throws FileLayerException {
		modified = pending;
		int value = pending ? 1 : 0;
		if (open && value != dirtyState) {
			dirtyState = value;
			updateDirtyField();
		}
	}

	/** Takes the dirty value found in the page's header. */
	protected void setMode(int value) throws FileLayerException {
		// Only the in-memory copy changes. Nothing is written, since the value was just read from
		// disk.
		dirtyState = value;
	}

	protected void onStateChange(int value) throws FileLayerException {
		dirtyState = value;
	}

	/** The value to store in the dirty field: 1 while the page has unsaved changes. */
	protected int dirtyMarker() {
		// Follows modified, not dirtyState, so it gives the value that should be on disk.
		return modified ? 1 : 0;
	}

	protected int dirtyValue() {
		return dirtyMarker();
	}

	public long getPageId() {
		DataPage p = current();
		// Returns -1 when no page is set.
		return p != null ? p.getId() : -1L;
	}

	public DataPage getHeader() {
		return current();
	}

	public DataPage getLocation() {
		return current();
	}

	public DataPage getPointer() {
		return current();
	}

	// header checks

	protected void checkMagic(long expected, long actual) throws FileLayerException {
		// Recorded before FileLayer.checkMagic, so isMagicValid reflects this check even if that
		// call throws.
		magicValid = expected == actual;
		FileLayer.checkMagic(expected, actual);
	}

	protected void verifyMagic(long expected, long actual) throws FileLayerException {
		checkMagic(expected, actual);
	}

	public boolean isFormatted() {
		return isMagicValid();
	}

	public boolean headerMatches() {
		return isSizeValid();
	}

	/** True if the last magic number checked was the expected one. */
	public boolean isMagicValid() {
		return magicValid;
	}

	/** True if a page is open. */
	public boolean isSizeValid() {
		return open;
	}

	// I/O

	protected long readMagic(long offset) throws FileLayerException {
		try {
			byte[] bytes = new byte[4];
			// A short read, such as one at end of file, gives -1. That value can never equal a
			// 4-byte unsigned magic number.
			if (file.read(ByteBuffer.wrap(bytes), offset) < 4) {
				return -1L;
			}
			// Read as unsigned, so a value with the top bit set comes back positive. Example:
			// 0xFFFFFFFF becomes 4294967295.
			return ByteFormat.getUnsignedInt(bytes, 0);
		} catch (IOException e) {
			throw new FileLayerException("Cannot read the magic number at " + offset, e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot read the magic number at " + offset, e);
		}
	}

	protected void writeMagic(long value, long offset) throws FileLayerException {
		try {
			byte[] bytes = new byte[4];
			ByteFormat.putUnsignedInt(bytes, 0, value);
			file.write(ByteBuffer.wrap(bytes), offset);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write the magic number at " + offset, e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write the magic number at " + offset, e);
		}
	}

	protected int readBuffer(ByteBuffer buffer, long offset) throws IOException {
		return file.read(buffer, offset);
	}

	protected void writeBuffer(ByteBuffer buffer, long offset) throws FileLayerException, IOException {
		file.write(buffer, offset);
	}

	/** Saves the open page and closes it. */
	public void close() throws Exception {
		if (open) {
			// Saving runs only while a page is open, so a second close only clears the flag.
			save();
		}
		// If save throws, this line is not reached and the layer stays open.
		open = false;
	}

	@Override
	public String toString() {
		return getClass().getName() + " page=" + current() + " base=" + baseOffset + " dirty=" + dirtyState
				+ " modified=" + modified + "\n";
	}
}
