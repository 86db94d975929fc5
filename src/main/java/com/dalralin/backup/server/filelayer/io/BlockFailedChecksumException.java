package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.FileLayerException;

/** A block's data does not match its checksum. */
public class BlockFailedChecksumException extends FileLayerException {
	/**
	 * A FileLayerException, so callers that catch that also catch checksum failures.
	 */
	private static final long serialVersionUID = 1L;

	public BlockFailedChecksumException(String message) {
		super(message);
	}
}
