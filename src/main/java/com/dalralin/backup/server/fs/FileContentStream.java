package com.dalralin.backup.server.fs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The content of a file or attribute: a stream over a list of {@link Run}s
 * of blocks, positioned with seek.
 */
public class FileContentStream extends InputStream implements BlockSource {

	/**
	 * count blocks from block first of a device (first below 0: a hole that
	 * reads as zeros), or bytes held in memory.
	 */
	public static class Run {
		private final StreamSource device;
		private final long first;
		private final long count;
		private final byte[] data;

		public Run(StreamSource device, long first, long count) {
			this.device = device;
			this.first = first;
			this.count = count;
			this.data = null;
		}

		public Run(byte[] data) {
			this.device = null;
			this.first = -1;
			// count stays 0 so that length comes from data.length and getSecondarySource never
			// takes this run as a hole.
			this.count = 0;
			this.data = data;
		}

		public long getFirst() {
			return first;
		}

		public long getCount() {
			return count;
		}

		long length(int blockSize) {
			return data != null ? data.length : count * blockSize;
		}

		/**
		 * position counts from the start of this run; the caller keeps position + length within
		 * length(blockSize).
		 */
		void read(int blockSize, long position, byte[] buffer, int offset, int length) throws IOException {
			if (data != null) {
				System.arraycopy(data, (int) position, buffer, offset, length);
			} else if (first < 0) {
				Arrays.fill(buffer, offset, offset + length, (byte) 0);
			} else {
				// Device bytes start at first * blockSize, e.g. block size 4096, first 10,
				// position 100 reads from byte 41060.
				device.read(first * blockSize + position, buffer, offset, length);
			}
		}
	}

	private final int blockSize;
	private final List blocks;
	private final long length;
	private long position;
	private final byte[] single = new byte[1];

	public FileContentStream(int blockSize, List blocks) {
		this(blockSize, blocks, -1);
	}

	/** A stream of the first length bytes of the blocks (all of them if length is below 0). */
	public FileContentStream(int blockSize, List blocks, long length) {
		this.blockSize = blockSize;
		this.blocks = blocks;
		long total = 0;
		for (Object run : blocks) {
			total += ((Run) run).length(blockSize);
		}
		// length caps the runs' total, so the slack after the end of the content in the last block
		// is never returned.
		this.length = length < 0 ? total : Math.min(length, total);
	}

	public long getLength() {
		return length;
	}

	@Override
	public void seek(long position) {
		this.position = position;
	}

	@Override
	public Iterator iterator() {
		return blocks.iterator();
	}

	@Override
	public int read() throws IOException {
		// The mask makes byte 0xFF return 255 rather than -1, which means end of stream.
		return read(single, 0, 1) == 1 ? single[0] & 0xFF : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int len) throws IOException {
		// A zero length returns 0 even at the end, as InputStream requires.
		if (len == 0) {
			return 0;
		}
		if (position >= length) {
			return -1;
		}
		// Never read past length, however much the runs hold.
		len = (int) Math.min(len, length - position);
		int done = 0;
		long start = 0;
		// Each read walks from the first run; start is the byte at which the current run begins.
		for (Object o : blocks) {
			Run run = (Run) o;
			long end = start + run.length(blockSize);
			// Runs that end at or before position are skipped.
			if (position < end) {
				int n = (int) Math.min(len - done, end - position);
				run.read(blockSize, position - start, buffer, offset + done, n);
				done += n;
				position += n;
				if (done == len) {
					break;
				}
			}
			start = end;
		}
		return done;
	}

	@Override
	public int available() {
		// Clamped, since more than Integer.MAX_VALUE bytes can remain.
		return (int) Math.min(Integer.MAX_VALUE, length - position);
	}
}
