/*
 * Gives header-based files a common way to read and write fixed header fields at given offsets.
 * Every 2-byte and 4-byte helper builds or reuses a small buffer and hands it to transfer, which
 * finds the attached file through getDataFile, zeroes the buffer's backing array before a read and
 * lets DataFile move the whole buffer at the offset. Subclasses supply readDirtyField,
 * updateDirtyField and save, and setDirty calls updateDirtyField so the header follows the
 * in-memory dirty value. Open, loaded, modified, set id and status are flags that subclasses set
 * and check, and many methods are aliases of one another.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ByteFormat;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base of the disk-safe files that keep a fixed header (change maps, file lists, image files,
 * free-space lists). The header is little-endian; "int" fields of a header are 2 bytes wide and
 * "long" fields 4 bytes wide, so the scratch arrays below are full-width (ByteFormat puts 4 or 8
 * bytes) while their ByteBuffer views cover only the field's width on disk. Reads clear the
 * whole scratch array first, so a value read through a narrow view has zero upper bytes.
 * The dirty field (offset 14 in every header) holds the dirty value, 0 when the file is clean.
 */
public abstract class FileLayer {
	/**
	 * Either field may hold the file; getDataFile prefers dataFile and falls back to file, which
	 * FileLayer2.openFile fills.
	 */
	protected DataFile dataFile;
	protected DataFile file;
	/**
	 * Starts at -1, as status does, so isCorrupt is false until one of them is set.
	 */
	protected long setId = -1L;
	protected boolean syncOnSave = true;
	protected boolean modified;
	protected long lengthK = -1L;
	protected long blocksPerRecord = -1L;

	protected byte[] shortBytes = new byte[2];
	protected ByteBuffer shortBuffer = ByteBuffer.wrap(shortBytes);
	protected byte[] intBytes = new byte[4];
	protected ByteBuffer intBuffer = ByteBuffer.wrap(intBytes);
	protected byte[] longBytes = new byte[8];
	/**
	 * Covers the first 4 of the 8 longBytes, the width of a 4-byte header field; a read through it
	 * leaves the other 4 bytes zero because transfer clears the whole array.
	 */
	protected ByteBuffer longBuffer = window(longBytes, 4);
	protected byte[] headerBytes = new byte[4];
	protected ByteBuffer headerIo = window(headerBytes, 2);
	/**
	 * headerBuf, scratch and fieldBytes are second names for the object on their right, not
	 * copies: a write through one shows through the other.
	 */
	protected ByteBuffer headerBuf = headerIo;
	protected byte[] scratchBytes = new byte[8];
	protected byte[] scratch = scratchBytes;
	protected ByteBuffer valueIo = window(scratchBytes, 4);
	protected ByteBuffer fieldBytes = valueIo;
	protected byte[] flagBytes = new byte[4];
	/**
	 * flagField and countBuf each move a single byte, the first of their 4-byte arrays.
	 */
	protected ByteBuffer flagField = window(flagBytes, 1);
	protected byte[] signatureBytes = new byte[2];
	/**
	 * Unlike the windows, versionBytes wraps the whole 2-byte array.
	 */
	protected ByteBuffer versionBytes = ByteBuffer.wrap(signatureBytes);
	protected byte[] countBytes = new byte[4];
	protected ByteBuffer countBuf = window(countBytes, 1);

	private boolean open;
	private boolean loaded;
	private int dirtyValue;
	private long status = -1L;

	protected FileLayer() {
	}

	protected FileLayer(DataFile dataFile) {
		this.dataFile = dataFile;
	}

	/** A view of the first width bytes of array. */
	protected static ByteBuffer window(byte[] array, int width) {
		// slice makes the view start at array index 0 with limit width, so DataFile, which rewinds
		// before each transfer, moves exactly width bytes; an array shorter than width makes wrap
		// throw IndexOutOfBoundsException.
		return ByteBuffer.wrap(array, 0, width).slice();
	}

