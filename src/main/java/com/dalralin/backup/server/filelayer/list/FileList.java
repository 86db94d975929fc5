/*
 * Reads and writes a file-list data file: a fixed header followed by variable-length records for
 * files, directories and symbolic links, each found by its byte offset. create() starts a new list
 * on an empty data file by writing the header and placing a buffered writer just past it, while
 * open() checks an existing header and attaches a buffered reader. readFileAtOffset decodes one
 * record and hands it to ListDirectory, ListSymLink or ListFile by type code. getByPath,
 * getChildByName and hasSubDir walk directories by asking a directory for its next child offset
 * until -1. close() saves, flushing and optionally syncing when dirty, then resets the instance
 * fields.
 */
package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.io.DataReader;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;

public class FileList extends FileLayer {
	private static Logger logger;

	public static final String FILE_LIST_SUFFIX;

	public static final String CORRUPTED_INODE_OFFSET_MESSAGE;

	/**
	 * The three magic constants are compared exactly by readHeader, so changing any of them makes
	 * every existing list fail to open.
	 */
	private static final long FILE_LIST_MAGIC = 3874286835L;

	private static final long FILE_LIST_VERSION = 131072L;

	private static final long FILE_LIST_HEADER_MAGIC = 3874285288L;

	private static final long LIST_FILES_START_MAGIC = 3974558708L;

	private static final int FILE_LIST_HEADER_SIZE = 14;

	/**
	 * Header layout by offset: file magic at 0, header magic at 4, header size at 8, version at
	 * 10, dirty value at 14, set id at 16, incremental id at 20, start magic at 24. Records begin
	 * at 28, which is also where readRoot reads.
	 */
	protected static final long FILE_LIST_MAGIC_OFFSET = 0L;

	protected static final long FILE_LIST_HEADER_MAGIC_OFFSET = 4L;

	protected static final long FILE_LIST_HEADER_SIZE_OFFSET = 8L;

	protected static final long FILE_LIST_VERSION_OFFSET = 10L;

	private static final long DIRTY_OFFSET = 14L;

	protected static final long SET_ID_OFFSET = 16L;

	protected static final long INCREMENTAL_ID_OFFSET = 20L;

	protected static final long LIST_FILES_START_MAGIC_OFFSET = 24L;

	protected static final long LIST_FILES_START_OFFSET = 28L;

	/**
	 * Created only by open(); set back to null by init().
	 */
	private DataReader fileReader;

	/**
	 * Created only by create(); set back to null by init().
	 */
	private BufferedFileWriter fileWriter;

	private int bufSize;

	private long incrementalID;

	private long version;

	/**
	 * Message and name texts indexed by the methods below, filled once by the static initializer.
	 */
	private static final String[] stringTable;

	/**
	 * init() only sets the ids to -1 and picks the buffer size; nothing is read or written until
	 * open() or create() is called.
	 */
	public FileList(final DataFile dataFile) throws FileLayerException {
		super(dataFile);
		init();
	}

