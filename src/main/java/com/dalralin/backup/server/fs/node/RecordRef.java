package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.BlockSource;

import java.io.IOException;

/**
 * An entry of an attribute list: which record holds (part of) an attribute.
 */
public class RecordRef {

	/**
	 * The entry header is 26 bytes: length at 4 (2 bytes), offset at 8 (8 bytes), address at 16 (6
	 * bytes) and slot at 24 (2 bytes), which ends at 26.
	 */
	private static final int HEADER_SIZE = 26;

	private BinaryReader reader;

	private int length;

	private long offset;

	private long address;

	private int slot;

	public void setReader(BinaryReader reader) {
		this.reader = reader;
	}

	/** Reads the next entry of the list from source. */
	public void setSource(BlockSource source) throws IOException {
		byte[] data = EntryAttributes.readFully(source, HEADER_SIZE);
		this.length = reader.readUInt16(data, 4);
		this.offset = reader.readInt64(data, 8);
		this.address = reader.readUnsigned48(data, 16);
		this.slot = reader.readUInt16(data, 24);
		// The length counts the header and the name. Skipping the name leaves source at the next
		// entry; for example, length 32 skips 6 name bytes. A length of 26 or less skips nothing.
		if (length > HEADER_SIZE) {
			// the attribute name follows the header
			EntryAttributes.readFully(source, length - HEADER_SIZE);
		}
	}

	public int getLength() {
		return length;
	}

	/** The first cluster of the attribute part the entry points at. */
	public long getOffset() {
		return offset;
	}

	/** The number of the record that holds the attribute part. */
	public long getAddress() {
		return address;
	}

	/** The attribute id within that record. */
	public int getSlot() {
		return slot;
	}
}
