package com.dalralin.backup.server.filelayer.datafile;

/** A block of bytes received in one piece (a MySQL dump). */
public class ByteBlock {
	private final byte[] data;

	public ByteBlock(int size) {
		// A zero-filled array of size bytes, filled in place through getData.
		this.data = new byte[size];
	}

	public byte[] getData() {
		return data;
	}
}