	public ListFile readFileAtOffset(final long offset) throws FileLayerException {
		final boolean useBranchActivation = ListFile.debugToggle;
		long fileOffset = offset;
		int type = -1;
		this.checkOpen();
		if (FileList.logger.isDebugEnabled()) {
			FileList.logger.debug(FileList.stringTable[12] + offset + FileList.stringTable[3]);
		}
		if (offset < 0L) {
			throw new FileLayerException(FileList.stringTable[14] + offset + FileList.stringTable[3]);
		}
		// This sentinel offset yields null without touching the file, so callers of this method
		// and readRoot must handle a null record.
		if (offset == ListFile.CORRUPTED_FILE_OFFSET) {
			return null;
		}
		this.fileReader.seek(offset);
		try {
			// A record starts with a variable-length magic number, then one type byte that picks
			// the parser below.
			ListFile.checkMagicNumber((int) this.fileReader.readVarLong());
			final byte fileType = this.fileReader.readByte();
			// With the ListFile toggle off, the first matching code ends this block. For example,
			// byte 1 gives type 16384, which is parsed by ListDirectory. A byte outside 0, 1, 2,
			// 4, 8, 16 and 32 reaches the throw.
			typeCheck: {
				if ((fileType & 0xFF) == 0) {
					type = 32768;
					if (!useBranchActivation) {
						break typeCheck;
					}
				}
				if ((fileType & 0xFF) == 1) {
					type = 16384;
					if (!useBranchActivation) {
						break typeCheck;
					}
				}
				if ((fileType & 0xFF) == 2) {
					type = 40960;
					if (!useBranchActivation) {
						break typeCheck;
					}
				}
				if ((fileType & 0xFF) == 4) {
					type = 24576;
					if (!useBranchActivation) {
						break typeCheck;
					}
				}
				if ((fileType & 0xFF) == 8) {
					type = 8192;
					if (!useBranchActivation) {
						break typeCheck;
					}
				}
				if ((fileType & 0xFF) == 16) {
					type = 4096;
					if (!useBranchActivation) {
						break typeCheck;
					}
				}
				if ((fileType & 0xFF) == 32) {
					type = 49152;
					if (!useBranchActivation) {
						break typeCheck;
					}
				}
				throw new FileLayerException(FileList.stringTable[13] + fileType + FileList.stringTable[3]);
			}
			// The directory parser also gets this FileList. Every type other than 16384 and 40960
			// is parsed as a plain ListFile that carries the mapped type value.
			if (type == 16384) {
				return ListDirectory.read(this.fileReader, fileOffset, this);
			}
			if (type == 40960) {
				return ListSymLink.read(this.fileReader, fileOffset);
			}
			return ListFile.read(this.fileReader, fileOffset, type);
		} catch (final UtilException ex) {
			throw new FileLayerException(FileList.stringTable[15], ex);
		}
	}

	/**
	 * The root is the first record after the 28-byte header, so it is the first record written
	 * after create().
	 */
	public ListFile readRoot() throws FileLayerException {
		return this.readFileAtOffset(LIST_FILES_START_OFFSET);
	}

	/**
	 * Casts by type so the ListDirectory or ListSymLink write runs instead of the base one, and
	 * returns the long produced by that write.
	 */
	public long writeFile(final ListFile file) throws FileLayerException {
		final boolean useBranchActivation = ListFile.debugToggle;
		this.checkOpen();
		long fileOffset = -1L;
		if (file.type == 16384) {
			fileOffset = ((ListDirectory) file).write(this.fileWriter);
			if (!useBranchActivation) {
				return fileOffset;
			}
		}
		if (file.type == 40960) {
			fileOffset = ((ListSymLink) file).write(this.fileWriter);
			if (!useBranchActivation) {
				return fileOffset;
			}
		}
		return file.write(this.fileWriter);
	}

	/**
	 * Uses the shared writer from create(), so this only works on a list opened that way.
	 */
	public void writeNextInodeOffset(final ListDirectory dir, final long offset) throws FileLayerException {
		this.checkOpen();
		dir.writeNextInodeOffset(this.fileWriter, offset);
	}

	/**
	 * Uses the shared reader from open() and advances the directory's own position in its child
	 * list.
	 */
	public long readNextInodeOffset(final ListDirectory dir) throws FileLayerException {
		this.checkOpen();
		return dir.readNextInodeOffset(this.fileReader);
	}

	public void create(final long setId, final long incrementalID, final QuotaTracker quotaTracker)
			throws UtilException, FileLayerException {
		this.checkNotOpen();
		try {
			// A new list must start on an empty file at position 0; otherwise the header offsets
			// would not line up with the file.
			if (this.dataFile.size() != 0L || this.dataFile.position() != 0L) {
				throw new FileLayerException(FileList.stringTable[7]);
			}
		} catch (IOException io) {
			throw new FileLayerException(FileList.stringTable[6],io);
		}
		// The header is written straight to the data file before the buffered writer exists. The
		// writer then seeks to 28 so the first record lands where readRoot reads.
		this.setDirty(true);
		this.setSetId(setId);
		this.incrementalID = incrementalID;
		this.writeNewHeader();
		this.fileWriter = new BufferedFileWriter(this.dataFile, this.bufSize, quotaTracker);
		this.fileWriter.seek(LIST_FILES_START_OFFSET);
		this.setWriting(true);
		if (quotaTracker != null) {
			// Charges the 28 header bytes to the quota, since they bypass the writer that tracks
			// record bytes.
			quotaTracker.reserve(LIST_FILES_START_OFFSET);
		}
	}

