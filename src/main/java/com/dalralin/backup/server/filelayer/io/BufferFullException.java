package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.FileLayerException;

/** A block queue has no room for another block. */
public class BufferFullException extends FileLayerException {
	/**
	 * Throwable is Serializable, so exceptions carry a serial version.
	 */
	private static final long serialVersionUID = 1L;

	public BufferFullException() {
		super("The block buffer is full");
	}
}