	public static void checkMagic(long expected, long actual) throws FileLayerException {
		// Both values appear in hex in the message, e.g. expected 0x1234 and actual 0x1235 give
		// "Bad magic number 1235, expected 1234".
		if (expected != actual) {
			throw new FileLayerException("Bad magic number " + Long.toHexString(actual) + ", expected "
					+ Long.toHexString(expected));
		}
	}

	protected abstract int readDirtyField() throws FileLayerException;

	protected abstract void updateDirtyField() throws FileLayerException;

	public abstract void save() throws FileLayerException;

	/** The file this layer reads and writes. */
	public DataFile getDataFile() {
		return dataFile != null ? dataFile : file;
	}

	// state

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	protected void setWriting(boolean writing) {
		setOpen(writing);
	}

	public boolean isLoaded() {
		// True while open even if setLoaded was never called.
		return loaded || open;
	}

	protected void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isModified() {
		return modified;
	}

	protected void setModified(boolean modified) {
		this.modified = modified;
	}

	protected boolean hasChanges() {
		return modified;
	}

	protected void checkOpen() throws FileLayerException {
		if (!open) {
			throw new FileLayerException(getClass().getName() + " is not open");
		}
	}

	protected void checkClosed() throws FileLayerException {
		if (open) {
			throw new FileLayerException(getClass().getName() + " is already open");
		}
	}

	protected void checkNotOpen() throws FileLayerException {
		checkClosed();
	}

	/** Checks that a file is attached to this layer. */
	protected void checkState() throws FileLayerException {
		// getDataFile is checked, so either file field counts.
		if (getDataFile() == null) {
			throw new FileLayerException(getClass().getName() + " has no file");
		}
	}

	protected void setSyncOnSave(boolean syncOnSave) throws FileLayerException {
		this.syncOnSave = syncOnSave;
	}

	protected void setSetId(long setId) {
		this.setId = setId;
	}

	protected void setBlocksPerRecord(long blocksPerRecord) {
		this.blocksPerRecord = blocksPerRecord;
	}

	protected void setLengthK(long lengthK) {
		this.lengthK = lengthK;
	}

	/** Records the set id found in the header's status field. */
	protected void setStatus(long status) {
		this.status = status;
	}

	/** True if the header's status field names another set than this layer's. */
	protected boolean isCorrupt() {
		// Example: with setId 7, a status of 9 gives true and a status of 7 gives false.
		return status != setId;
	}

	protected void checkSetId(long storedSetId) throws FileLayerException {
		if (storedSetId != setId) {
			throw new FileLayerException("The file belongs to set " + storedSetId + ", not to set " + setId);
		}
	}

	// dirty field

	public boolean isDirty() {
		return dirtyValue != 0;
	}

	/** Sets the dirty value and, when a file is attached, writes it to the dirty field. */
	protected void setDirty(boolean dirty) throws FileLayerException {
		// Clearing the flag leaves modified as it was; only setting it marks the layer modified.
		dirtyValue = dirty ? 1 : 0;
		if (dirty) {
			modified = true;
		}
		// Without a file only the in-memory value changes; with one, updateDirtyField is called
		// even when the value is unchanged.
		if (getDataFile() != null) {
			updateDirtyField();
		}
	}

	protected int getDirtyValue() {
		return dirtyValue;
	}

	/**
	 * This and the three setters after it only change the in-memory value; none writes to the
	 * file, so the header changes only through setDirty or a write helper.
	 */
	protected void setDirtyValue(int value) {
		dirtyValue = value;
	}

	protected void setDirtyCount(int value) {
		dirtyValue = value;
	}

	protected void setDirtyState(int value) {
		dirtyValue = value;
	}

	protected void setDirtyFlag(int value) {
		dirtyValue = value;
	}

	/** The value kept in the header's dirty field. */
	protected int headerSize() {
		return dirtyValue;
	}

	/** The value kept in the header's dirty field. */
	protected int computeChecksum() {
		return dirtyValue;
	}