	/**
	 * Fails on a bad magic, header size or version before any reader is made, so a rejected file
	 * is never marked open.
	 */
	public void open() throws FileLayerException {
		this.checkNotOpen();
		this.readHeader();
		this.fileReader = new DataReader(this.dataFile, this.bufSize);
		this.setOpen(true);
	}

	/**
	 * Saves before init() clears the writer, because save() needs it to flush buffered records.
	 */
	public void close() throws FileLayerException {
		this.save();
		this.init();
	}

	@Override
	public void save() throws FileLayerException {
		// Flush and the optional sync run only while dirty. The dirty flag is cleared only after
		// both succeed, so a failed sync leaves it set.
		if (this.isDirty()) {
			this.fileWriter.flush();
			if (syncOnSave) {
				try {
					this.dataFile.sync();
				} catch (final IOException ex) {
					throw new FileLayerException(FileList.stringTable[11], ex);
				}
			}
			this.setDirty(false);
		}
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		// Adds the incremental id after the base class description, one per line.
		buffer.append(FileList.stringTable[5]).append(this.incrementalID).append("\n");
		return buffer.toString();
	}

	private void init() throws FileLayerException {
		this.setId = -1L;
		this.incrementalID = -1L;
		this.fileReader = null;
		this.fileWriter = null;
		// The buffer size comes from a system property named by the table entry, defaulting to
		// 16384 bytes for both reader and writer.
		this.bufSize = Integer.getInteger(FileList.stringTable[24], 16384);
	}

	/**
	 * Each field goes to its fixed offset. headerBytes with headerIo carries the two int fields,
	 * and scratch with valueIo carries the version, ids and start magic.
	 */
	private void writeNewHeader() throws FileLayerException {
		try {
			if (FileList.logger.isDebugEnabled()) {
				FileList.logger.debug(FileList.stringTable[4]);
			}
			this.writeValue(FILE_LIST_MAGIC, FILE_LIST_MAGIC_OFFSET);

			this.writeValue(FILE_LIST_HEADER_MAGIC, FILE_LIST_HEADER_MAGIC_OFFSET);
			if (FileList.logger.isDebugEnabled()) {
				FileList.logger.debug(FileList.stringTable[0] + this.dataFile.position() + FileList.stringTable[3]);
			}
			// The constant 14 is stored here and must match the check in readHeader.
			ByteFormat.putInt(this.headerBytes, 0, FILE_LIST_HEADER_SIZE);
			this.writeAt(this.headerIo, FILE_LIST_HEADER_SIZE_OFFSET);
			if (FileList.logger.isDebugEnabled()) {
				FileList.logger.debug(FileList.stringTable[0] + this.dataFile.position() + FileList.stringTable[3]);
			}
			ByteFormat.putLong(this.scratch, 0, FILE_LIST_VERSION);
			this.writeAt(this.valueIo, FILE_LIST_VERSION_OFFSET);
			if (FileList.logger.isDebugEnabled()) {
				FileList.logger.debug(FileList.stringTable[0] + this.dataFile.position() + FileList.stringTable[3]);
			}
			ByteFormat.putInt(this.headerBytes, 0, this.headerSize());
			this.writeAt(this.headerIo, DIRTY_OFFSET);
			if (FileList.logger.isDebugEnabled()) {
				FileList.logger.debug(FileList.stringTable[0] + this.dataFile.position() + FileList.stringTable[3]);
			}
			ByteFormat.putLong(this.scratch, 0, this.setId);
			this.writeAt(this.valueIo, SET_ID_OFFSET);
			if (FileList.logger.isDebugEnabled()) {
				FileList.logger.debug(FileList.stringTable[0] + this.dataFile.position() + FileList.stringTable[3]);
			}
			ByteFormat.putLong(this.scratch, 0, this.incrementalID);
			this.writeAt(this.valueIo, INCREMENTAL_ID_OFFSET);
			ByteFormat.putLong(this.scratch, 0, LIST_FILES_START_MAGIC);
			this.writeAt(this.valueIo, LIST_FILES_START_MAGIC_OFFSET);
		} catch (final IOException e) {throw new FileLayerException(FileList.stringTable[1],e);
		} catch (final UtilException ue) {
			throw new FileLayerException(FileList.stringTable[2],ue);
		}
	}

