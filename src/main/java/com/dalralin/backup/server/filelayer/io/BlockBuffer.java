/*
 * Holds a fixed number of block slots that writeBlock fills in order and readBlock drains in the
 * same order, with readIndex following writeIndex. Beside the slots it keeps a raw byte array,
 * wrapped in a ByteBuffer, that callers reach through getData and getBuffer. The constructor sizes
 * everything once, rewind replays the written blocks, reset empties the queue, and release drops
 * the arrays. The checksum helpers compute or compare a digest over a block's data range using one
 * shared Checksum instance, so concurrent calls on the same buffer would interleave its state.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.Checksum;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKeys;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class BlockBuffer implements BlockQueue, BufferView {

	private static Logger log = Logger.getLogger(BlockBuffer .class.getName());

	protected DataBlock[] blocks;
	protected byte[] data;
	protected ByteBuffer buffer;

	protected int readIndex;
	protected int writeIndex;
	protected int blockSize;
	protected int blockCount;

	protected int mode;

	protected Checksum checksum;

	public BlockBuffer(int blockSize, int blockCount, int mode) throws ServerException, InvalidArgumentException {
		this.blockCount = blockCount;
		this.blockSize = blockSize;
		this.mode = mode;
		init();
	}

	private void init() throws ServerException, InvalidArgumentException {
		boolean singleBlock = IoFlags.singleBlock;

		readIndex = writeIndex = 0;
		// In mode 1 each block's size includes the encryption overhead for one block. For example,
		// blockSize 4096 and blockCount 8 give 8 * (4096 + overhead) bytes, while other modes or
		// the single-block flag give 32768.
		int dataSize = blockSize + CryptoKeys.getOverhead(1);
		if( mode == 1 ) {

			data = new byte[(dataSize * blockCount)];

			if( singleBlock ) {
				data = new byte[blockSize * blockCount];
			}

		}else{
			data = new byte[blockSize * blockCount];
		}

		buffer = ByteBuffer.wrap(data);

		blocks = new DataBlock[blockCount];
		// With the single-block flag set, only slot 0 receives a DataBlock and the remaining slots
		// stay null.
		for (int i=0; i< blockCount; i++) {
			blocks[i] = new DataBlock();
			if( singleBlock ) break;
		}
		checksum = new Checksum();
	}

	@Override
	public void rewind() {
		readIndex = 0;
		// Only the read position and the buffer position go back, and writeIndex stays, so the
		// same blocks can be read again.
		buffer.rewind();
	}

	@Override
	public void reset() {
		readIndex = 0;
		writeIndex = 0;
		buffer.clear();
	}

	@Override
	public int writeBlock(DataBlock block) throws FileLayerException,
			BufferFullException {
		// Slots are not reused until reset, so after blockCount writes every further write throws,
		// even if all blocks have been read.
		if (writeIndex == blockCount) {
			throw new BufferFullException();
		}

		int index = writeIndex;
		block.copyTo(blocks[index]);
		writeIndex++;

		return index;
	}

	@Override
	public void readBlock(DataBlock block) throws FileLayerException,
			BlockNotFoundException {
		// Reading stops when it catches up to writing, so an empty or fully drained queue throws
		// rather than returning a stale slot.
		if (readIndex == writeIndex) {
			throw new BlockNotFoundException();
		}

		blocks[readIndex].copyTo(block);
		readIndex++;
	}

	@Override
	public boolean hasNext() {
		if (readIndex == writeIndex) {
			return false;
		}
		return true;
	}

	@Override
	public int getBlockSize() {
		return blockSize;
	}

	@Override
	public int getBlockCount() {
		return blockCount;
	}

	@Override
	public int getReadIndex() {
		return readIndex;
	}

	@Override
	public int getWriteIndex() {
		return writeIndex;
	}

	public void release() {
		blocks = null;
		data = null;
		buffer = null;
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public ByteBuffer getBuffer() {
		return buffer;
	}

	/**
	 * Verify the checksum of the block.
	 */

	public void verifyChecksum(DataBlock block) throws BlockFailedChecksumException {
		// The reset is needed because computeChecksum uses the same Checksum instance, which would
		// otherwise carry state over from an earlier block.
		checksum.reset();
		checksum.update(block.data, block.dataOffset, block.length);
		byte[] digest = checksum.getValue();
		if( !Arrays.equals(digest, block.checksum) ) {
			throw new BlockFailedChecksumException(strings[5] + block.number
					+ strings[0] + strings[4] + ByteFormat.toHexString(digest) + strings[3] + ByteFormat.toHexString(block.checksum) + strings[2]);
		}else{
			if (log.isDebugEnabled()) {
				log.debug(strings[5] + block.number + strings[1] + ByteFormat.toHexString(digest) + strings[3] + ByteFormat.toHexString(block.checksum) + strings[2]);
			}
		}
	}

	/**
	 * Compute a checksum over the block's data from its offset for its length.
	 *
	 */
	protected void computeChecksum(DataBlock block) {
		checksum.reset();
		checksum.update(block.data, block.dataOffset, block.length);
		// Stores a new digest array on the block, replacing any previous checksum reference.
		block.checksum = checksum.getValue();
	}

	private static final String[] strings;
	// Decodes the XOR-masked message strings
	static {
		String[] encoded = { "", "", "", "", "", "" };
		String[] strs = new String[6];
		for (int k = 0; k < strs.length; k++) {
			char[] cs = encoded[k].toCharArray();
			for (int i = 0; i < cs.length; i++) {
				char c3 = (char) (i % 5 == 0 ? 109 : (i % 5 == 1 ? 19 : (i % 5 == 2 ? 94 : (i % 5 == 3 ? 5 : 22))));
				cs[i] = (char)(cs[i] ^ c3);
			}
			strs[k] = new String(cs).intern();
		}
		strings = strs;
	}
}
