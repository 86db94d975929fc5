package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.util.crypto.CryptoKeys;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Makes the pooled DataBlocks of a transfer: room for one block of the set, plus the cipher padding
 * when the set is encrypted.
 */
public class ProducerConsumerBlockFactory extends BasePoolableObjectFactory {

	private final int capacity;

	public ProducerConsumerBlockFactory(int blockSize, int encType) {
		// Any nonzero encType counts as encrypted and adds CryptoKeys.getOverhead(1) bytes once
		// per block, so every pooled block has room for one encrypted block.
		this.capacity = blockSize + (encType != 0 ? CryptoKeys.getOverhead(1) : 0);
	}

	/**
	 * Every pooled block has the same capacity, so any block can be reused for any offset of the
	 * transfer.
	 */
	public Object makeObject() {
		return new DataBlock(capacity);
	}
}
