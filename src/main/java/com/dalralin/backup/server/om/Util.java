package com.dalralin.backup.server.om;

/**
 * Bit helpers for the flag and permission fields of the objects.
 */
public final class Util {
	private Util() {
	}

	/** True when every bit of the mask is set in the flags. */
	public static boolean getBits(int flags, int mask) {
		// A mask of 0 always gives true.
		return (flags & mask) == mask;
	}

	/** The flags with every bit of the mask set (on) or cleared. */
	public static int setBits(int flags, boolean on, int mask) {
		// Example: setBits(0b1010, false, 0b0010) gives 0b1000.
		return on ? (flags | mask) : (flags & ~mask);
	}
}
