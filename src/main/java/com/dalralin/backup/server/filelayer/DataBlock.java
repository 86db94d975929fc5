package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ByteFormat;

import java.nio.ByteBuffer;

/**
 * One block of backup data on its way between the agent, the codecs and the disk safe: the
 * bytes (data, from dataOffset for length bytes, also seen through dataBuffer/byteBuffer) and
 * the block's header fields as the agent protocol carries them (position, flags, MD5, ids).
 */
public class DataBlock {
	public byte[] data;
	public ByteBuffer dataBuffer;
	public ByteBuffer byteBuffer;
	public int dataOffset;
	public int length;
	public int dataSize;
	/** Position of the block on the device. */
	public long offset;
	public int flags;
	public boolean compressed;
	/**
	 * Starts as 16 bytes, the length of an MD5 digest. copyTo shares the array, so a change to it
	 * shows in both blocks.
	 */
	public byte[] md5 = new byte[16];
	public byte[] checksum;
	public byte[] hash;
	public long id;
	public long blockId;
	public long number;
	public long blockNumber;
	public long sequence;

	/**
	 * Leaves data and both buffers null, so the caller must set them before use.
	 */
	public DataBlock() {
	}

	/**
	 * The buffer wraps data, so writes through either are seen by both. It starts at position 0
	 * with limit size.
	 */
	public DataBlock(int size) {
		this.data = new byte[size];
		this.dataBuffer = ByteBuffer.wrap(this.data);
		// Both buffer fields refer to the same buffer here, so moving the position of one moves
		// the other.
		this.byteBuffer = this.dataBuffer;
	}

	public byte[] getData() {
		return data;
	}

	public ByteBuffer getBuffer() {
		return dataBuffer;
	}

	/**
	 * length stays 0 after the sized constructor. It must be set once the data has been filled in.
	 */
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public long getOffset() {
		return offset;
	}

	/** Copies every field into target; the byte arrays are shared, not copied. */
	public void copyTo(DataBlock target) {
		// Shallow: if the source block's array is reused for the next block, the target's data is
		// overwritten as well.
		target.data = data;
		target.dataBuffer = dataBuffer;
		target.byteBuffer = byteBuffer;
		target.dataOffset = dataOffset;
		target.length = length;
		target.dataSize = dataSize;
		target.offset = offset;
		target.flags = flags;
		target.compressed = compressed;
		target.md5 = md5;
		target.checksum = checksum;
		target.hash = hash;
		target.id = id;
		target.blockId = blockId;
		target.number = number;
		target.blockNumber = blockNumber;
		target.sequence = sequence;
	}

	@Override
	public String toString() {
		return "DataBlock[number=" + number + ", offset=" + offset + ", dataOffset=" + dataOffset
				+ ", length=" + length + ", compressed=" + compressed + ", flags=" + flags + ", md5="
				+ ByteFormat.toHex(md5) + "]";
	}
}
