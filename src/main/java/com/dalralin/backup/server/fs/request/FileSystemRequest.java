/*
 * Adds nothing to Volume: both constructors pass their arguments straight on, so a request reads
 * blocks through the change map, block reader and writer, and uses the decoder for blocks that are
 * compressed or when a cipher spec is given.
 */
package com.dalralin.backup.server.fs.request;

import com.dalralin.backup.server.filelayer.index.BlockReader;
import com.dalralin.backup.server.filelayer.bitmap.ChangeMapFile;
import com.dalralin.backup.server.filelayer.freelist.BlockWriter;
import com.dalralin.backup.server.fs.volume.Volume;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.crypto.CipherSpec;

/**
 * The volume a file list is read from: one recovery point of a partition.
 */
public class FileSystemRequest extends Volume {

	public FileSystemRequest(ChangeMapFile index, BlockReader reader, BlockWriter writer)
			throws InvalidArgumentException {
		super(index, reader, writer);
	}

	/**
	 * The three-argument form leaves the cipher null, so no blocks are decrypted.
	 */
	public FileSystemRequest(ChangeMapFile index, BlockReader reader, BlockWriter writer, CipherSpec cipherSpec)
			throws InvalidArgumentException {
		super(index, reader, writer, cipherSpec);
	}
}
