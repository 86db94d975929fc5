package com.dalralin.backup.server.filelayer;

/** An entry of a free-space list, ordered and compared by its page offset alone. */
public class OffsetEntry implements Comparable {
	public long offset;

	public OffsetEntry(long offset) {
		this.offset = offset;
	}

	public long getOffset() {
		return offset;
	}

	/**
	 * Compares the two longs instead of subtracting them, which could overflow an int; an argument
	 * of another class throws ClassCastException.
	 */
	public int compareTo(Object other) {
		long o = ((OffsetEntry) other).offset;
		return offset < o ? -1 : (offset == o ? 0 : 1);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof OffsetEntry && ((OffsetEntry) other).offset == offset;
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits into the low, as Long.hashCode does, so equal offsets hash alike.
		return (int) (offset ^ (offset >>> 32));
	}

	@Override
	public String toString() {
		return "offset " + offset;
	}
}
