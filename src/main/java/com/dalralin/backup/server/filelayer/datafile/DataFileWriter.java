package com.dalralin.backup.server.filelayer.datafile;

import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes a data file: a 32-byte little-endian header (magic, version, set, incremental, device
 * type, block count), then each block as its 4-byte length and its bytes. The block count in the
 * header is brought up to date when the writer is closed.
 */
public class DataFileWriter {
	/**
	 * Only the low 32 bits are written, through the int cast.
	 */
	public static final long MAGIC = 0xE6EDE1F4L;
	public static final int VERSION = 1;
	/**
	 * 4 + 4 + 8 + 8 + 4 + 4 = 32; the block count is the last field, at byte 28.
	 */
	public static final int HEADER_SIZE = 32;

	private final DataFile file;
	private long position;
	private long blockCount;
	private long bytesWritten;
	private boolean headerWritten;

	public DataFileWriter(DataFile file) {
		this.file = file;
	}

	public void writeHeader(long setId, long incrementalId, int deviceType, QuotaTracker quota) throws FileLayerException {
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The count written here is the count so far, usually 0. closeWriter overwrites it, and
		// the int cast keeps only the low 32 bits.
		header.putInt((int) MAGIC).putInt(VERSION).putLong(setId).putLong(incrementalId).putInt(deviceType)
				.putInt((int) blockCount);
		write(header, 0L, quota);
		// Blocks start right after the header, at byte 32.
		position = HEADER_SIZE;
		headerWritten = true;
	}

	public void writeBlock(ByteBlock block, QuotaTracker quota) throws FileLayerException {
		if (!headerWritten) {
			throw new FileLayerException("The header of " + file + " is not written");
		}
		byte[] data = block.getData();
		ByteBuffer length = ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(data.length);
		// A 100-byte block written at 32 puts its length at 32 and its data at 36, and the next
		// block starts at 136.
		write(length, position, quota);
		write(ByteBuffer.wrap(data), position + 4, quota);
		position += 4 + data.length;
		blockCount++;
		bytesWritten += data.length;
	}

	public long getBlockCount() {
		return blockCount;
	}

	public long getBytesWritten() {
		return bytesWritten;
	}

	/** Writes the final block count and forces the file out. */
	public void closeWriter() throws FileLayerException {
		if (!headerWritten) {
			// Closing before the header is written neither writes nor syncs.
			return;
		}
		ByteBuffer count = ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt((int) blockCount);
		// 32 - 4 = 28, the block count field. The quota is null because rewriting inside the
		// header never grows the file.
		write(count, HEADER_SIZE - 4, null);
		try {
			file.sync();
		} catch (IOException e) {
			throw new FileLayerException("Cannot sync " + file, e);
		}
	}

	private void write(ByteBuffer buffer, long at, QuotaTracker quota) throws FileLayerException {
		try {
			// Only growth is charged, measured as the file length before and after, so overwriting
			// costs no quota.
			long before = file.length();
			file.write(buffer, at);
			long after = file.length();
			if (quota != null && after > before) {
				quota.recordUsage(after - before);
			}
		} catch (IOException e) {
			throw new FileLayerException("Cannot write " + file + " at " + at, e);
		}
	}
}
