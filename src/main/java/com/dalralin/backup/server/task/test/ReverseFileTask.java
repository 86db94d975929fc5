/*
 * Rebuilds a file from a block store file. The header is checked for magic, version and block
 * size; then records are read in batches into a DecodingFileLayer, and each decoded block is
 * checked against its MD5 and written at its block number times the block size. The destination is
 * emptied first and set to the length stored in the header at the end.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.io.DecodingFileLayer;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherSpec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Turns a block store file (see FileOperationTask) back into the file it was copied from: the
 * records are decrypted and decompressed by the decoding layer, a batch at a time, checked
 * against their MD5 and written at their block's place. Skipped blocks read as zeros.
 */
public class ReverseFileTask extends TestTask {
	/**
	 * Most records written into the decoder before it is drained; the same value goes to its
	 * constructor.
	 */
	private static final int BATCH = 64;

	private final int blockSize;
	private final File destination;
	private final CipherSpec key;

	public ReverseFileTask(int blockSize, File destination, File srcDir, String srcName, CipherSpec key) {
		super(srcDir, srcName);
		this.blockSize = blockSize;
		this.destination = destination;
		this.key = key;
	}

	@Override
	public void run() throws ServerException {
		RandomAccessFile in = open(file, "r");
		RandomAccessFile out = open(destination, "rw");
		try {
			// Header order, little-endian: magic, version, block size and flags as ints, then the
			// original length and the record count as longs.
			byte[] head = new byte[FileOperationTask.STORE_HEADER_SIZE];
			in.readFully(head);
			ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			// The version is read only when the magic matches.
			if (header.getInt() != STORE_MAGIC || header.getInt() != VERSION) {
				throw new ServerException(file.getAbsolutePath() + " is not a block store file");
			}
			// Blocks are placed at number times block size, so another size would put them at
			// wrong offsets.
			if (header.getInt() != blockSize) {
				throw new ServerException(file.getAbsolutePath() + " was not written with blocks of " + blockSize);
			}
			boolean encrypted = (header.getInt() & FileOperationTask.FLAG_ENCRYPTED) != 0;
			long length = header.getLong();
			long records = header.getLong();
			if (encrypted && key == null) {
				throw new ServerException(file.getAbsolutePath() + " is encrypted: a key is needed");
			}
			DecodingFileLayer decoder = new DecodingFileLayer(blockSize, BATCH, 1, encrypted ? 1 : 0, encrypted ? key : null);
			out.setLength(0L);
			DataBlock block = new DataBlock();
			for (long done = 0; done < records;) {
				decoder.reset();
				// The last batch takes the remainder: 150 records give 64, 64 and 22.
				int batch = (int) Math.min(BATCH, records - done);
				for (int i = 0; i < batch; i++) {
					decoder.writeBlock(readRecord(in));
				}
				while (decoder.hasNext()) {
					decoder.readBlock(block);
					decoder.verifyChecksum(block);
					out.seek(block.number * blockSize);
					out.write(block.data, block.dataOffset, block.length);
				}
				done += batch;
			}
			// Trims bytes written past the original end and extends the file if trailing blocks
			// had no record.
			out.setLength(length);
			out.getFD().sync();
			decoder.release();
			System.out.println("Restored " + length + " bytes from " + records + " blocks to " + destination.getAbsolutePath());
		} catch (IOException e) {
			throw new ServerException("Cannot restore " + file.getAbsolutePath(), e);
		} catch (InvalidArgumentException e) {
			throw new ServerException(e.getMessage(), e);
		} finally {
			ByteFormat.closeQuietly(in);
			ByteFormat.closeQuietly(out);
		}
	}

	/**
	 * Reads one record: block number (long), data length (int), flags (int) and a 16-byte MD5,
	 * then that many data bytes; a truncated file ends in an EOFException.
	 */
	private static DataBlock readRecord(RandomAccessFile in) throws IOException {
		byte[] head = new byte[FileOperationTask.RECORD_HEADER_SIZE];
		in.readFully(head);
		ByteBuffer record = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		DataBlock block = new DataBlock();
		block.number = record.getLong();
		block.length = record.getInt();
		block.compressed = (record.getInt() & FileOperationTask.FLAG_COMPRESSED) != 0;
		block.checksum = new byte[16];
		record.get(block.checksum);
		block.data = new byte[block.length];
		in.readFully(block.data);
		block.dataOffset = 0;
		return block;
	}
}
