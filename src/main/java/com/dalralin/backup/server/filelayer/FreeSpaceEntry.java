package com.dalralin.backup.server.filelayer;

/**
 * A free-space list entry: a page offset and the number of free blocks in that page. On disk it
 * is 6 bytes, little-endian: the offset in 4 bytes and the count in 2.
 */
public class FreeSpaceEntry extends OffsetEntry {
	private int count;

	public FreeSpaceEntry() {
		// Offset -1 with count 0 is the cleared entry, as clear also sets.
		this(-1L, 0);
	}

	public FreeSpaceEntry(long offset) {
		this(offset, 0);
	}

	public FreeSpaceEntry(long offset, int count) {
		super(offset);
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public int getLength() {
		return count;
	}

	public void clear() {
		offset = -1L;
		count = 0;
	}

	public void reset() {
		clear();
	}

	public void readFrom(byte[] bytes, int at) {
		// Read unsigned: a cleared entry's -1, once written, reads back as 4294967295.
		offset = (bytes[at] & 0xFFL) | (bytes[at + 1] & 0xFFL) << 8 | (bytes[at + 2] & 0xFFL) << 16
				| (bytes[at + 3] & 0xFFL) << 24;
		count = (bytes[at + 4] & 0xFF) | (bytes[at + 5] & 0xFF) << 8;
	}

	public void decode(byte[] bytes, int at) {
		readFrom(bytes, at);
	}

	public void writeTo(byte[] bytes, int at) {
		for (int i = 0; i < 4; i++) {
			// Only the low 32 bits of offset are kept; 0x100000005 is stored as 5.
			bytes[at + i] = (byte) (offset >>> (8 * i));
		}
		// Only the low 16 bits of count are kept; 65536 is stored as 0.
		bytes[at + 4] = (byte) count;
		bytes[at + 5] = (byte) (count >>> 8);
	}

	public void encode(byte[] bytes, int at) {
		writeTo(bytes, at);
	}

	@Override
	public String toString() {
		return "offset " + offset + " count " + count;
	}
}
