package com.dalralin.backup.server.task.worker;

import com.dalralin.util.ServerException;

import java.io.InputStream;

/**
 * The files a {@link SessionWorker} sends to the agent.
 */
public interface FileTransfer {

	/**
	 * One file to send, given by its path and size; openStream supplies its contents.
	 */
	public interface FileEntry {
		InputStream openStream() throws ServerException;

		String getPath();

		long getSize();
	}
}
