package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.FsException;

/**
 * The times (100 ns units since 1601) and attribute bits of a file, as its
 * standard information attribute holds them.
 */
public class FileMetadata {

	private BinaryReader reader;

	private long createTime;

	private long accessTime;

	private long writeTime;

	private long changeTime;

	private long attributes;

	/** The reader of the record the values come from. */
	public void setHeader(BinaryReader reader) {
		// Must be called before setHeader(Header), which reads through reader.
		this.reader = reader;
	}

	/** Reads the values from a standard information attribute. */
	public void setHeader(AttributeRecord.Header header) throws FsException {
		byte[] value = header.getValue();
		// Four 8-byte times and the 4-byte attribute bits need 36 bytes.
		if (value == null || value.length < 36) {
			throw new FsException("standard information cut short");
		}
		// The record order is create, write, change, access; the values stay in 100 ns units since
		// 1601.
		this.createTime = reader.readInt64(value, 0);
		this.writeTime = reader.readInt64(value, 8);
		this.changeTime = reader.readInt64(value, 16);
		this.accessTime = reader.readInt64(value, 24);
		this.attributes = BinaryReader.readUInt32(value, 32);
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public long getWriteTime() {
		return writeTime;
	}

	public void setWriteTime(long writeTime) {
		this.writeTime = writeTime;
	}

	public void setChangeTime(long changeTime) {
		this.changeTime = changeTime;
	}

	public long getAttributes() {
		return attributes;
	}

	public void setAttributes(long attributes) {
		this.attributes = attributes;
	}
}
