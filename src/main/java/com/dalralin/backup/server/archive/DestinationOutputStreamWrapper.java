package com.dalralin.backup.server.archive;

import com.dalralin.util.ServerException;

import java.io.OutputStream;
import java.util.Date;

/**
 * Where an archive is written. The options of its {@link DestinationType}
 * are set on the fields of the same name before open.
 */
public interface DestinationOutputStreamWrapper {

	/** Opens the stream of the archive file, named from its template and the source date. */
	OutputStream open() throws ServerException;

	/**
	 * Must be set before open, because the file name is built from it.
	 */
	void setSourceDate(Date sourceDate);
}
