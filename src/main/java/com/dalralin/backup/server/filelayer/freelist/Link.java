package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.bitmap.BlockFilter;

/**
 * The 8-byte link of one block slot of a free-list page, little-endian: the next slot of the free
 * chain in 2 bytes (65535 ends the chain, 65534 marks a slot in use), then the 6-byte pointer to
 * the index record that owns the block.
 */
public class Link {
	public static final int END = 65535;
	public static final int IN_USE = 65534;

	public int next;
	public BlockFilter pointer = new BlockFilter();

	public Link() {
		reset();
	}

	public void reset() {
		next = END;
		pointer.reset();
	}

	public void readFrom(byte[] bytes, int at) {
		// Two bytes, low byte first, so next is always 0 to 65535.
		next = (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8;
		pointer.readFrom(bytes, at + 2);
	}

	/**
	 * Same as readFrom.
	 */
	public void loadFrom(byte[] bytes, int at) {
		readFrom(bytes, at);
	}

	public void writeTo(byte[] bytes, int at) {
		// Only the low 16 bits of next are written.
		bytes[at] = (byte) next;
		bytes[at + 1] = (byte) (next >>> 8);
		pointer.writeTo(bytes, at + 2);
	}

	/** True if the slot is in use and points at an index record. */
	public boolean isValid() {
		// A slot marked in use still counts as invalid when its record pointer is unset.
		return next == IN_USE && pointer.owner >= 0 && pointer.index >= 0;
	}

	@Override
	public String toString() {
		return "next " + next + " -> " + pointer;
	}
}
