package com.dalralin.backup.server.filelayer.bitmap;

/**
 * Points at one block record of the index: the index page (owner) and the record in that page
 * (index). A change map stores these pointers, 6 bytes each, little-endian: the page in 4 bytes
 * and the record in 2. A data block's link keeps one too, naming the index record it belongs to.
 */
public class BlockFilter {
	public static boolean branchFlag;
	public static boolean stopAfterFirst;

	public long owner;
	public int index;

	/**
	 * A filter made without arguments starts reset, naming no record (owner -1, index -1).
	 */
	public BlockFilter() {
		reset();
	}

	public BlockFilter(long page, int block) {
		this.owner = page;
		this.index = block;
	}

	public void reset() {
		owner = -1L;
		index = -1;
	}

	public void fillRecord(BlockRecord record) {
		record.owner = owner;
		record.index = index;
	}

	/**
	 * Owner is read as an unsigned 4-byte value and index as an unsigned 2-byte value, so a reset
	 * filter written out reads back as owner 4294967295 and index 65535.
	 */
	public void readFrom(byte[] bytes, int at) {
		owner = (bytes[at] & 0xFFL) | (bytes[at + 1] & 0xFFL) << 8 | (bytes[at + 2] & 0xFFL) << 16
				| (bytes[at + 3] & 0xFFL) << 24;
		index = (bytes[at + 4] & 0xFF) | (bytes[at + 5] & 0xFF) << 8;
	}

	/**
	 * Only the low 4 bytes of owner and the low 2 of index are kept; page 258 record 1 gives 02 01
	 * 00 00 01 00.
	 */
	public void writeTo(byte[] bytes, int at) {
		for (int i = 0; i < 4; i++) {
			bytes[at + i] = (byte) (owner >>> (8 * i));
		}
		bytes[at + 4] = (byte) index;
		bytes[at + 5] = (byte) (index >>> 8);
	}

	/** True if the pointer names the same record as this filter. */
	public boolean accepts(BlockFilter pointer) {
		// Only an exact match of page and record counts, and a null pointer is never accepted.
		return matches(pointer);
	}

	public boolean matches(BlockFilter other) {
		return other != null && other.owner == owner && other.index == index;
	}

	/** Makes the pointer name this filter's record. */
	public void markUsed(BlockFilter pointer) {
		pointer.owner = owner;
		pointer.index = index;
	}

	@Override
	public String toString() {
		return "page " + owner + " record " + index;
	}
}
