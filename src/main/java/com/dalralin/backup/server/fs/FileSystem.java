package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.volume.BlockDevice;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A file system read from a device: its inodes, their entries, and the
 * blocks it uses.
 */
public interface FileSystem {

	/** Reads and checks the first record of the device, then opens the file system on it. */
	Node2 openNode(BlockDevice device) throws FsException, IOException;

	void initialize() throws IOException;

	/**
	 * FallbackFileSystem and NodeFileSystem both give number 0 here.
	 */
	InodePointer getRoot();

	InodePointer getNode(String path) throws FsException, IOException;

	InodePointer walkPath(List path) throws IOException, FsException;

	Inode toHandle(InodePointer pointer) throws FsException, IOException;

	Entry getEntry(Inode handle) throws FsException, IOException;

	void setRootEntries(Map entries);

	List listPath(String path);

	char getSeparator();

	/** A cursor over the device blocks the file system uses. */
	BlockCursor iterator() throws IOException;
}
