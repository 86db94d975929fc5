/*
 * Wraps the messages and underlying causes of the file layers' failures, such as bad header
 * values, short reads and lock failures, into a ServerException.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ServerException;

/** An error in the storage engine's file layers. */
public class FileLayerException extends ServerException {
	private static final long serialVersionUID = 1L;

	public FileLayerException(String message) {
		super(message);
	}

	public FileLayerException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileLayerException(Throwable cause) {
		super(cause);
	}
}
