/*
 * Reads the entry table of a block group file and prints its file-system block numbers as runs,
 * each a first block and a count.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.util.ByteFormat;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** Reads a block group file and groups its blocks into runs of consecutive file-system blocks. */
public class GroupTask extends TestTask {
	public GroupTask(File dir, String name) {
		super(dir, name);
	}

	@Override
	public void run() throws ServerException {
		RandomAccessFile in = open(file, "r");
		Group group;
		try {
			// The file is closed once the table is read; the run scan uses only the numbers in
			// memory.
			group = readGroup(in, file);
		} catch (IOException e) {
			throw new ServerException("Cannot read " + file.getAbsolutePath(), e);
		} finally {
			ByteFormat.closeQuietly(in);
		}
		List runs = new ArrayList();
		for (int i = 0; i < group.fsBlocks.length;) {
			int j = i + 1;
			// A run grows while each number is one more than the one before: 5, 6, 7, 10 gives 5
			// +3 and 10 +1.
			while (j < group.fsBlocks.length && group.fsBlocks[j] == group.fsBlocks[j - 1] + 1) {
				j++;
			}
			runs.add(new long[] { group.fsBlocks[i], j - i });
			i = j;
		}
		System.out.println(group.fsBlocks.length + " blocks in " + runs.size() + " runs");
		for (int i = 0; i < runs.size(); i++) {
			long[] run = (long[]) runs.get(i);
			System.out.println(run[0] + " +" + run[1]);
		}
	}
}
