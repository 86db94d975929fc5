package com.dalralin.backup.server.filelayer.bitmap;

/** One record of a change map: the block number and the index record that holds the block. */
public class BlockRecord {
	/**
	 * Owner and index start at -1 like a reset filter, and are package-private so
	 * BlockFilter.fillRecord can set them.
	 */
	long owner = -1L;
	int index = -1;
	private long blockNumber = -1L;

	public BlockRecord() {
	}

	public long getBlockNumber() {
		return blockNumber;
	}

	public void setBlockNumber(long blockNumber) {
		this.blockNumber = blockNumber;
	}

	/** Writes the 6-byte index pointer of the record. */
	public void writeTo(byte[] bytes, int at) {
		// Only owner and index go out; the block number is not part of the 6 bytes.
		new BlockFilter(owner, index).writeTo(bytes, at);
	}
}
