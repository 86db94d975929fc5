package com.dalralin.backup.server.filelayer.index;

import com.dalralin.backup.server.RuntimeEnvironment;
import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DataPage;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.BlockFilter;
import com.dalralin.backup.server.filelayer.io.RandomAccessStream;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.OffsetBitmap;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/** An on-disk file of fixed-size block records owned by an {@link IndexFile}.
  * The file begins with a 16-byte header followed by one 33-byte record per
  * block: a 27-byte {@link BlockState} and a 6-byte {@link RecordPointer}.
  *
  * <p>New blocks are taken first from the pending range, which runs from the
  * pending head to the end of the file, and then from the free chain of
  * released blocks, which is linked through the records themselves.
  */
public class BlockFile extends AbstractFileLayer {
	private static Logger logger;
	public static final int	MAX_FILE_SIZE = 64 * 1024 * 1024;
	public static final int CHUNK_SIZE = 1024;
	public static final int DATA_OFFSET = 12;
	/** Size of the file header. The header fields are:
	  * magic at offset 0,
	  * dirty flag byte at offset 4,
	  * unused byte at offset 5,
	  * page id at offset 6,
	  * allocated count at offset 10,
	  * pending head at offset 12,
	  * free head at offset 14.
	  */
	public static final int	HEADER_SIZE = 16;

	/** Magic number stored at the start of the header. */
	private static final long MAGIC = 3924097264L;
	/** Marks an empty list or an exhausted range. */
	private static final int NIL_INDEX = 0xFFFF;
	/** Marks an empty list or an exhausted range. */
	private static final int NIL_SENTINEL = 0xFFFF;
	/** Header offset of the dirty flag byte. */
	private static final int OFFSET_FLAG =4;
	/** Header offset of a byte that is written as zero. */
	private static final int OFFSET_SIZE = 5;
	/** Header offset of the owning page id. */
	private static final int OFFSET_PAGE_ID = 6;
	/** Header offset of the allocated count. */
	private static final int OFFSET_BLOCK_COUNT = 10;
	/** Header offset of the pending head. */
	private static final int OFFSET_PENDING_HEAD = 12;
	/** Header offset of the free head. */
	private static final int OFFSET_FREE_HEAD = 14;
	/** Buffer size of the file stream. */
	private static final int PAGE_SIZE = 4096;

	/** The index file that contains this block file. */
	private IndexFile	owner;

	/** Number of block records in the file. */
	private int		blockCount;
	/** Size in bytes of the header and all records. */
	private int		fileSize;

	private int		headerSize;

	/** Value found in the header magic field. */
	private long	magicValue;

	/** Value found in the header page id field. */
	private long	storedPageId;

	/** Backing array of the BlockState record buffer. */
	private byte[]	recordBytes;

	private ByteBuffer	recordBuffer;

	/** Backing array of the RecordPointer buffer. */
	private byte[]	dataBytes;

	private ByteBuffer	dataBuffer;

	/** Scratch record used to walk and extend the free chain. */
	private BlockState	freeChain;

	/** Bitmap of block indexes, filled by {@link #countUsedBlocks}. */
	private OffsetBitmap usedBitmap;
	/** The stream used for I/O on the file. */
	private RandomAccessStream io;
	/** Decremented when a block is allocated, incremented when one is freed. */
	private int		allocatedCount;
	/** Next index of the pending range, or {@link #NIL_INDEX} when
	  * the range is used up.
	  */
	private int		pendingHead;
	/** Head of the free chain, or {@link #NIL_INDEX} when it is empty. */
	private int		freeHead;
	private static final String[] strings;
	static {
		String[] strs = new String[44];
		for (int idx = 0; idx < strs.length; idx++) {
			strs[idx] = decode("");
		}
		strings = strs;
		logger = Logger.getLogger(BlockFile.class.getName());
	}

