/*
 * Checks a block group file: the entries must be strictly ascending numbers below the header's
 * total block count, each data block must equal patternFor of its number, and the 16 bytes after
 * the data must equal the MD5 of all bytes before them. The first failure throws a
 * ServerException.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.util.ByteFormat;
import com.dalralin.util.Checksum;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Verifies a block group file: its header, that its blocks are distinct file-system blocks in
 * ascending order within the file system, the test data of every block and the file's MD5.
 */
public class VerifyTask extends TestTask {
	public VerifyTask(File dir, String name) {
		super(dir, name);
	}

	@Override
	public void run() throws ServerException {
		RandomAccessFile in = open(file, "r");
		try {
			Group group = readGroup(in, file);
			for (int i = 0; i < group.fsBlocks.length; i++) {
				// Strictly ascending also rules out duplicates: 3 followed by 3 fails.
				if (group.fsBlocks[i] < 0 || group.fsBlocks[i] >= group.totalBlocks
						|| (i > 0 && group.fsBlocks[i] <= group.fsBlocks[i - 1])) {
					throw new ServerException("Bad block " + group.fsBlocks[i] + " in entry " + i);
				}
			}
			long end = group.dataOffset() + (long) group.fsBlocks.length * GROUP_BLOCK_SIZE;
			Checksum checksum = new Checksum();
			// Hashing starts at byte 0 to cover header and table, and leaves the position at the
			// first data block for the loop below.
			byte[] head = new byte[(int) group.dataOffset()];
			in.seek(0L);
			in.readFully(head);
			checksum.update(head);
			byte[] block = new byte[GROUP_BLOCK_SIZE];
			for (int i = 0; i < group.fsBlocks.length; i++) {
				in.readFully(block);
				if (!Arrays.equals(block, patternFor(group.fsBlocks[i]))) {
					throw new ServerException("The data of block " + group.fsBlocks[i] + " is wrong");
				}
				checksum.update(block);
			}
			// readGroup's length check leaves room for these 16 bytes.
			byte[] stored = new byte[16];
			in.seek(end);
			in.readFully(stored);
			if (!Arrays.equals(stored, checksum.digest())) {
				throw new ServerException("The checksum of " + file.getAbsolutePath() + " is wrong");
			}
			System.out.println(file.getAbsolutePath() + ": " + group.fsBlocks.length + " blocks verified");
		} catch (IOException e) {
			throw new ServerException("Cannot read " + file.getAbsolutePath(), e);
		} finally {
			ByteFormat.closeQuietly(in);
		}
	}
}
