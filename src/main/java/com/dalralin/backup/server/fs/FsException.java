package com.dalralin.backup.server.fs;

import java.io.IOException;

/**
 * Thrown when the structures of a backed-up file system cannot be read.
 */
public class FsException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * Being an IOException, it passes through methods that declare only IOException, such as
	 * initialize.
	 */
	public FsException(String message) {
		super(message);
	}
}
