package com.dalralin.backup.server.fs.records;

import com.dalralin.backup.server.fs.File2;
import com.dalralin.backup.server.fs.FileContentStream;

import java.util.List;

/**
 * A file whose content is the first length bytes of a list of runs of
 * blocks.
 */
public class EntryFile implements File2 {

	private final int blockSize;

	private final List runs;

	private final long length;

	public EntryFile(int blockSize, List runs, long length) {
		this.blockSize = blockSize;
		this.runs = runs;
		this.length = length;
	}

	@Override
	public FileContentStream getStream() {
		// Each call builds a new stream, and length caps the content inside the last block.
		return new FileContentStream(blockSize, runs, length);
	}
}
