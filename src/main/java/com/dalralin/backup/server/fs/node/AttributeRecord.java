package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.FileContentStream;
import com.dalralin.backup.server.fs.FsException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An attribute of a file record whose content is held in the record
 * (resident); {@link LinkRecord} is one whose content lies in runs of
 * clusters.
 */
public class AttributeRecord {

	/** The flags of an attribute and the size of its content. */
	public static class Header {
		private final int type;
		private final long size;
		private final byte[] value;

		Header(int type, long size, byte[] value) {
			this.type = type;
			this.size = size;
			this.value = value;
		}

		/** The attribute flags: compressed 0x1, encrypted 0x4000, sparse 0x8000. */
		public int getType() {
			return type;
		}

		public int getCount() {
			return (int) size;
		}

		public long getSize() {
			return size;
		}

		/** The content of a resident attribute, else null. */
		public byte[] getValue() {
			return value;
		}
	}

	protected final EntryAttributes entry;

	protected final long typeCode;

	protected final String name;

	protected final int slot;

	protected final long firstVcn;

	protected Header header;

	/** Reads the attribute whose header starts at offset of the record data. */
	public static AttributeRecord read(EntryAttributes entry, BinaryReader reader, byte[] data, int offset)
			throws FsException {
		// A nonzero byte 8 marks a non-resident attribute, whose content lies in runs and is read
		// by LinkRecord.
		if (data[offset + 8] != 0) {
			return new LinkRecord(entry, reader, data, offset);
		}
		AttributeRecord attr = new AttributeRecord(entry, reader, data, offset);
		// The resident value length is the 32-bit field at 16; its offset from the header start is
		// the 16-bit field at 20.
		int length = (int) BinaryReader.readUInt32(data, offset + 16);
		int start = offset + reader.readUInt16(data, offset + 20);
		// Checked against the whole record buffer, not against the attribute's own length.
		if (start + length > data.length) {
			throw new FsException("resident attribute beyond its record");
		}
		byte[] value = new byte[length];
		System.arraycopy(data, start, value, 0, length);
		// The flags are the 16-bit field at 12.
		attr.header = new Header(reader.readUInt16(data, offset + 12), length, value);
		return attr;
	}

	protected AttributeRecord(EntryAttributes entry, BinaryReader reader, byte[] data, int offset) {
		this.entry = entry;
		this.typeCode = BinaryReader.readUInt32(data, offset);
		int nameLength = reader.readUInt8(data, offset + 9);
		// The name length at 9 counts UTF-16 characters, so 4 characters take 8 bytes from the
		// offset at 10.
		this.name = new String(data, offset + reader.readUInt16(data, offset + 10), 2 * nameLength,
				StandardCharsets.UTF_16LE);
		this.slot = reader.readUInt16(data, offset + 14);
		// Only a non-resident header holds the first cluster at 16; a resident one has its value
		// length there, so 0 is kept.
		this.firstVcn = data[offset + 8] != 0 ? reader.readInt64(data, offset + 16) : 0;
	}

	public Header getHeader() {
		return header;
	}

	public Header getRecord() {
		return header;
	}

	public long getTypeCode() {
		return typeCode;
	}

	public String getName() {
		return name;
	}

	/** The attribute id within its record. */
	public int getSlot() {
		return slot;
	}

	/** The first cluster of the content this record holds (0 unless it continues another). */
	public long getFirstVcn() {
		return firstVcn;
	}

	protected List getRuns() {
		// Resident content is one in-memory run.
		return Collections.singletonList(new FileContentStream.Run(header.getValue()));
	}

	/** A new stream over the content. */
	public FileContentStream getBlockSource() {
		// Capped at the header size, so a non-resident stream stops at the content size rather
		// than at the end of its last cluster.
		return new FileContentStream(entry.getBlockSize(), getRuns(), header.getSize());
	}

	/** The runs of the content that are holes (they read as zeros). */
	public List getSecondarySource() {
		List holes = new ArrayList();
		for (Object o : getRuns()) {
			FileContentStream.Run run = (FileContentStream.Run) o;
			// Holes are runs with first below 0 and a nonzero count; an in-memory run has first -1
			// but count 0, so it is left out.
			if (run.getFirst() < 0 && run.getCount() > 0) {
				holes.add(run);
			}
		}
		return holes;
	}
}