	/**
	 * Each read/write pair from here through updateField is the same 2-byte operation: reads go
	 * through readShortAt, and writes store the current dirty value through writeDirtyValueAt, at
	 * whatever offset the caller gives.
	 */
	protected int readDirtyCount(long offset) throws FileLayerException {
		return readShortAt(offset);
	}

	protected void writeDirtyCount(long offset) throws FileLayerException {
		writeDirtyValueAt(offset);
	}

	protected int readDirtyMarker(long offset) throws FileLayerException {
		return readShortAt(offset);
	}

	protected void writeDirtyMarker(long offset) throws FileLayerException {
		writeDirtyValueAt(offset);
	}

	protected int readDirty(long offset) throws FileLayerException {
		return readShortAt(offset);
	}

	protected void writeDirty(long offset) throws FileLayerException {
		writeDirtyValueAt(offset);
	}

	protected int readField(long offset) throws FileLayerException {
		return readShortAt(offset);
	}

	protected void updateField(long offset) throws FileLayerException {
		writeDirtyValueAt(offset);
	}

	/** Reads the 2-byte field at offset. */
	protected int readShortAt(long offset) throws FileLayerException {
		try {
			// A fresh array per call leaves the shared scratch arrays untouched; the count from
			// transfer is ignored here, so a field past the end of the file decodes from zeroed
			// bytes.
			byte[] bytes = new byte[2];
			transfer(ByteBuffer.wrap(bytes), offset, false);
			return ByteFormat.getUnsignedShort(bytes, 0);
		} catch (IOException e) {
			throw new FileLayerException("Cannot read the field at " + offset, e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot read the field at " + offset, e);
		}
	}

	/** Writes the dirty value into the 2-byte field at offset. */
	protected void writeDirtyValueAt(long offset) throws FileLayerException {
		try {
			byte[] bytes = new byte[2];
			// The value goes into a fresh 2-byte array, so the shared scratch arrays are left as
			// they were.
			ByteFormat.putShort(bytes, 0, dirtyValue);
			transfer(ByteBuffer.wrap(bytes), offset, true);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write the dirty field at " + offset, e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write the dirty field at " + offset, e);
		}
	}

	// 4-byte values

	protected long readInt(long offset) throws FileLayerException {
		return readUnsigned(offset);
	}

	protected void writeInt(long value, long offset) throws FileLayerException {
		writeUnsigned(value, offset);
	}

	protected long readLong(long offset) throws FileLayerException {
		return readUnsigned(offset);
	}

	protected void writeLong(long value, long offset) throws FileLayerException {
		writeUnsigned(value, offset);
	}

	protected long readMagic(long offset) throws FileLayerException {
		return readUnsigned(offset);
	}

	protected void writeMagic(long value, long offset) throws FileLayerException {
		writeUnsigned(value, offset);
	}

	protected long readValue(long offset) throws FileLayerException {
		return readUnsigned(offset);
	}

	protected void writeValue(long value, long offset) throws FileLayerException {
		writeUnsigned(value, offset);
	}

	/** Checks the 4-byte value stored at offset. */
	protected void checkLong(long expected, long offset) throws FileLayerException {
		// Reads 4 bytes, so a file shorter than offset + 4 fails before the comparison.
		checkMagic(expected, readUnsigned(offset));
	}

	/** Checks the 4-byte value stored at offset. */
	protected void verifyInt(long expected, long offset) throws FileLayerException {
		checkMagic(expected, readUnsigned(offset));
	}

	private long readUnsigned(long offset) throws FileLayerException {
		try {
			byte[] bytes = new byte[4];
			// transfer returns -1 at the end of the file or a short count when the file ends
			// mid-field; both fail. Example: a 10-byte file read at offset 8 gives 2, and the
			// message names offset 12.
			if (transfer(ByteBuffer.wrap(bytes), offset, false) < 4) {
				throw new FileLayerException("The file ends before offset " + (offset + 4));
			}
			return ByteFormat.getUnsignedInt(bytes, 0);
		} catch (IOException e) {
			throw new FileLayerException("Cannot read the value at " + offset, e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot read the value at " + offset, e);
		}
	}

	private void writeUnsigned(long value, long offset) throws FileLayerException {
		try {
			byte[] bytes = new byte[4];
			ByteFormat.putUnsignedInt(bytes, 0, value);
			transfer(ByteBuffer.wrap(bytes), offset, true);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write the value at " + offset, e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write the value at " + offset, e);
		}
	}

