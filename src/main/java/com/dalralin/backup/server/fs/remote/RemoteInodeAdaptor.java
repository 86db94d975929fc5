package com.dalralin.backup.server.fs.remote;

import com.dalralin.backup.server.fs.InodePointer;

/**
 * Points at an inode by the number a remote caller (the agent) sent.
 */
public class RemoteInodeAdaptor extends InodePointer {

	/**
	 * The number is used as sent; nothing here checks it.
	 */
	public RemoteInodeAdaptor(long inodeNumber) {
		super(inodeNumber);
	}
}
