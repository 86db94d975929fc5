package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.FsException;

/**
 * The header of a FILE record: its update sequence, its flags (0x1 in use,
 * 0x2 directory), the offset of its first attribute and the base record it
 * extends; getLength is the size of its unnamed data stream.
 */
public class FileRecord extends BlockGeometry {

	private final int attributeOffset;

	private final long parentAddress;

	/**
	 * 0 until EntryAttributes sets it once the attributes are read.
	 */
	private long length;

	public FileRecord(BinaryReader reader, byte[] data) throws FsException {
		// The update sequence offset (4), its count (6) and the flags (22) are read before the
		// magic is checked.
		super(reader.readUInt16(data, 4), reader.readUInt16(data, 6), reader.readUInt16(data, 22));
		checkMagic(data, "FILE");
		this.attributeOffset = reader.readUInt16(data, 20);
		// Only the 48-bit record number at 32 is kept.
		this.parentAddress = reader.readUnsigned48(data, 32);
	}

	public int getAttributeOffset() {
		return attributeOffset;
	}

	public long getParentAddress() {
		return parentAddress;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}
}
