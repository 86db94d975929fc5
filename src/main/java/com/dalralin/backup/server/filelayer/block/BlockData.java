package com.dalralin.backup.server.filelayer.block;

import com.dalralin.backup.server.filelayer.index.BlockState;
import com.dalralin.backup.server.filelayer.index.RecordPointer;

/**
 * The index side of one stored block: its state record and the pointer to its data. Filled by
 * BlockReader.readBlock and used by BlockWriter.writeBlock; when stored, the state given here
 * (owner and end incremental) is written with the block.
 */
public class BlockData {
	/**
	 * State and pointer are final and made here, so callers fill them in place rather than
	 * replacing them.
	 */
	private final BlockState state = new BlockState();
	private final RecordPointer pointer = new RecordPointer();
	/**
	 * Stays null until setRecord is called.
	 */
	private BlockRecord record;

	public BlockData() {
	}

	public BlockState getState() {
		return state;
	}

	public RecordPointer getPointer() {
		return pointer;
	}

	/** The record read together with this block, if any. */
	public BlockRecord getRecord() {
		return record;
	}

	public void setRecord(BlockRecord record) {
		this.record = record;
	}

	@Override
	public String toString() {
		return state + " at " + pointer;
	}
}
