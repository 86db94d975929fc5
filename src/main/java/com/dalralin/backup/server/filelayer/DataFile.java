package com.dalralin.backup.server.filelayer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;

import org.apache.log4j.Logger;

/**
 * A file of the disk safe opened for random access. Reads and writes take the file position
 * as an argument and always transfer the whole of the buffer, from its start to its limit.
 * The mode is a RandomAccessFile mode ("rw", "rws", "rwd"); a read-only file is opened "r",
 * and a mode that is not one of the write modes opens the file "rw". A file opened for writing
 * is locked: it cannot be opened for writing again, in this program or another, until it is closed.
 */
public class DataFile {
	private static Logger log = Logger.getLogger(DataFile.class.getName());

	private final File file;
	private final boolean readOnly;
	private RandomAccessFile access;
	private FileChannel channel;

	public DataFile(File file, String mode, boolean readOnly) throws FileLayerException {
		this.file = file;
		this.readOnly = readOnly;
		// A read-only file is always opened "r", whatever the mode. A null mode, or one not
		// starting with "rw", becomes "rw". A mode such as "rwx" is passed on, and
		// RandomAccessFile rejects it with the IllegalArgumentException caught below.
		String accessMode = readOnly ? "r" : (mode != null && mode.startsWith("rw") ? mode : "rw");
		try {
			this.access = new RandomAccessFile(file, accessMode);
		} catch (IOException e) {
			throw new FileLayerException("Cannot open " + file.getAbsolutePath(), e);
		} catch (IllegalArgumentException e) {
			throw new FileLayerException("Cannot open " + file.getAbsolutePath() + " in mode " + accessMode, e);
		}
		this.channel = access.getChannel();
		if (!readOnly) {
			try {
				// A null lock means another program holds one. Each failure closes the file first
				// so the RandomAccessFile is not left open; the lock lasts until close.
				if (channel.tryLock() == null) {
					close();
					throw new FileLayerException(file.getAbsolutePath() + " is in use by another program");
				}
			} catch (OverlappingFileLockException e) {
				close();
				throw new FileLayerException(file.getAbsolutePath() + " is already open", e);
			} catch (IOException e) {
				close();
				throw new FileLayerException("Cannot lock " + file.getAbsolutePath(), e);
			}
		}
	}

	public File getFile() {
		return file;
	}

	public boolean isOpen() {
		// Closing the RandomAccessFile closes this channel too, so isOpen turns false after close.
		return channel != null && channel.isOpen();
	}

	public boolean isValid() {
		return isOpen() && file.exists();
	}

	public boolean isWritable() {
		return isOpen() && !readOnly;
	}

	public void seek(long position) throws IOException {
		channel().position(position);
	}

	public long position() throws IOException {
		return channel().position();
	}

	public long getPosition() throws IOException {
		return position();
	}

	public long length() throws IOException {
		return channel().size();
	}

	public long size() throws IOException {
		return length();
	}

	public void setLength(long length) throws IOException {
		checkWritable();
		access.setLength(length);
	}

	public void truncate(long length) throws IOException {
		setLength(length);
	}

	/**
	 * Reads from the file at position into the buffer, from its start up to its limit or the end of
	 * the file. Returns the number of bytes read, or -1 if position is at or past the end of the file.
	 */
	public int read(ByteBuffer buffer, long position) throws IOException {
		// Rewinding ignores the buffer's current position, so the transfer always covers 0 up to
		// the limit.
		buffer.rewind();
		int total = 0;
		while (buffer.hasRemaining()) {
			// Positional reads leave the channel position set by seek unchanged.
			int n = channel().read(buffer, position + total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		// A buffer with limit 0 returns 0, not -1. A read that stops early at the end of the file
		// returns the short count.
		return total == 0 && buffer.limit() > 0 ? -1 : total;
	}

	/** Writes the buffer, from its start up to its limit, at position. Returns the number of bytes written. */
	public int write(ByteBuffer buffer, long position) throws IOException {
		checkWritable();
		buffer.rewind();
		int total = 0;
		while (buffer.hasRemaining()) {
			// Writing past the end of the file extends it.
			total += channel().write(buffer, position + total);
		}
		return total;
	}

	public void writeFully(ByteBuffer buffer, long position) throws IOException {
		write(buffer, position);
	}

	/** Forces the written data out to the device. */
	public void flush() throws IOException {
		if (!readOnly) {
			// force(false) forces out the content only; sync also forces the metadata.
			channel().force(false);
		}
	}

	/** Forces the written data and the file's metadata out to the device. */
	public void sync() throws IOException {
		if (!readOnly) {
			channel().force(true);
		}
	}

	public void close() {
		try {
			if (access != null) {
				// Errors are logged and not thrown, so close can be called on a failed or already
				// closed file.
				access.close();
			}
		} catch (IOException e) {
			log.error("Cannot close " + file.getAbsolutePath(), e);
		}
	}

	private FileChannel channel() throws IOException {
		if (!isOpen()) {
			throw new IOException(file.getAbsolutePath() + " is closed");
		}
		return channel;
	}

	private void checkWritable() throws IOException {
		if (readOnly) {
			throw new IOException(file.getAbsolutePath() + " is open read-only");
		}
	}

	@Override
	public String toString() {
		return file.getAbsolutePath();
	}
}
