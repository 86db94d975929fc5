package com.dalralin.backup.server.fs.volume;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.bitmap.BlockFilter;
import com.dalralin.backup.server.filelayer.bitmap.ChangeMapFile;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.block.BlockRecord;
import com.dalralin.backup.server.filelayer.freelist.BlockWriter;
import com.dalralin.backup.server.filelayer.index.BlockReader;
import com.dalralin.backup.server.filelayer.io.DecodingFileLayer;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherSpec;
import com.dalralin.util.crypto.CryptoKeys;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A partition as one recovery point saw it: the change map of the recovery
 * point gives, for each block, the record of its stored copy; the block is
 * read from the store, then decompressed and (with a cipher) decrypted.
 * Blocks the change map does not hold read as zeros.
 */
public class Volume implements BlockDevice {

	protected final ChangeMapFile index;

	protected final BlockReader reader;

	protected final BlockWriter writer;

	protected final CipherSpec cipherSpec;

	protected final int blockSize;

	/**
	 * Holds one stored block plus the cipher overhead of one block. All reads share it, so one
	 * Volume must not be read from two threads at once.
	 */
	private final byte[] stored;

	private DecodingFileLayer decoder;

	/**
	 * -1 is never a block number, so the first read always misses the cache.
	 */
	private long cachedBlock = -1;

	private byte[] cached;

	public Volume(ChangeMapFile index, BlockReader reader, BlockWriter writer) throws InvalidArgumentException {
		this(index, reader, writer, null);
	}

	public Volume(ChangeMapFile index, BlockReader reader, BlockWriter writer, CipherSpec cipherSpec)
			throws InvalidArgumentException {
		if (index == null || reader == null || writer == null) {
			throw new InvalidArgumentException("a volume needs a change map, a block reader and a block writer");
		}
		this.index = index;
		this.reader = reader;
		this.writer = writer;
		this.cipherSpec = cipherSpec;
		try {
			this.blockSize = writer.getBlockSize();
		} catch (ServerException e) {
			throw new InvalidArgumentException(e.getMessage());
		}
		this.stored = new byte[blockSize + (cipherSpec == null ? 0 : CryptoKeys.getOverhead(1))];
	}

	public int getBlockSize() {
		return blockSize;
	}

	public long getBlockCount() {
		return index.getBlockCount();
	}

	public void read(long position, byte[] buffer, int offset, int length) throws IOException {
		// A read can cross block boundaries. With 4096-byte blocks, position 4000 and length 200
		// take 96 bytes from block 0 and 104 bytes from block 1.
		while (length > 0) {
			long block = position / blockSize;
			int within = (int) (position % blockSize);
			int n = Math.min(length, blockSize - within);
			byte[] data = readBlock(block);
			// A block the recovery point does not hold reads as zeros.
			if (data == null) {
				Arrays.fill(buffer, offset, offset + n, (byte) 0);
			} else {
				System.arraycopy(data, within, buffer, offset, n);
			}
			position += n;
			offset += n;
			length -= n;
		}
	}

	/** The decoded block, or null if the recovery point holds none. */
	private byte[] readBlock(long block) throws IOException {
		if (block == cachedBlock) {
			return cached;
		}
		try {
			BlockFilter filter = new BlockFilter();
			byte[] data = null;
			if (index.readBlock(block, filter)) {
				BlockRecord record = new BlockRecord();
				BlockData location = new BlockData();
				reader.readBlock(filter, record, location);
				writer.writeBlock(location, filter, true, ByteBuffer.wrap(stored), 0, record.getSequence());
				data = decode(record.getLength());
			}
			// A missing block (null) is cached too, so repeated reads of it skip the change map.
			cachedBlock = block;
			cached = data;
			return data;
		} catch (ServerException e) {
			throw new IOException("cannot read block " + block + ": " + e.getMessage(), e);
		} catch (InvalidArgumentException e) {
			throw new IOException("cannot read block " + block + ": " + e.getMessage(), e);
		}
	}

	/** A stored block shorter than a whole (encrypted) block was compressed. */
	private byte[] decode(int length) throws ServerException, InvalidArgumentException {
		DataBlock block = new DataBlock();
		block.data = stored;
		block.length = length;
		// Only a block shorter than the stored buffer counts as compressed. A full-length block
		// goes straight through unless there is a cipher.
		block.compressed = length < stored.length;
		if (block.compressed || cipherSpec != null) {
			if (decoder == null) {
				// The decoder is made once, on first need, and reset before each block so no state
				// carries over.
				decoder = new DecodingFileLayer(blockSize, 1, 1, cipherSpec == null ? 0 : 1, cipherSpec);
			}
			decoder.reset();
			decoder.writeBlock(block);
			decoder.readBlock(block);
		}
		byte[] data = new byte[blockSize];
		// At most blockSize bytes are kept; a shorter result leaves the rest of the block zero.
		System.arraycopy(block.data, block.dataOffset, data, 0, Math.min(block.length, blockSize));
		return data;
	}

	/** Frees the decoding buffers; the change map, reader and writer are closed by their owner. */
	public void close() throws IOException {
		if (decoder != null) {
			decoder.release();
			decoder = null;
		}
		// After close the cache is empty, so the next read goes back to the store.
		cached = null;
		cachedBlock = -1;
	}
}
