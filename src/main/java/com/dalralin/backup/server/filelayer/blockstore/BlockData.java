package com.dalralin.backup.server.filelayer.blockstore;

/** A block to put in a block store: its key, hash and data (whether it came compressed, and its sequence, are not stored). */
public class BlockData {
	private final long key;
	private final byte[] hash;
	private final byte[] data;

	/**
	 * The compressed flag and the sequence are taken and dropped. The hash and data arrays are
	 * kept as given, not copied.
	 */
	public BlockData(long key, byte[] hash, boolean compressed, byte[] data, long sequence) {
		this.key = key;
		this.hash = hash;
		this.data = data;
	}

	public long getKey() {
		return key;
	}

	public byte[] getHash() {
		return hash;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * A block without data counts as size 0.
	 */
	public int getBlockSize() {
		return data != null ? data.length : 0;
	}
}