	/** Reverses the XOR encoding of a stored string. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
				case 0:
					key = 3;
					break;
				case 1:
					key = 103;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 96;
					break;
				default:
					key = 75;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		return new String(chars).intern();
	}

	public BlockFile() throws FileLayerException {
	}

	@Override
	public synchronized void open(FileLayer layer, DataPage page) throws FileLayerException, DirtyException {
		owner	 = (IndexFile) layer;
		if (isOpen()) {
			if (currentPage.equals(page)) {
				return;
			}
			if (isDirty()) {
				save();
			}
		}
		currentPage = page;
		file = owner.getFile();
		baseOffset = owner.pageOffset(page.getId());
		io	   		= new RandomAccessStream(file, PAGE_SIZE);
		readHeader(currentPage);
		setOpen(true);
	}
	public synchronized void create(DataPage page, IndexFile index, long offset) throws FileLayerException, DirtyException {
		if (isModified()) { save(); }
		owner = index;
		currentPage = page;
		file = owner.getFile();
		baseOffset = offset;
		io = new RandomAccessStream(file,PAGE_SIZE);
		setBatchMode(true);
		allocatedCount = blockCount;
		pendingHead = 0; freeHead = NIL_INDEX;
		writeHeader();
		setOpen(true);
	}

	/** Reads the BlockState and RecordPointer of the block that
	  * the filter points to.
	  * @return true if the block is free.
	  */
	public synchronized boolean readBlock(BlockFilter filter, BlockState state, RecordPointer ptr) throws FileLayerException, CorruptBlockException {
		long offset = offsetOf(filter.index);
		try {
			if (filter.owner != currentPage.getId()) {
				throw new FileLayerException(strings[18] + new Long(
												currentPage.getId()).toString() +
											strings[17] + new Long(
												filter.owner).toString() + strings[1]);
			}
			/* Read the Block. */
			readAt(recordBuffer,baseOffset + offset);
			state.reset();
			state.readFrom(recordBytes);
			if ( !skipChecks && state.isCorrupt()) {
				throw new CorruptBlockException(strings[19]);
			}
			/* The RecordPointer follows the BlockState. */
			readAt(dataBuffer,baseOffset + offset + BlockState.SIZE);
			ptr.reset();
			ptr.readFrom(dataBytes);
			return state.isFree();
		}
		catch (IOException e) {
			throw new FileLayerException(strings[0],e);
		}
	}

	/** Fills the bitmap from the pending range and the free chain.
	  * @return the count left after removing the free chain entries.
	  */
	public synchronized int countUsedBlocks(OffsetBitmap bitmap) throws FileLayerException {
		int				count;
		int				idx;
		try {
			if (logger.isDebugEnabled()) { logger.debug(strings[22]); }
			bitmap.clear();
			if (logger.isDebugEnabled()) { logger.debug(strings[23] + (blockCount - 1) + strings[1]); }
			bitmap.setRange(0,blockCount - 1);
			if (pendingHead != NIL_INDEX) {
				bitmap.clearRange(pendingHead,blockCount - 1);
				count = pendingHead;
			} else {
				count = blockCount;
			}
			/* Walk the free chain. */
			idx = freeHead;
			if (logger.isDebugEnabled()) { logger.debug(strings[24]); }
			while (idx != NIL_INDEX) {
				bitmap.clearBit(idx);
				count--;
				readAt(recordBuffer,baseOffset + offsetOf(idx));
				freeChain.reset();
				freeChain.readChain(recordBytes);
				idx = freeChain.getNext();
			}
		} catch (IOException e) {
			throw new FileLayerException(strings[0],e);
		}
		return count;
	}

	/** Reads the records on the free chain.
	  * @return a List of the BlockStates in chain order.
	  */
	public synchronized List readAllRecords() throws FileLayerException {
		List result = new Vector();
		int idx = freeHead;

		while (idx != NIL_INDEX) {
			BlockState state = new BlockState();
			state.reset();
			try {
				readAt(recordBuffer,baseOffset + offsetOf(idx));
			} catch (IOException e) {
				throw new FileLayerException(strings[0],e);
			}
			state.readRecord(recordBytes);
			idx = state.getNext();
			result.add(state);
		}
		return result;
	}

	/** Writes the RecordPointer of the block that the filter points to. */
	public synchronized void writeBlockData(BlockFilter filter, RecordPointer ptr) throws FileLayerException {
		try {
			checkOpen();
			if (filter.owner != currentPage.getId()) {
				throw new FileLayerException(strings[35] + new Long(
												currentPage.getId()).toString() + strings[36] + new Long(
																filter.owner).toString() + strings[1]);
			}
			setBatchMode(true);
			ptr.writeTo(dataBytes);
			writeAt(dataBuffer,baseOffset + offsetOf(filter.index) + BlockState.SIZE);
		} catch (IOException e) {
			throw new FileLayerException(strings[37],e);
		}
	}

