package com.dalralin.backup.server.filelayer.block;

import com.dalralin.backup.server.filelayer.DataBlock;

/** What a reader learns about one stored block (number, sequence, stored length), handed on to a DataBlock. */
public class BlockRecord {
	/**
	 * -1 marks a number or sequence that is not yet set; the length starts at 0.
	 */
	private long blockNumber = -1L;
	private long sequence = -1L;
	private int length;
	private DataBlock dataBlock;

	public BlockRecord() {
	}

	public long getBlockNumber() {
		return blockNumber;
	}

	public void setBlockNumber(long blockNumber) {
		this.blockNumber = blockNumber;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public DataBlock getDataBlock() {
		return dataBlock;
	}

	/** Takes the block that will carry this record's data, and gives it the record's number and sequence. */
	public void setDataBlock(DataBlock block) {
		// The values are copied at call time, so set number, sequence and length first. Later
		// changes to this record do not reach the block. The block's blockNumber, number and
		// offset all take the block number, and dataOffset restarts at 0.
		this.dataBlock = block;
		block.blockNumber = blockNumber;
		block.number = blockNumber;
		block.offset = blockNumber;
		block.sequence = sequence;
		block.length = length;
		block.dataOffset = 0;
	}
}
