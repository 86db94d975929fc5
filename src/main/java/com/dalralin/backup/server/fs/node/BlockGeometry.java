package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.FsException;

import java.nio.charset.StandardCharsets;

/**
 * Where the update sequence of a record lies (offset and count of its
 * values), or where the entries of an index node lie, with the flags of the
 * header that holds them.
 */
public class BlockGeometry {

	protected int offset;

	protected int count;

	protected int flags;

	public BlockGeometry(int offset, int count, int flags) {
		this.offset = offset;
		this.count = count;
		this.flags = flags;
	}

	public int getOffset() {
		return offset;
	}

	public int getCount() {
		return count;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * The size of a record from its boot sector code: that many clusters when
	 * positive, 2 to the power of minus the code bytes when negative.
	 */
	public static int recordSize(int code, int clusterSize) {
		byte c = (byte) code;
		// The code is a signed byte: 2 with 4096-byte clusters gives 8192 bytes, while 0xF6 is -10
		// and gives 1024 bytes.
		return c > 0 ? c * clusterSize : 1 << -c;
	}

	/** Checks that data starts with the four letters of magic. */
	static void checkMagic(byte[] data, String magic) throws FsException {
		// Data shorter than four bytes is rejected before it is read.
		if (data.length < 4 || !magic.equals(new String(data, 0, 4, StandardCharsets.US_ASCII))) {
			throw new FsException("not a " + magic + " record");
		}
	}
}
