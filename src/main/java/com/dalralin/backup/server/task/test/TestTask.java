package com.dalralin.backup.server.task.test;

import com.dalralin.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

/**
 * A file job that FLDriver runs and times. The jobs share two file formats, both little-endian:
 * the block group file (a chosen group of file-system blocks with test data, see BlockGroupTask)
 * and the block store file (a file copied block by block through the codecs, see FileOperationTask).
 */
public abstract class TestTask {
	/** Size of the data blocks of a block group file. */
	public static final int GROUP_BLOCK_SIZE = 256;
	/**
	 * The two magic numbers tell the two formats apart.
	 */
	protected static final int GROUP_MAGIC = 0x46524742;
	protected static final int STORE_MAGIC = 0x52545342;
	protected static final int VERSION = 1;
	/**
	 * Magic (4), version (4), free blocks (8), total blocks (8), block count (8).
	 */
	protected static final int GROUP_HEADER_SIZE = 32;
	/**
	 * File-system block number (8) and index among the free blocks (8).
	 */
	protected static final int GROUP_ENTRY_SIZE = 16;

	protected final File file;

	protected TestTask(File dir, String name) {
		// Without a directory, the name is resolved against the working directory.
		this.file = dir != null ? new File(dir, name) : new File(name);
	}

	public abstract void run() throws ServerException;

	/** The test data of a file-system block of a group: bytes drawn from a generator seeded with the block number. */
	protected static byte[] patternFor(long fsBlock) {
		byte[] data = new byte[GROUP_BLOCK_SIZE];
		// The same block number always gives the same bytes, so readers can recompute the expected
		// data instead of storing it.
		new Random(fsBlock).nextBytes(data);
		return data;
	}

	/** The header and entry table of a block group file. */
	protected static class Group {
		long freeBlocks;
		long totalBlocks;
		long[] fsBlocks;
		long[] freeIndexes;

		long dataOffset() {
			// The data area starts after the header and entry table: 3 blocks give 32 + 48 = 80.
			return GROUP_HEADER_SIZE + (long) GROUP_ENTRY_SIZE * fsBlocks.length;
		}
	}

	protected static Group readGroup(RandomAccessFile in, File file) throws IOException, ServerException {
		// RandomAccessFile reads big-endian; reversing the bytes gives the little-endian values
		// that ByteBuffer wrote.
		if (in.length() < GROUP_HEADER_SIZE || Integer.reverseBytes(in.readInt()) != GROUP_MAGIC) {
			throw new ServerException(file + " is not a block group file");
		}
		if (Integer.reverseBytes(in.readInt()) != VERSION) {
			throw new ServerException(file + " has an unknown version");
		}
		Group group = new Group();
		group.freeBlocks = Long.reverseBytes(in.readLong());
		group.totalBlocks = Long.reverseBytes(in.readLong());
		long count = Long.reverseBytes(in.readLong());
		// Each block needs a 16-byte entry and 256 data bytes, and the 16-byte MD5 follows: 2
		// blocks need 32 + 544 + 16 = 592 bytes. A negative count is refused before the int cast.
		if (count < 0 || GROUP_HEADER_SIZE + count * (GROUP_ENTRY_SIZE + GROUP_BLOCK_SIZE) + 16 > in.length()) {
			throw new ServerException(file + " is too short for " + count + " blocks");
		}
		group.fsBlocks = new long[(int) count];
		group.freeIndexes = new long[(int) count];
		for (int i = 0; i < count; i++) {
			group.fsBlocks[i] = Long.reverseBytes(in.readLong());
			group.freeIndexes[i] = Long.reverseBytes(in.readLong());
		}
		return group;
	}

	protected static RandomAccessFile open(File file, String mode) throws ServerException {
		try {
			return new RandomAccessFile(file, mode);
		} catch (IOException e) {
			throw new ServerException("Cannot open " + file.getAbsolutePath(), e);
		}
	}
}
