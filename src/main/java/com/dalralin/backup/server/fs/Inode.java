package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.task.worker.TaskVisitor;
import com.dalralin.util.ServerException;

/**
 * The attributes of a file in a backed-up file system. Each file system
 * gives the mode bits, the size and its times in its own unit; the unix
 * style names below read the same values (getModTime in seconds).
 */
public interface Inode {

	/** The mode: file type (S_IFMT) and permission bits. */
	int getAttributes();

	long getFileSize();

	long getCreateTime();

	long getAccessTime();

	long getWriteTime();

	long getInodeNumber();

	/**
	 * This and the two below default to the file size for file systems that keep no separate
	 * allocated, compressed or stream size.
	 */
	default long getAllocatedSize() {
		return getFileSize();
	}

	default long getCompressedSize() {
		return getFileSize();
	}

	default long getStreamSize() {
		return getFileSize();
	}

	/**
	 * Inodes are read-only unless they override the setters; each default throws.
	 */
	default void setAttributes(int attributes) {
		throw new UnsupportedOperationException();
	}

	default void setFileSize(long fileSize) {
		throw new UnsupportedOperationException();
	}

	default void setAllocatedSize(long allocatedSize) {
		throw new UnsupportedOperationException();
	}

	default void setCompressedSize(long compressedSize) {
		throw new UnsupportedOperationException();
	}

	default void setStreamSize(long streamSize) {
		throw new UnsupportedOperationException();
	}

	default void setCreateTime(long createTime) {
		throw new UnsupportedOperationException();
	}

	default void setAccessTime(long accessTime) {
		throw new UnsupportedOperationException();
	}

	default void setWriteTime(long writeTime) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Dispatches to the visitor's visit for Inode.
	 */
	default void accept(TaskVisitor visitor) throws UnsupportedOperationException, ServerException {
		visitor.visit(this);
	}

	/**
	 * Same value as getAttributes: type and permission bits together.
	 */
	default int getMode() {
		return getAttributes();
	}

	default long getSize() {
		return getFileSize();
	}

	default long getLength() {
		return getFileSize();
	}

	/** The modification time in seconds since 1970. */
	default long getModTime() {
		return getWriteTime();
	}

	default long getModifiedTime() {
		return getModTime();
	}

	/** The owner; 0 on file systems that keep none. */
	default long getUid() {
		return 0;
	}

	default long getUserID() {
		return getUid();
	}

	default long getGid() {
		return 0;
	}

	default long getGroupID() {
		return getGid();
	}
}
