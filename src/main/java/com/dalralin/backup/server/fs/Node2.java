package com.dalralin.backup.server.fs;

/**
 * The record a file system reads first from its device (a boot sector, a
 * root record) and checks to recognise its format. parse and readFrom are
 * one read: each record implements one of them.
 */
public interface Node2 {

	int getType();

	int getSectorSize();

	/**
	 * Each default calls the other, so a record that overrides neither recurses until the stack
	 * overflows.
	 */
	default void parse(byte[] data, int offset) throws FsException {
		readFrom(data, offset);
	}

	default void readFrom(byte[] data, int offset) throws FsException {
		parse(data, offset);
	}
}
