package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FileSystemHandle;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.ServerException;

/**
 *  The file system of a partition's recovery point, opened from its disk safe for looking inodes up.
 */
public class InodeIndex {

	/**
	 *  A handle that gives its opened file system.
	 */
	private static class Handle extends FileSystemHandle {
		Handle(Host host, Set set, Partition partition, Incremental incremental, String password) {
			super(host, set, partition, incremental, password);
		}

		FileSystem fileSystem() {
			return fileSystem;
		}
	}

	private final Handle handle;

	public InodeIndex(Incremental incremental, String password) {
		// Uses the recovery point's own host and disk safe.
		this(incremental.getHost(), incremental.getSet(), incremental, password);
	}

	InodeIndex(Host host, Set set, Incremental incremental, String password) {
		// The recovery point's device must be a Partition, or the cast throws ClassCastException.
		handle = new Handle(host, set, (Partition) incremental.getDevice(), incremental, password);
	}

	public void open() throws FsException {
		try {
			handle.open();
		} catch (ServerException e) {
			// The ServerException is kept as the cause.
			FsException fe = new FsException(e.getMessage());
			fe.initCause(e);
			throw fe;
		}
	}

	/**
	 *  The opened file system.
	 */
	public FileSystem getIndex() {
		return handle.fileSystem();
	}

	public void close() {
		// BaseFileBrowser calls this also after open has failed.
		handle.close();
	}
}