	/** Allocates a block from the pending range or, when that is used up,
	  * from the free chain. Stores the index and owner in the filter and
	  * writes the state and a new RecordPointer for the block.
	  */
	public synchronized void allocateBlock(BlockFilter filter, BlockState state) throws FileLayerException {
		try{
			checkOpen();
			if ( !file.isWritable()) {
				throw new FileLayerException(strings[12] + getPageId());
			}
			if (allocatedCount == 0) {
				throw new FileLayerException(strings[11] + currentPage.getId() + strings[1]);
			}
			if ( !state.isValid()) {
				throw new FileLayerException(strings[13]);
			}
			setBatchMode(true);
			filter.index = popFreeBlock();
			filter.owner = currentPage.getId();
			state.writeTo(recordBytes);
			writeAt(recordBuffer,baseOffset + offsetOf(filter.index));
			writeBlockData(filter,RecordPointer.create());
		} catch (IOException e) {
			throw new FileLayerException(strings[14],e);
		}
	}

	/** Pushes the block that the filter points to onto the free chain. */
	public synchronized void freeBlock(BlockFilter filter) throws FileLayerException {
		try{
			checkOpen();
			if (filter.owner != currentPage.getId()) {
				throw new FileLayerException(strings[3] + new Long(
												currentPage.getId()).toString() +
											strings[2] + new Long(
												filter.owner).toString() + strings[1]);
			}
			setBatchMode(true);
			freeChain.reset();
			freeChain.setFree(true);
			freeChain.setNext(freeHead);
			freeHead = filter.index;
			freeChain.writeChain(recordBytes);
			writeAt(recordBuffer,baseOffset + offsetOf(freeHead));
			allocatedCount++;
		} catch (IOException e) {
			throw new FileLayerException(strings[4],e);
		}
	}

	/** Frees every block in the used bitmap whose owner is the given value.
	  * A copy of each freed BlockState is put into the map together with its
	  * RecordPointer when the block is not corrupt and the pointer can be read.
	  * @return the number of blocks freed.
	  */
	public synchronized int collectBlocks(long incrementalId, Map map) throws FileLayerException  {
		int		idx, offset, used;
		int		count = 0;
		BlockState		result = new BlockState();
		BlockFilter		filter = new BlockFilter();
		RecordPointer	data;
		if (logger.isDebugEnabled()) { logger.debug(strings[42]); }
		used = refreshUsedCount();
		if (logger.isDebugEnabled()) { logger.debug(strings[43] + used + strings[1]); }
		if (used > 0) {
			map.clear();
			for (idx = 0; idx < blockCount; idx++) {
				if (usedBitmap.testBit(idx)) {
					offset = offsetOf(idx);
					try {
						readAt(recordBuffer,baseOffset + offset);
					} catch (IOException e) {
						throw new FileLayerException(strings[0],e);
					}
					result.reset();
					result.readFrom(recordBytes);
					if (result.getOwner() == incrementalId) {
						BlockState copy = new BlockState();
						result.copyTo(copy);
						data = new RecordPointer();
						if ( !result.isCorrupt()) {
							try {
								readAt(dataBuffer,baseOffset + offset + BlockState.SIZE);
							} catch (IOException e) {
								throw new FileLayerException(strings[41],e);
							}
							try {
								data.readFrom(dataBytes);
								map.put(copy,data);
							} catch (FileLayerException e) {
								/* An unreadable pointer leaves the block out of the map. */
							}
						}
						filter.reset();
						filter.owner = currentPage.getId();
						filter.index = idx;
						freeBlock(filter);
						count++;
					}
				}
			}
		}
		return count;
	}

	public synchronized int getAllocatedCount() {
		return allocatedCount;
	}
	public synchronized int getBlockCount() {
		return blockCount;
	}