	/**
	 * Reads and checks fields in the same order and at the same offsets that writeNewHeader uses.
	 * Any I/O or format error becomes a FileLayerException.
	 */
	private void readHeader() throws FileLayerException {
		try {
			this.checkValue(FILE_LIST_MAGIC, this.readValue(FILE_LIST_MAGIC_OFFSET));
			this.checkValue(FILE_LIST_HEADER_MAGIC, this.readValue(FILE_LIST_HEADER_MAGIC_OFFSET));
			this.readAt(this.headerIo, FILE_LIST_HEADER_SIZE_OFFSET);
			this.checkHeaderSize(FILE_LIST_HEADER_SIZE, ByteFormat.getInt(this.headerBytes, 0));
			this.readAt(this.valueIo, FILE_LIST_VERSION_OFFSET);
			this.version = ByteFormat.getLong(this.scratch, 0);
			// Only the exact FILE_LIST_VERSION is accepted.
			this.checkVersion(FILE_LIST_VERSION, this.version);
			this.readAt(this.headerIo, DIRTY_OFFSET);
			// Restores the dirty state stored on disk.
			this.setDirtyValue(ByteFormat.getInt(this.headerBytes, 0));
			this.readAt(this.valueIo, SET_ID_OFFSET);
			this.setSetId(ByteFormat.getLong(this.scratch, 0));
			this.readAt(this.valueIo, INCREMENTAL_ID_OFFSET);
			this.incrementalID = ByteFormat.getLong(this.scratch, 0);
			this.checkValue(LIST_FILES_START_MAGIC, this.readValue(LIST_FILES_START_MAGIC_OFFSET));
		} catch (final IOException e) {
			throw new FileLayerException(FileList.stringTable[8]);
		} catch (final UtilException ue) {
			throw new FileLayerException(FileList.stringTable[9]);
		}
	}

	/**
	 * Lets the base class read and write the dirty value at offset 14 of this layout.
	 */
	@Override
	protected int readDirtyField() throws FileLayerException {
		return this.readDirty(DIRTY_OFFSET);
	}

	@Override
	protected void updateDirtyField() throws FileLayerException {
		this.writeDirty(DIRTY_OFFSET);
	}

	/**
	 * Same lookup without collecting the directories passed through.
	 */
	public ListFile getByPath(final String path) throws FileLayerException {
		return this.getByPath(path, null);
	}

	/**
	 * Walks from the root one path segment at a time and succeeds only if the last record reached
	 * is named like the last segment. For example, "a/b/c" where b is a plain file stops at b, and
	 * since "b" differs from "c" it returns null. A blank path returns the root.
	 */
	public ListFile getByPath(final String path, final Collection dirColl) throws FileLayerException {
		final boolean useBranchActivation = ListFile.debugToggle;
		if (FileList.logger.isDebugEnabled()) {
			FileList.logger.debug(FileList.stringTable[21] + path);
		}
		// The root record is cast to ListDirectory, so it must be a directory record.
		ListFile file = (ListDirectory) this.readRoot();
		if (file.isDirectory()) {
			((ListDirectory) file).resetLastInodeRead();
		}
		if (path.trim().length() == 0 || path.trim().equals("")) {
			return file;
		}
		// split drops trailing empty strings, so "a/b/" gives ["a","b"], while "/a" gives ["",
		// "a"] with a leading empty segment.
		final String[] pathArray = path.split("/");
		if (FileList.logger.isDebugEnabled()) {
			FileList.logger.debug(FileList.stringTable[16] + pathArray.length + FileList.stringTable[22]);
		}
		String curBasename = null;
		for (int i = 0; i < pathArray.length && file != null && file.isDirectory(); ++i) {
			if (FileList.logger.isDebugEnabled()) {
				FileList.logger.debug(FileList.stringTable[17] + i + FileList.stringTable[19] + pathArray[i]);
			}
			curBasename = pathArray[i];
			// With the toggle off, empty segments from doubled or leading slashes are skipped
			// without descending.
			if (curBasename != null && (curBasename.length() >= 1 || useBranchActivation)) {
				// Each directory is added before descending, so dirColl ends up holding the
				// parents in root-first order.
				if (dirColl != null) {
					dirColl.add(file);
				}
				file = this.getChildByName((ListDirectory) file, curBasename);
				if (FileList.logger.isDebugEnabled()) {
					if (file != null) {
						FileList.logger.debug(FileList.stringTable[18] + file.getName());
					}
				}
			}
			if (useBranchActivation) {
				break;
			}
		}
		if (file != null) {
			curBasename = file.getName();
			if (FileList.logger.isDebugEnabled()) {
				if (curBasename != null) {
					FileList.logger.debug(FileList.stringTable[20] + curBasename);
				}
			}
			// Also rejects the case where a missing child (null) or a non-directory stopped the
			// walk early.
			if (curBasename == null || !curBasename.equals(pathArray[pathArray.length - 1])) {
				file = null;
			}
		}
		return file;
	}

