package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FileSystemHandle;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.util.KeyValueMap;
import com.dalralin.util.ServerException;

/**
 * Collects the metadata of an inode (path, type, attributes, size, times and,
 * for a symbolic link, its target) into the map sent to the agent.
 */
public class MetadataVisitor implements TaskVisitor {

	protected String path;
	protected KeyValueMap metadata;
	protected FileSystemHandle fileSystem;

	public MetadataVisitor(String path, KeyValueMap metadata, FileSystemHandle fileSystem) {
		this.path = path;
		this.metadata = metadata;
		this.fileSystem = fileSystem;
	}

	/**
	 * Every value is stored as a decimal string, and the times are stored exactly as the inode
	 * returns them.
	 */
	public void visit(Inode inode) throws ServerException {
		int type = FileModes.getType(inode);
		metadata.put("path", path);
		metadata.put("type", Integer.toString(type));
		metadata.put("attributes", Integer.toString(inode.getAttributes()));
		metadata.put("size", Long.toString(inode.getFileSize()));
		metadata.put("ctime", Long.toString(inode.getCreateTime()));
		metadata.put("atime", Long.toString(inode.getAccessTime()));
		metadata.put("mtime", Long.toString(inode.getWriteTime()));
		// 40960: symbolic link
		if (type == 40960) {
			try {
				// A failure to read the link target becomes a ServerException after the other keys
				// are already in the map.
				metadata.put("target", fileSystem.getMetadata(inode).getValue());
			} catch (Exception e) {
				throw new ServerException(e);
			}
		}
	}
}
