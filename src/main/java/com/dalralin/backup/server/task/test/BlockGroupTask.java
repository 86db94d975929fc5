package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.freelist.LayerSetCalculator;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.Checksum;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds a block group file: desiredBlocks blocks chosen among the freeSpaceBlocks free blocks of a
 * target file system of totalFsBlocks blocks (the free blocks taken as spread evenly over it).
 * The file holds a 32-byte header (magic, version, free and total block counts, block count), an
 * entry per block (its file-system block number and its index among the free blocks), the test
 * data of each block, and the MD5 of all that.
 */
public class BlockGroupTask extends TestTask {
	private final int freeSpaceBlocks;
	private final int totalFsBlocks;
	private final int desiredBlocks;

	public BlockGroupTask(int freeSpaceBlocks, int totalFsBlocks, int desiredBlocks, File dir, String name) {
		super(dir, name);
		this.freeSpaceBlocks = freeSpaceBlocks;
		this.totalFsBlocks = totalFsBlocks;
		this.desiredBlocks = desiredBlocks;
	}

	@Override
	public void run() throws ServerException {
		// With more free blocks than blocks in total, two free indexes could map to one
		// file-system block, and the entries would no longer be distinct.
		if (freeSpaceBlocks > totalFsBlocks) {
			throw new ServerException(freeSpaceBlocks + " free blocks do not fit in " + totalFsBlocks + " blocks");
		}
		int[] selected;
		try {
			selected = LayerSetCalculator.selectBlocks(freeSpaceBlocks, desiredBlocks);
		} catch (InvalidArgumentException e) {
			throw new ServerException(e.getMessage(), e);
		}
		// The 32-byte header plus 16 bytes per entry; 3 blocks give 32 + 48 = 80 bytes.
		ByteBuffer head = ByteBuffer.allocate(GROUP_HEADER_SIZE + GROUP_ENTRY_SIZE * selected.length)
				.order(ByteOrder.LITTLE_ENDIAN);
		// 4 + 4 + 8 + 8 + 8 = 32 bytes, which is GROUP_HEADER_SIZE.
		head.putInt(GROUP_MAGIC).putInt(VERSION).putLong(freeSpaceBlocks).putLong(totalFsBlocks).putLong(selected.length);
		long[] fsBlocks = new long[selected.length];
		for (int i = 0; i < selected.length; i++) {
			// Spreads the free indexes over the file system: with 100 free of 400 blocks, index 10
			// maps to block 40. The long product keeps index times total from overflowing an int.
			fsBlocks[i] = (long) selected[i] * totalFsBlocks / freeSpaceBlocks;
			head.putLong(fsBlocks[i]).putLong(selected[i]);
		}
		Checksum checksum = new Checksum();
		RandomAccessFile out = open(file, "rw");
		try {
			// Truncated so that no bytes from an older, longer file are left after the checksum.
			out.setLength(0L);
			out.write(head.array());
			// The checksum covers the header and entry table too, as VerifyTask recomputes it.
			checksum.update(head.array());
			for (int i = 0; i < selected.length; i++) {
				byte[] data = patternFor(fsBlocks[i]);
				out.write(data);
				checksum.update(data);
			}
			out.write(checksum.digest());
		} catch (IOException e) {
			throw new ServerException("Cannot write " + file.getAbsolutePath(), e);
		} finally {
			ByteFormat.closeQuietly(out);
		}
		System.out.println("Wrote " + selected.length + " blocks to " + file.getAbsolutePath());
	}
}