	/**
	 * Resets the directory's child cursor and scans its child offsets in order until -1, reading
	 * each record. The first child with an exactly equal name is returned, or null if none
	 * matches. Each call costs one record read per child scanned.
	 */
	public ListFile getChildByName(final ListDirectory dir, final String name) throws FileLayerException {
		final boolean useBranchActivation = ListFile.debugToggle;
		long offset = -1L;
		ListFile file = null;
		ListFile rVal = null;
		dir.resetLastInodeRead();
		offset = this.readNextInodeOffset(dir);
		while (offset != -1L && rVal == null) {
			file = this.readFileAtOffset(offset);
			if (FileList.logger.isDebugEnabled()) {
				FileList.logger.debug(FileList.stringTable[23] + file.getName());
			}
			if (file.getName().equals(name)) {
				rVal = file;
				if (!useBranchActivation) {
					// continue goes back to the loop test, which now fails because rVal is set, so
					// the scan stops at the first match.
					continue;
				}
			}
			offset = this.readNextInodeOffset(dir);
			if (useBranchActivation) {
				break;
			}
		}
		return rVal;
	}

	/**
	 * Scans all children from the start. It returns true at the first child that is a directory
	 * whose name is neither empty nor the name held in table entry 10.
	 */
	public boolean hasSubDir(final ListDirectory dir) throws FileLayerException {
		final boolean useBranchActivation = ListFile.debugToggle;
		boolean rVal = false;
		ListFile file = null;
		long offset = -1L;
		dir.resetLastInodeRead();
		offset = this.readNextInodeOffset(dir);
		while (offset != -1L) {
			file = this.readFileAtOffset(offset);
			// Null records, such as those at the sentinel offset, are skipped rather than ending
			// the scan.
			if (file != null && file.isDirectory() && !file.getName().equals("")) {
				if (!file.getName().equals(FileList.stringTable[10])) {
					rVal = true;
					if (!useBranchActivation) {
						break;
					}
				}
			}
			offset = this.readNextInodeOffset(dir);
			if (useBranchActivation) {
				break;
			}
		}
		return rVal;
	}

	/**
	 * Set only by readHeader, so the value reflects the file last opened with open().
	 */
	public long getVersion() {
		return this.version;
	}