	/** Synchronized access to class fields. */
	@Override
	public synchronized String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(strings[10]).append(fileSize).append("\n");
		buffer.append(strings[6]).append(blockCount).append("\n");
		buffer.append(strings[5]).append(headerSize).append("\n");
		buffer.append(strings[9]).append(allocatedCount).append("\n");
		buffer.append(strings[8]).append(pendingHead).append("\n");
		buffer.append(strings[7]).append(freeHead).append("\n");
		return buffer.toString();
	}

	/** Gets the size in bytes computed for the block count. */
	public synchronized int getFileSize() {
		return fileSize;
	}

	/** Writes the count and list heads to the header if modified. */
	@Override
	public synchronized void save() throws FileLayerException {
		if (isModified()) {
			try{
				if (logger.isDebugEnabled()) { logger.debug(strings[21]); }
				ByteFormat.writeInt(countBytes,0,allocatedCount);
				writeAt(countBuffer,baseOffset + OFFSET_BLOCK_COUNT);
				ByteFormat.writeInt(countBytes,0,pendingHead);
				writeAt(countBuffer,baseOffset + OFFSET_PENDING_HEAD);
				ByteFormat.writeInt(countBytes,0,freeHead);
				writeAt(countBuffer,baseOffset + OFFSET_FREE_HEAD);
				if (needsSync) { file.sync(); }
				setBatchMode(false);
			}catch (UtilException e) {
				throw new FileLayerException(strings[20],e);
			} catch (IOException e) {
				throw new FileLayerException(strings[20],e);
			}
		}
	}

	/** Each block takes 33 bytes: a 27-byte state and a 6-byte pointer. */
	public static int sizeForBlocks(int blocks) {
		return HEADER_SIZE + blocks * (BlockState.SIZE + RecordPointer.SIZE);
	}
	/** Writes the dirty flag byte. */
	@Override
	protected void updateDirtyField() throws FileLayerException {
		try {
			ByteFormat.writeByte(dirtyBytes,0,dirtyMarker());
			io.transfer(dirtyBuffer,baseOffset + OFFSET_FLAG);
		} catch (IOException e) {
			throw new FileLayerException(strings[16]);
		} catch (UtilException e) {
			throw new FileLayerException(strings[15]);
		}
	}
	/** Reads the dirty flag byte. */
	@Override
	protected int readDirtyField() throws FileLayerException {
		int result = -1;
		try {
			readAt(dirtyBuffer,baseOffset + OFFSET_FLAG);
			result = ByteFormat.readByte(dirtyBytes,0);
		} catch (IOException e) {
			throw new FileLayerException(strings[16]);
		} catch (UtilException e) {
			throw new FileLayerException(strings[15]);
		}
		return result;
	}
	/** Takes the next index from the pending range or, when that is
	  * used up, from the head of the free chain.
	  * @throws FileLayerException if both are empty.
	  */
	private int popFreeBlock() throws FileLayerException {
		int result = NIL_INDEX;

		if (pendingHead != NIL_INDEX) {
			result = pendingHead;
			if (pendingHead + 1 == blockCount) {
				pendingHead = NIL_INDEX;
			} else {
				pendingHead++;
			}
			if (logger.isDebugEnabled()) {
				logger.debug(strings[29] + pendingHead + strings[1]);
				logger.debug(strings[28] + result + strings[27]);
			}
			allocatedCount--;
			return result;
		}
		if (freeHead == NIL_INDEX) {
			throw new FileLayerException(strings[25]);
		}
		result = freeHead;
		try {
			readAt(recordBuffer,baseOffset + offsetOf(result));
		} catch (IOException e) {
			throw new FileLayerException(strings[0],e);
		}
		freeChain.reset();
		freeChain.readChain(recordBytes);
		freeHead = freeChain.getNext();
		if (logger.isDebugEnabled()) {
			logger.debug(strings[28] + result + strings[26]);
		}
		allocatedCount--;
		return result;
	}
	/** Sets the block count and resets the record buffers and the used bitmap. */
	public void setBlockCount(int count) {
		if (blockCount != count) {
			fileSize = sizeForBlocks(count);
		}
		blockCount = count;
		headerSize = HEADER_SIZE;
		if (freeChain == null) { freeChain = new BlockState(); }
		freeChain.reset();
		if (recordBytes == null
			|| recordBytes.length != BlockState.SIZE) { recordBytes = new byte[BlockState.SIZE]; }
			Arrays.fill(recordBytes,(byte) 0);
			recordBuffer = ByteBuffer.wrap(recordBytes);
			if (dataBytes == null || dataBytes.length != RecordPointer.SIZE) { dataBytes = new byte[RecordPointer.SIZE]; }
			Arrays.fill(dataBytes,(byte) 0);
			dataBuffer = ByteBuffer.wrap(dataBytes);
			if (usedBitmap == null || usedBitmap.size() != blockCount) {
				usedBitmap = new OffsetBitmap(blockCount);
			}
		usedBitmap.clear();
	}
	private int offsetOf(int position) {
		return headerSize + position * (BlockState.SIZE + RecordPointer.SIZE);
	}
	/** Reads the header fields. Unless checks are skipped, the magic,
	  * the dirty flag and the page id are verified.
	  */
	private synchronized void readHeader(DataPage page) throws FileLayerException, DirtyException {
		try {
			magicValue = readMagic(baseOffset);
			if ( !skipChecks) {
				checkMagic(MAGIC,magicValue);
			}
			readAt(dirtyBuffer,baseOffset + OFFSET_FLAG);
			setMode(ByteFormat.readByte(dirtyBytes,0));
			if ( !skipChecks) {
				if (isDirty()) {
					if (RuntimeEnvironment.isVerbose()) {
						throw new DirtyException(page + strings[34],currentPage);
					}
					throw new DirtyException(strings[32],currentPage);
				}
			}
			readAt(dirtyBuffer,baseOffset + OFFSET_SIZE);
			ByteFormat.readByte(dirtyBytes,0);
			readAt(versionBuffer,baseOffset + OFFSET_PAGE_ID);
			storedPageId = ByteFormat.readLong(versionBytes,0);
			currentPage = page;
			if ( !skipChecks) {
				if (storedPageId != currentPage.getId()) {
					throw new FileLayerException(strings[33] + new Long(
														storedPageId).toString() + strings[31] + new Long(
																		currentPage.getId()).toString() + strings[1]);
				}
			}
			readAt(countBuffer,baseOffset + OFFSET_BLOCK_COUNT);
			allocatedCount = ByteFormat.readInt(countBytes,0);
			readAt(countBuffer,baseOffset + OFFSET_PENDING_HEAD);
			pendingHead = ByteFormat.readInt(countBytes,0);
			readAt(countBuffer,baseOffset + OFFSET_FREE_HEAD);
			freeHead = ByteFormat.readInt(countBytes,0);
		} catch (UtilException e) {
			throw new FileLayerException(strings[30],e);
		} catch (IOException e) {
			throw new FileLayerException(strings[30],e);
		}
	}
	/** Writes all header fields. */
	private synchronized void writeHeader() throws FileLayerException {
		if (logger.isDebugEnabled()) { logger.debug(strings[39]);}
		try {
			writeMagic(MAGIC,baseOffset);
			ByteFormat.writeByte(dirtyBytes,0,dirtyMarker());
			writeAt(dirtyBuffer,baseOffset + OFFSET_FLAG);
			ByteFormat.writeByte(dirtyBytes,0,0);
			writeAt(dirtyBuffer,baseOffset + OFFSET_SIZE);
			ByteFormat.writeLong(versionBytes,0,currentPage.getId());
			writeAt(versionBuffer,baseOffset + OFFSET_PAGE_ID);
			ByteFormat.writeInt(countBytes,0,allocatedCount);
			writeAt(countBuffer,baseOffset + OFFSET_BLOCK_COUNT);
			ByteFormat.writeInt(countBytes,0,pendingHead);
			writeAt(countBuffer,baseOffset + OFFSET_PENDING_HEAD);
			ByteFormat.writeInt(countBytes,0,freeHead);
			writeAt(countBuffer,baseOffset + OFFSET_FREE_HEAD);
		} catch (IOException e) {
			throw new FileLayerException(strings[38],e);
		} catch (UtilException e) {
			throw new FileLayerException(strings[40],e);
		}
	}

	/** Refills the used bitmap with {@link #countUsedBlocks}. */
	private int refreshUsedCount() throws FileLayerException {
		return countUsedBlocks(usedBitmap);
	}
	/** True if no block is left to allocate. */
	public synchronized boolean isEmpty() {
		return allocatedCount == 0;
	}

	/** True if the count equals the block count. */
	public synchronized boolean isFull() {
		if (allocatedCount != blockCount) { return false; }
		return true;
	}

	@Override
	public boolean isFormatted() {
		return magicValue == MAGIC;
	}
	/** True if the page id in the header matches the current page. */
	@Override
	public boolean headerMatches() {
		return storedPageId == currentPage.getId();
	}
	/** Prepares the file for reuse. */
	public void reset() {
		allocatedCount = 0;
		pendingHead = NIL_INDEX;
		freeHead = NIL_INDEX;
	}

	@Override
	protected void setBatchMode(boolean buffered) throws FileLayerException {
		if (buffered) {
			owner.setBatchMode(buffered);
		}
		super.setBatchMode(buffered);
	}

	/** Marks the page as having unsaved changes (or not). */
	@Override
	public void setDeferred(boolean deferred) throws FileLayerException {
		super.setDeferred(deferred);
	}

	@Override
	protected void setMode(int mode) throws FileLayerException {
		if (mode == 1) {
			owner.setMode(mode);
		}
		super.setMode(mode);
	}

	private void readAt(ByteBuffer buffer, long offset) throws FileLayerException, IOException {
		io.seek(offset);
		buffer.rewind();
		io.read(buffer);
	}
	private int writeAt(ByteBuffer buffer, long offset) throws IOException {
		return io.transfer(buffer,offset);
	}
}
