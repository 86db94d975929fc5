package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.BlockSource;
import com.dalralin.backup.server.fs.FileContentStream;
import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A file record of the volume and its attributes, read with its fix-ups
 * applied. getBlockSize is the cluster size, getSectorSize the record size.
 */
public class EntryAttributes extends AbstractEntry {

	private final int blockSize;

	private final long address;

	private final List attributes = new ArrayList();

	public EntryAttributes(BlockLayout volume, int blockSize, long address) {
		super(volume);
		this.blockSize = blockSize;
		this.address = address;
	}

	public long getAddress() {
		return address;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public int getSectorSize() {
		// The code from layout.getDriveNumber is decoded by recordSize with the layout's cluster
		// size.
		return BlockGeometry.recordSize(layout.getDriveNumber(), layout.getClusterSize());
	}

	public BlockLayout getVolume() {
		return layout;
	}

	public BinaryReader getReader() {
		return reader;
	}

	public void setReader(BinaryReader reader) {
		setHeader(reader);
	}

	public FileRecord getRecord() {
		return (FileRecord) geometry;
	}

	/**
	 * Reads the record at the position of stream (the record table), then its
	 * attributes; the attribute list of a base record brings in the
	 * attributes its extension records hold.
	 */
	public void setStream(FileContentStream stream) throws FsException, IOException {
		int size = getSectorSize();
		// Reads from the stream's current position, so the caller seeks to the record first.
		byte[] data = readFully(stream, size);
		FileRecord record = new FileRecord(reader, data);
		setGeometry(record);
		// The loop below reads buffer, not data, so this must run before it.
		decodeBuffer(data, 0, size);
		int p = record.getAttributeOffset();
		// Stops at the 0xFFFFFFFF end marker or when fewer than 8 bytes are left for a type and a
		// length.
		while (p + 8 <= size && BinaryReader.readUInt32(buffer, p) != 0xFFFFFFFFL) {
			int length = (int) BinaryReader.readUInt32(buffer, p + 4);
			// A zero length would loop forever; a length past the record would read outside it.
			if (length <= 0 || p + length > size) {
				throw new FsException("attribute beyond record " + address);
			}
			attributes.add(AttributeRecord.read(this, reader, buffer, p));
			p += length;
		}
		// Type 32 is the attribute list; only the unnamed one is used.
		AttributeRecord list = findRecord(32, "");
		if (list != null) {
			// The attributes NodeIndex collects replace the record's own; the list is added last,
			// so findRecord meets the others first.
			List all = new ArrayList(new NodeIndex(this, stream).buildNodeMap().values());
			all.add(list);
			attributes.clear();
			attributes.addAll(all);
		}
		AttributeRecord data128 = findRecord(128, "");
		// The size of the unnamed data attribute (type 128), 0 when the record has none.
		record.setLength(data128 == null ? 0 : data128.getHeader().getSize());
	}

	/** The attribute of the type and name (empty for the unnamed one), or null. */
	public AttributeRecord findRecord(int type, String name) {
		for (Object o : attributes) {
			AttributeRecord attr = (AttributeRecord) o;
			// Names match exactly, case included; the first match wins.
			if (attr.getTypeCode() == type && attr.getName().equals(name)) {
				return attr;
			}
		}
		return null;
	}

	public AttributeRecord findAttribute(int type, String name) {
		return findRecord(type, name);
	}

	/** The attribute part that starts at cluster offset and has the id slot, or null. */
	public AttributeRecord findRecordBySlot(int offset, int slot) {
		for (Object o : attributes) {
			AttributeRecord attr = (AttributeRecord) o;
			// First cluster and id together pick one part of an attribute that spans several
			// records.
			if (attr.getFirstVcn() == offset && attr.getSlot() == slot) {
				return attr;
			}
		}
		return null;
	}

	/** Reads exactly length bytes of source. */
	static byte[] readFully(BlockSource source, int length) throws IOException {
		byte[] data = new byte[length];
		int done = 0;
		while (done < length) {
			int n = source.read(data, done, length - done);
			// Short reads are repeated; end of stream before length bytes throws.
			if (n < 0) {
				throw new FsException("unexpected end of stream");
			}
			done += n;
		}
		return data;
	}
}
