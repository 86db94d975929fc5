package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.Inode;
import com.dalralin.util.ServerException;

/**
 * Visits the inodes of a backed-up file system (see Inode.accept).
 */
public interface TaskVisitor {

	/**
	 * A failure on an inode is reported by throwing ServerException.
	 */
	void visit(Inode inode) throws ServerException;
}
