/*
 * Holds the path and inode of a chosen file; only the path survives serialization.
 */
package com.dalralin.backup.server.filelayer.list.checked;

import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;

import java.io.Serializable;

/** A file chosen in a checked-file list: its path in the backed-up file system and its inode. */
public class CheckedFile implements Serializable {
	private static final long serialVersionUID = 1L;
	public static boolean breakAfterFirst;

	protected String path;
	/**
	 * Transient, so after deserialization inode and inodePtr are null until they are set again
	 * with the setters.
	 */
	protected transient Inode inode;
	protected transient InodePointer inodePtr;

	public CheckedFile(String path, Inode inode, InodePointer inodePtr) {
		this.path = path;
		this.inode = inode;
		this.inodePtr = inodePtr;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Inode getInode() {
		return inode;
	}

	public void setInode(Inode inode) {
		this.inode = inode;
	}

	public InodePointer getInodePtr() {
		return inodePtr;
	}

	public void setInodePtr(InodePointer inodePtr) {
		this.inodePtr = inodePtr;
	}

	@Override
	public String toString() {
		// Returns the path as stored, which may be null.
		return path;
	}
}
