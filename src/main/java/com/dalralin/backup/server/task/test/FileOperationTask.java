package com.dalralin.backup.server.task.test;

import com.dalralin.util.ByteFormat;
import com.dalralin.util.Checksum;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherSpec;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.Deflater;

/**
 * Copies a file into a block store file, block by block: each block is compressed (when that
 * makes it smaller) and, with a key, encrypted, by several threads at a time. With the skip flag,
 * blocks of zeros are left out. Unless no-sync is set, the result is forced to disk.
 * <p>
 * A block store file has a 32-byte header (magic, version, block size, flags: 1 encrypted,
 * 2 zero blocks skipped; source length, record count) and one record per block: block number (8),
 * stored length (4), flags (4: 1 compressed), MD5 of the plain block (16) and the stored bytes.
 */
public class FileOperationTask extends TestTask {
	static final int STORE_HEADER_SIZE = 32;
	static final int RECORD_HEADER_SIZE = 32;
	static final int FLAG_ENCRYPTED = 1;
	static final int FLAG_SKIPPED = 2;
	/**
	 * A record flag, kept in each record and not in the store header, so it may share the value 1
	 * with FLAG_ENCRYPTED.
	 */
	static final int FLAG_COMPRESSED = 1;

	private final int bufferSize;
	private final int blockSize;
	private final File source;
	private final int skipFlag;
	private final int threadCount;
	private final int noSyncFlag;
	private final CipherSpec key;

	public FileOperationTask(int bufferSize, int blockSize, File source, File destDir, String destName, int skipFlag,
			int threadCount, int noSyncFlag, CipherSpec key) {
		super(destDir, destName);
		this.bufferSize = bufferSize;
		this.blockSize = blockSize;
		this.source = source;
		this.skipFlag = skipFlag;
		// A fixed thread pool needs at least one thread.
		this.threadCount = Math.max(1, threadCount);
		this.noSyncFlag = noSyncFlag;
		this.key = key;
	}

	@Override
	public void run() throws ServerException {
		if (blockSize <= 0) {
			throw new ServerException("Bad block size " + blockSize);
		}
		// The buffer holds whole blocks, so a block never spans two reads. With a 10000-byte
		// buffer and 4096-byte blocks it holds 2 blocks (8192 bytes); a buffer smaller than a
		// block holds one.
		int blocksPerBuffer = Math.max(1, bufferSize / blockSize);
		RandomAccessFile in = open(source, "r");
		RandomAccessFile out = open(file, "rw");
		ExecutorService pool = Executors.newFixedThreadPool(threadCount);
		try {
			long length = in.length();
			out.setLength(0L);
			// Space is left for the header, which is written last, once the record count is known.
			out.seek(STORE_HEADER_SIZE);
			long records = 0;
			byte[] buffer = new byte[blocksPerBuffer * blockSize];
			for (long at = 0; at < length;) {
				// Only the last read of the file can be short, and only its last block can be
				// shorter than blockSize.
				int n = (int) Math.min(buffer.length, length - at);
				in.readFully(buffer, 0, n);
				List jobs = new ArrayList();
				for (int off = 0; off < n; off += blockSize) {
					// Every read starts at a multiple of the buffer, so this is the block's number
					// within the whole file.
					final long number = (at + off) / blockSize;
					// Each job gets its own array sized to its block, because the next read
					// overwrites the buffer.
					final byte[] plain = new byte[Math.min(blockSize, n - off)];
					System.arraycopy(buffer, off, plain, 0, plain.length);
					jobs.add(new Callable() {
						public Object call() throws Exception {
							return encode(number, plain);
						}
					});
				}
				// invokeAll waits for every job and returns the futures in job order, so records
				// are written in block order.
				List results = pool.invokeAll(jobs);
				for (int i = 0; i < results.size(); i++) {
					// An exception thrown by encode comes out here as an ExecutionException.
					byte[] record = (byte[]) ((Future) results.get(i)).get();
					// Skipped zero blocks leave no record and are not counted.
					if (record != null) {
						out.write(record);
						records++;
					}
				}
				at += n;
			}
			ByteBuffer header = ByteBuffer.allocate(STORE_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
			// The source length lets the reader restore a short last block and trailing skipped
			// blocks.
			header.putInt(STORE_MAGIC).putInt(VERSION).putInt(blockSize)
					.putInt((key != null ? FLAG_ENCRYPTED : 0) | (skipFlag != 0 ? FLAG_SKIPPED : 0)).putLong(length)
					.putLong(records);
			out.seek(0L);
			out.write(header.array());
			if (noSyncFlag == 0) {
				// Runs after the header is written, so the header is forced to disk as well.
				out.getFD().sync();
			}
			System.out.println("Copied " + length + " bytes in " + records + " blocks to " + file.getAbsolutePath());
		} catch (IOException e) {
			throw new ServerException("Cannot copy " + source.getAbsolutePath() + " to " + file.getAbsolutePath(), e);
		} catch (InterruptedException e) {
			throw new ServerException("The copy was interrupted", e);
		} catch (ExecutionException e) {
			throw new ServerException("Cannot encode a block: " + e.getCause().getMessage(), e.getCause());
		} finally {
			// Stops the worker threads on every path, failures included.
			pool.shutdownNow();
			ByteFormat.closeQuietly(in);
			ByteFormat.closeQuietly(out);
		}
	}

	/** The record of one block, or null for a skipped block of zeros. */
	private byte[] encode(long number, byte[] plain) throws CryptoException, GeneralSecurityException {
		// Zero blocks are skipped before any hashing or compression.
		if (skipFlag != 0 && isZero(plain)) {
			return null;
		}
		Checksum checksum = new Checksum();
		checksum.update(plain);
		// The MD5 is taken of the plain block, before compression and encryption.
		byte[] md5 = checksum.digest();
		byte[] stored = plain;
		int flags = 0;
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(plain);
			deflater.finish();
			// Output is capped at the input size: a block that does not shrink leaves the deflater
			// unfinished and is stored uncompressed.
			byte[] packed = new byte[plain.length];
			int size = deflater.deflate(packed);
			// For example, a 4096-byte block that deflates to 300 bytes is stored as those 300
			// bytes with the compressed flag set.
			if (deflater.finished() && size < plain.length) {
				stored = new byte[size];
				System.arraycopy(packed, 0, stored, 0, size);
				flags |= FLAG_COMPRESSED;
			}
		} finally {
			// Frees the deflater's native memory even when deflating fails.
			deflater.end();
		}
		if (key != null) {
			// Compression runs before encryption; the stored length is then the length of the
			// ciphertext.
			stored = CryptoKeys.getCipher(key, true).doFinal(stored);
		}
		ByteBuffer record = ByteBuffer.allocate(RECORD_HEADER_SIZE + stored.length).order(ByteOrder.LITTLE_ENDIAN);
		// 8 + 4 + 4 + 16 = 32 bytes of record header, which is RECORD_HEADER_SIZE.
		record.putLong(number).putInt(stored.length).putInt(flags).put(md5).put(stored);
		return record.array();
	}

	private static boolean isZero(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			if (data[i] != 0) {
				return false;
			}
		}
		return true;
	}
}
