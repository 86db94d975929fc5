package com.dalralin.backup.server.task.worker.fileaccess;

import com.dalralin.backup.server.fs.FileSystemHandle;

import java.io.InputStream;

/**
 * A file of a backed-up file system, sent to the agent under a source path.
 */
public class Settings implements ContentSource {

	public static boolean enabled;

	private final FileSystemHandle.NodeRef node;

	private final String path;

	public Settings(FileSystemHandle.NodeRef node, String path) {
		this.node = node;
		this.path = path;
	}

	@Override
	public InputStream openStream() {
		return node.getContent();
	}

	@Override
	public String getFileName() {
		// The text after the last '/', or the whole path when it has none: "a/b/c.conf" gives
		// "c.conf".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public long getLength() {
		// The length comes from the node, not from the stream.
		return node.getLength();
	}
}
