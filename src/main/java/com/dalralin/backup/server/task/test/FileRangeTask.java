/*
 * Computes the MD5 of a byte range of any file, reading it in blocks of the given size, and prints
 * the byte count, block count and hex digest.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.util.ByteFormat;
import com.dalralin.util.Checksum;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads a file from offset for length bytes (-1: from the start, to the end) in blocks and prints the range's MD5. */
public class FileRangeTask extends TestTask {
	private final int blockSize;
	private final long offset;
	private final long length;

	public FileRangeTask(int blockSize, File dir, String name, long offset, long length) {
		super(dir, name);
		this.blockSize = blockSize;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public void run() throws ServerException {
		// With zero the loop would never advance, and a negative size cannot size the buffer.
		if (blockSize <= 0) {
			throw new ServerException("Bad block size " + blockSize);
		}
		RandomAccessFile in = open(file, "r");
		try {
			long start = offset < 0 ? 0L : offset;
			// A negative length means to end of file; the end is clipped to the file, so a start
			// past it reads nothing and reports 0 bytes.
			long end = length < 0 ? in.length() : Math.min(in.length(), start + length);
			Checksum checksum = new Checksum();
			byte[] block = new byte[blockSize];
			long blocks = 0;
			in.seek(start);
			for (long at = start; at < end; blocks++) {
				// Only the last read is short: 10000 bytes in blocks of 4096 are read as 4096,
				// 4096 and 1808.
				int n = (int) Math.min(blockSize, end - at);
				in.readFully(block, 0, n);
				checksum.update(block, 0, n);
				at += n;
			}
			System.out.println("Read " + Math.max(0L, end - start) + " bytes in " + blocks + " blocks, MD5 "
					+ ByteFormat.toHex(checksum.digest()));
		} catch (IOException e) {
			throw new ServerException("Cannot read " + file.getAbsolutePath(), e);
		} finally {
			ByteFormat.closeQuietly(in);
		}
	}
}
