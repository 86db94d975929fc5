package com.dalralin.backup.server.task.worker.fileaccess;

import com.dalralin.backup.server.task.worker.FileTransfer;
import com.dalralin.util.ServerException;

import java.io.InputStream;

/**
 * Content sent to the agent as a file: its name, the path it is sent under,
 * its length and a new stream over it.
 */
public interface ContentSource extends FileTransfer.FileEntry {

	/**
	 * Each call gives a new stream that starts at the beginning of the content.
	 */
	InputStream openStream() throws ServerException;

	String getFileName();

	String getPath();

	long getLength();

	/**
	 * The transfer size is always the content length.
	 */
	default long getSize() {
		return getLength();
	}
}
