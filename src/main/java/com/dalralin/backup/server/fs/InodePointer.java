/*
 * Wraps an inode number as a value: two pointers with the same number are equal and hash alike, so
 * they can serve as map keys.
 */
package com.dalralin.backup.server.fs;

/**
 * Points at an inode by its number; getNumber and getPath give the same
 * number.
 */
public class InodePointer {

	protected final long inodeNumber;

	public InodePointer(long inodeNumber) {
		this.inodeNumber = inodeNumber;
	}

	public long getInodeNumber() {
		return inodeNumber;
	}

	public long getNumber() {
		return inodeNumber;
	}

	public long getPath() {
		return inodeNumber;
	}

	public String describe() {
		return "inode " + inodeNumber;
	}

	@Override
	public boolean equals(Object o) {
		// Because of instanceof, an IndexEntry equals a plain pointer with the same number, and
		// hashCode agrees since both use only inodeNumber.
		return o instanceof InodePointer && ((InodePointer) o).inodeNumber == inodeNumber;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(inodeNumber);
	}

	@Override
	public String toString() {
		return describe();
	}
}
