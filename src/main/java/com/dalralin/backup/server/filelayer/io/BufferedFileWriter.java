package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Writes little-endian values to a DataFile through a buffer (see DataReader for the var-long
 * form). Bytes that make the file longer are counted on the quota tracker, if there is one.
 */
public class BufferedFileWriter {
	private final DataFile file;
	private final QuotaTracker quota;
	private final byte[] buffer;
	private int used;
	private long bufferStart;

	public BufferedFileWriter(DataFile file, int bufferSize, QuotaTracker quota) {
		this.file = file;
		this.quota = quota;
		// At least 16 bytes. With an empty array, writeByte would find the buffer full, flush
		// nothing and then index past its end.
		this.buffer = new byte[Math.max(16, bufferSize)];
	}

	public void seek(long position) throws FileLayerException {
		// Buffered bytes belong at the old bufferStart, so they are written out before it moves.
		// Otherwise they would land at the new position.
		flush();
		bufferStart = position;
	}

	public long getPosition() {
		// Counts bytes still in the buffer, so this is where the next byte will go.
		return bufferStart + used;
	}

	/** Starts a record: a half-full buffer is written out first, so that a record is mostly written in one piece. */
	public void beginRecord() throws FileLayerException {
		if (used > buffer.length / 2) {
			flush();
		}
	}

	public void writeByte(int value) throws UtilException {
		if (used == buffer.length) {
			try {
				flush();
			} catch (FileLayerException e) {
				// writeByte declares only UtilException, so the flush failure is passed on by its
				// message.
				throw new UtilException(e.getMessage());
			}
		}
		buffer[used++] = (byte) value;
	}

	public void writeUInt(long value) throws UtilException {
		write(value, 4);
	}

	public void writeLong(long value) throws UtilException {
		write(value, 8);
	}

	public void writeVarLong(long value) throws UtilException {
		long rest = value;
		// Loops while bits remain above the low seven, with an unsigned shift so negative values
		// end, in ten bytes. Example: 300 is written as 0xAC 0x02.
		while ((rest & ~0x7FL) != 0L) {
			writeByte((int) ((rest & 0x7F) | 0x80));
			rest >>>= 7;
		}
		writeByte((int) rest);
	}

	/** A length of at most 255 in one byte. */
	public void writeSmallLength(int length) throws UtilException {
		if (length < 0 || length > 255) {
			throw new UtilException("Length " + length + " does not fit in one byte");
		}
		writeByte(length);
	}

	public void writeString(String value, String charset) throws UtilException, UnsupportedEncodingException {
		// No length is written. The reader has to be given the byte count, which readString takes.
		byte[] bytes = value.getBytes(charset);
		for (int i = 0; i < bytes.length; i++) {
			writeByte(bytes[i]);
		}
	}

	/** The width low-order bytes of value, low byte first. */
	public void write(long value, int width) throws UtilException {
		for (int i = 0; i < width; i++) {
			// Bytes above width are dropped: writeUInt(0x100000001L) writes 01 00 00 00.
			writeByte((int) (value >>> (8 * i)));
		}
	}

	/** Writes the buffered bytes to the file. */
	public void flush() throws FileLayerException {
		if (used == 0) {
			return;
		}
		try {
			// The length is taken before the write so that only growth is charged. Example: for a
			// 100-byte file and 20 bytes written at 90, 10 bytes are charged. Overwrites inside
			// the file charge nothing.
			long before = file.length();
			file.write(ByteBuffer.wrap(buffer, 0, used).slice(), bufferStart);
			// Moved on before the quota call, so the bytes are not written again if recordUsage
			// throws.
			bufferStart += used;
			used = 0;
			if (quota != null && bufferStart > before) {
				quota.recordUsage(bufferStart - before);
			}
		} catch (IOException e) {
			throw new FileLayerException("Cannot write " + file + " at " + bufferStart, e);
		}
	}
}