	static {
		// Builds the string constants in a fixed order. The first two results go to
		// CORRUPTED_INODE_OFFSET_MESSAGE and FILE_LIST_SUFFIX, and the next 26 fill stringTable
		// slots 0 through 25.
		final String[] decryptArray = new String[26];
		int decryptIndex = 0;
		String decryptEntry = "";
		int charVariableIntern = 25;
		String corruptedInodeOffsetMessage = null;
		String fileListSuffix = null;
		// A state machine keyed by charVariableIntern. It starts at 25, then goes to 26, then to
		// -1, which the default case handles as slot 0. States 0 to 24 then fill slots 1 to 25.
		decryptLoop: while (true) {
			final char[] chars = decryptEntry.toCharArray();
			// each character is XORed with a five-value rotating key
			for (int charVariableSize = 0; charVariableSize < chars.length; ++charVariableSize) {
				int n2 = chars[charVariableSize];
				switch (charVariableSize % 5) {
				case 0: {
					n2 ^= '\f';
					break;
				}
				case 1: {
					n2 ^= 'S';
					break;
				}
				case 2: {
					n2 ^= '\f';
					break;
				}
				case 3: {
					n2 ^= 'j';
					break;
				}
				default: {
					n2 ^= 'R';
					break;
				}
				}
				chars[charVariableSize] = (char) n2;
			}
			final String cacheValue = new String(chars).intern();
			// Each numbered state k stores into slot k+1 and moves on to state k+1. The initial
			// states 25 and 26 store into the two public constants instead.
			switch (charVariableIntern) {
			case 25: {
				corruptedInodeOffsetMessage = cacheValue;
				decryptEntry = "";
				charVariableIntern = 26;
				continue;
			}
			case 26: {
				fileListSuffix = cacheValue;
				decryptEntry = "";
				charVariableIntern = -1;
				continue;
			}
			case 0: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 2;
				decryptEntry = "";
				charVariableIntern = 1;
				continue;
			}
			case 1: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 3;
				decryptEntry = "";
				charVariableIntern = 2;
				continue;
			}
			case 2: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 4;
				decryptEntry = "";
				charVariableIntern = 3;
				continue;
			}
			case 3: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 5;
				decryptEntry = "";
				charVariableIntern = 4;
				continue;
			}
			case 4: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 6;
				decryptEntry = "";
				charVariableIntern = 5;
				continue;
			}
			case 5: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 7;
				decryptEntry = "";
				charVariableIntern = 6;
				continue;
			}
			case 6: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 8;
				decryptEntry = "";
				charVariableIntern = 7;
				continue;
			}
			case 7: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 9;
				decryptEntry = "";
				charVariableIntern = 8;
				continue;
			}
			case 8: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 10;
				decryptEntry = "";
				charVariableIntern = 9;
				continue;
			}
			case 9: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 11;
				decryptEntry = "";
				charVariableIntern = 10;
				continue;
			}
			case 10: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 12;
				decryptEntry = "";
				charVariableIntern = 11;
				continue;
			}
			case 11: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 13;
				decryptEntry = "";
				charVariableIntern = 12;
				continue;
			}
			case 12: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 14;
				decryptEntry = "";
				charVariableIntern = 13;
				continue;
			}
			case 13: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 15;
				decryptEntry = "";
				charVariableIntern = 14;
				continue;
			}
			case 14: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 16;
				decryptEntry = "";
				charVariableIntern = 15;
				continue;
			}
			case 15: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 17;
				decryptEntry = "";
				charVariableIntern = 16;
				continue;
			}
			case 16: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 18;
				decryptEntry = "";
				charVariableIntern = 17;
				continue;
			}
			case 17: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 19;
				decryptEntry = "";
				charVariableIntern = 18;
				continue;
			}
			case 18: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 20;
				decryptEntry = "";
				charVariableIntern = 19;
				continue;
			}
			case 19: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 21;
				decryptEntry = "";
				charVariableIntern = 20;
				continue;
			}
			case 20: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 22;
				decryptEntry = "";
				charVariableIntern = 21;
				continue;
			}
			case 21: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 23;
				decryptEntry = "";
				charVariableIntern = 22;
				continue;
			}
			case 22: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 24;
				decryptEntry = "";
				charVariableIntern = 23;
				continue;
			}
			case 23: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 25;
				decryptEntry = "";
				charVariableIntern = 24;
				continue;
			}
			// State 24 fills the last slot, 25, and is the only exit from the loop.
			case 24: {
				decryptArray[decryptIndex] = cacheValue;
				break decryptLoop;
			}
			default: {
				decryptArray[decryptIndex] = cacheValue;
				decryptIndex = 1;
				decryptEntry = "";
				charVariableIntern = 0;
				continue;
			}
			}
		}
		CORRUPTED_INODE_OFFSET_MESSAGE = corruptedInodeOffsetMessage;
		FILE_LIST_SUFFIX = fileListSuffix;
		stringTable = decryptArray;
		// The logger is assigned last, so nothing in this initializer may log.
		FileList.logger = Logger.getLogger(FileList.class.getName());
	}
}
