package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.util.ServerException;

/** A block store could not be read or written. */
public class BlockStoreException extends ServerException {
	private static final long serialVersionUID = 1L;

	public BlockStoreException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, such as an SQLException, for the log.
	 */
	public BlockStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
