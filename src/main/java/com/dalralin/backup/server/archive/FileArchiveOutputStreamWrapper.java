package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.Entry;
import com.dalralin.backup.server.fs.FileContentStream;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An archive format. The options of its {@link FileArchiveType} are set on
 * the fields of the same name before open.
 */
public interface FileArchiveOutputStreamWrapper {

	/** Starts the archive on out; the stream returned is the archive's own. */
	OutputStream open(OutputStream out) throws ServerException;

	/** Adds the file at path: its inode, its entry and, for a regular file, its content. */
	void write(String path, Inode inode, Entry entry, FileContentStream content) throws ServerException;

	/** Finishes the archive and closes its stream. */
	void close() throws IOException;

	/**
	 * The MIME type of the archive this wrapper writes.
	 */
	String getMIMEType();
}
