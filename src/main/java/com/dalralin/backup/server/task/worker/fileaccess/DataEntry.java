package com.dalralin.backup.server.task.worker.fileaccess;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Bytes held in memory, sent to the agent as a file of the given name.
 */
public class DataEntry implements ContentSource {

	private final byte[] data;

	private final String name;

	public DataEntry(byte[] data, String name) {
		// The array is kept, not copied, so changes made to it later are what gets sent.
		this.data = data;
		this.name = name;
	}

	@Override
	public InputStream openStream() {
		return new ByteArrayInputStream(data);
	}

	@Override
	public String getFileName() {
		return name;
	}

	@Override
	public String getPath() {
		// Path and file name are both the given name.
		return name;
	}

	@Override
	public long getLength() {
		return data.length;
	}
}