	// value checks

	protected void checkVersion(long expected, long actual) throws FileLayerException {
		check("version", expected, actual);
	}

	protected void checkHeaderSize(int expected, int actual) throws FileLayerException {
		check("header size", expected, actual);
	}

	protected void checkLength(int expected, int actual) throws FileLayerException {
		check("length", expected, actual);
	}

	protected void checkValue(long expected, long actual) throws FileLayerException {
		check("value", expected, actual);
	}

	protected void checkField(long expected, long actual) throws FileLayerException {
		check("field", expected, actual);
	}

	protected void checkSize(int expected, int actual) throws FileLayerException {
		check("size", expected, actual);
	}

	private static void check(String what, long expected, long actual) throws FileLayerException {
		if (expected != actual) {
			throw new FileLayerException("Bad " + what + " " + actual + ", expected " + expected);
		}
	}

	// buffer transfers

	protected int readBuffer(ByteBuffer buffer, long offset) throws IOException {
		return transfer(buffer, offset, false);
	}

	protected int writeBuffer(ByteBuffer buffer, long offset) throws IOException {
		return transfer(buffer, offset, true);
	}

	protected int readAt(ByteBuffer buffer, long offset) throws IOException {
		return transfer(buffer, offset, false);
	}

	protected int writeAt(ByteBuffer buffer, long offset) throws IOException {
		return transfer(buffer, offset, true);
	}

	protected int readBytes(ByteBuffer buffer, long offset) throws IOException {
		return transfer(buffer, offset, false);
	}

	protected int writeBytes(ByteBuffer buffer, long offset) throws IOException {
		return transfer(buffer, offset, true);
	}

	protected int readRecords(ByteBuffer buffer, long offset) throws IOException {
		return transfer(buffer, offset, false);
	}

	protected int writeRecords(ByteBuffer buffer, long offset) throws IOException {
		return transfer(buffer, offset, true);
	}

	protected int read(ByteBuffer buffer, long offset) throws IOException {
		return transfer(buffer, offset, false);
	}

	protected int write(ByteBuffer buffer, long offset) throws IOException {
		return transfer(buffer, offset, true);
	}

	/** Reads the 4-byte field at offset into the start of bytes. */
	protected int read(byte[] bytes, long offset) throws IOException {
		// Always moves 4 bytes into bytes[0..3], whatever the array's length; an array shorter
		// than 4 makes window throw.
		return transfer(window(bytes, 4), offset, false);
	}

	/** Writes the first 4 bytes of bytes as the field at offset. */
	protected int write(byte[] bytes, long offset) throws IOException {
		return transfer(window(bytes, 4), offset, true);
	}

	private int transfer(ByteBuffer buffer, long offset, boolean write) throws IOException {
		// The file is looked up on each call, so a file attached after construction is picked up.
		DataFile target = getDataFile();
		if (target == null) {
			throw new IOException(getClass().getName() + " has no file");
		}
		if (write) {
			// Writes leave the buffer's array as it is and return the count DataFile wrote.
			return target.write(buffer, offset);
		}
		if (buffer.hasArray()) {
			// array() returns the whole backing array, not only the view, so for window(longBytes,
			// 4) all 8 bytes become zero; direct buffers have no array and are not cleared.
			Arrays.fill(buffer.array(), (byte) 0);
		}
		// Returns the number of bytes read, or -1 when offset is at or past the end of the file.
		return target.read(buffer, offset);
	}

	@Override
	public String toString() {
		return getClass().getName() + " file=" + getDataFile() + " setId=" + setId + " dirty=" + dirtyValue
				+ " modified=" + modified + "\n";
	}
}
