package com.dalralin.backup.server.task.test;

import com.dalralin.util.ByteFormat;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the block data of a block group file, from offset for length bytes of the data area
 * (-1: from the start, to the end), and checks it against each block's test data. A known run is
 * read in one piece; otherwise each block is read through the group's entry table.
 */
public class FileReadTask extends TestTask {
	private final long offset;
	private final long length;
	private final boolean knownRun;

	public FileReadTask(File dir, String name, long offset, long length, boolean knownRun) {
		super(dir, name);
		this.offset = offset;
		this.length = length;
		this.knownRun = knownRun;
	}

	@Override
	public void run() throws ServerException {
		RandomAccessFile in = open(file, "r");
		try {
			Group group = readGroup(in, file);
			// The data area holds 256 bytes per block; 4 blocks give 1024 bytes.
			long size = (long) group.fsBlocks.length * GROUP_BLOCK_SIZE;
			long start = offset < 0 ? 0L : offset;
			long end = length < 0 ? size : Math.min(size, start + length);
			// An offset equal to the size gives an empty range; only an offset beyond it is
			// refused, so end is never below start.
			if (start > size) {
				throw new ServerException("Offset " + start + " is past the " + size + " bytes of block data");
			}
			// The whole range is held in memory at once.
			byte[] range = new byte[(int) (end - start)];
			if (knownRun) {
				// The data area is read as one contiguous piece.
				in.seek(group.dataOffset() + start);
				in.readFully(range);
			} else {
				for (long at = start; at < end;) {
					// Each piece ends at a block boundary: offset 300 is byte 44 of block 1, and
					// at most 212 bytes are read from there.
					int block = (int) (at / GROUP_BLOCK_SIZE);
					int inBlock = (int) (at % GROUP_BLOCK_SIZE);
					int n = (int) Math.min(GROUP_BLOCK_SIZE - inBlock, end - at);
					in.seek(group.dataOffset() + (long) block * GROUP_BLOCK_SIZE + inBlock);
					in.readFully(range, (int) (at - start), n);
					at += n;
				}
			}
			int blocks = 0;
			// Each block's bytes are checked against the test data of its file-system block;
			// partial blocks compare only the bytes that were read.
			for (long at = start; at < end; blocks++) {
				int block = (int) (at / GROUP_BLOCK_SIZE);
				int inBlock = (int) (at % GROUP_BLOCK_SIZE);
				byte[] expected = patternFor(group.fsBlocks[block]);
				int n = (int) Math.min(GROUP_BLOCK_SIZE - inBlock, end - at);
				for (int i = 0; i < n; i++) {
					if (range[(int) (at - start) + i] != expected[inBlock + i]) {
						throw new ServerException("Block " + group.fsBlocks[block] + " differs at byte " + (inBlock + i));
					}
				}
				at += n;
			}
			System.out.println("Read " + range.length + " bytes of " + blocks + " blocks from " + file.getAbsolutePath());
		} catch (IOException e) {
			throw new ServerException("Cannot read " + file.getAbsolutePath(), e);
		} finally {
			ByteFormat.closeQuietly(in);
		}
	}
}
