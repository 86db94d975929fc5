package com.dalralin.backup.server.filelayer.index;

/**
 * The 27-byte state of one index record, little-endian: flags (1 byte), owner incremental (8),
 * end incremental (8), block id (8) and stored length (2). A freed record keeps only its flags
 * and, at offset 1, the 2-byte index of the next record on the free chain.
 */
public class BlockState {
	/**
	 * 1 + 8 + 8 + 8 + 2 bytes.
	 */
	public static final int SIZE = 27;
	/**
	 * Set on every write, so all-zero bytes of a record never written read as corrupt.
	 */
	private static final int WRITTEN = 0x80;
	private static final int FREE = 0x01;
	private static final int DELETED = 0x02;

	private int flags;
	private long owner;
	private long end;
	private long blockId;
	private int length;
	private int next;

	public BlockState() {
		reset();
	}

	public void reset() {
		flags = 0;
		owner = -1L;
		end = -1L;
		blockId = -1L;
		length = 0;
		next = 0xFFFF;
	}

	public void readFrom(byte[] bytes) {
		flags = bytes[0] & 0xFF;
		owner = get(bytes, 1, 8);
		end = get(bytes, 9, 8);
		blockId = get(bytes, 17, 8);
		// Two bytes, so a stored length above 65535 does not survive a write and read.
		length = (int) get(bytes, 25, 2);
		// next shares bytes 1 and 2 with owner; which one holds depends on whether the record is
		// free.
		next = (int) get(bytes, 1, 2);
	}

	public void readRecord(byte[] bytes) {
		readFrom(bytes);
	}

	public void readChain(byte[] bytes) {
		flags = bytes[0] & 0xFF;
		next = (int) get(bytes, 1, 2);
	}

	public void writeTo(byte[] bytes) {
		// next is not written here; owner's bytes take its place.
		bytes[0] = (byte) (flags | WRITTEN);
		put(bytes, 1, 8, owner);
		put(bytes, 9, 8, end);
		put(bytes, 17, 8, blockId);
		put(bytes, 25, 2, length);
	}

	public void writeChain(byte[] bytes) {
		// Zeroed first, so a freed record keeps none of its old owner, end or id bytes.
		java.util.Arrays.fill(bytes, 0, SIZE, (byte) 0);
		bytes[0] = (byte) (flags | WRITTEN);
		put(bytes, 1, 2, next);
	}

	/** True if the record was never written. */
	public boolean isCorrupt() {
		return (flags & WRITTEN) == 0;
	}

	public boolean isFree() {
		return (flags & FREE) != 0;
	}

	public void setFree(boolean free) {
		flags = free ? (flags | FREE) : (flags & ~FREE);
	}

	public boolean isDeleted() {
		return (flags & DELETED) != 0;
	}

	public void setDeleted(boolean deleted) {
		flags = deleted ? (flags | DELETED) : (flags & ~DELETED);
	}

	/** True if the record can hold a block: it is neither free nor deleted. */
	public boolean isValid() {
		return (flags & (FREE | DELETED)) == 0;
	}

	public int getNext() {
		return next;
	}

	public void setNext(int next) {
		this.next = next;
	}

	public long getOwner() {
		return owner;
	}

	public void setOwner(long owner) {
		this.owner = owner;
	}

	public long getEnd() {
		return end;
	}

	public long getBlockId() {
		return blockId;
	}

	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void copyTo(BlockState other) {
		other.flags = flags;
		other.owner = owner;
		other.end = end;
		other.blockId = blockId;
		other.length = length;
		other.next = next;
	}

	private static long get(byte[] bytes, int at, int width) {
		long value = 0L;
		// Little-endian: bytes 0x34, 0x12 at width 2 give 0x1234.
		for (int i = width - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[at + i] & 0xFFL);
		}
		return value;
	}

	private static void put(byte[] bytes, int at, int width, long value) {
		for (int i = 0; i < width; i++) {
			bytes[at + i] = (byte) (value >>> (8 * i));
		}
	}

	@Override
	public String toString() {
		return "flags " + Integer.toHexString(flags) + " owner " + owner + " end " + end + " block " + blockId
				+ " length " + length + " next " + next;
	}
}
