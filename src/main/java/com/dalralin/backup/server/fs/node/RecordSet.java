package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.BlockSource;
import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The root of a directory index: the size of its index records, the header
 * of its node (flags 0x1: the index continues in index records) and its
 * entries.
 */
public class RecordSet {

	private BinaryReader reader;

	private int recordSize;

	private BlockGeometry info;

	private final List records = new ArrayList();

	public void setReader(BinaryReader reader) {
		this.reader = reader;
	}

	/** Reads the index root at the position of source. */
	public void setSource(BlockSource source) throws FsException, IOException {
		byte[] head = EntryAttributes.readFully(source, 32);
		// Offsets in the 32-byte head: the index record size is at 8, and the node header starts
		// at 16. Its first-entry and total offsets are at 16 and 20.
		this.recordSize = (int) BinaryReader.readUInt32(head, 8);
		int first = (int) BinaryReader.readUInt32(head, 16);
		int total = (int) BinaryReader.readUInt32(head, 20);
		// The total includes the 16-byte node header, so anything smaller cannot even hold that
		// header.
		if (total < 16) {
			throw new FsException("index root cut short");
		}
		this.info = new BlockGeometry(first, total, reader.readUInt8(head, 28));
		// the node header (at 16) counts its offsets from itself
		byte[] node = new byte[total];
		System.arraycopy(head, 16, node, 0, 16);
		System.arraycopy(EntryAttributes.readFully(source, total - 16), 0, node, 16, total - 16);
		readEntries(reader, node, first, total, records, null);
	}

	public Collection getRecords() {
		return records;
	}

	public BlockGeometry getInfo() {
		return info;
	}

	public int getRecordSize() {
		return recordSize;
	}

	/** Reads the entries from p up to end, until the last one; their names go into visited. */
	static void readEntries(BinaryReader reader, byte[] data, int p, int end, Collection records, Set visited)
			throws FsException {
		// An entry needs at least its 16-byte header to be read.
		while (p + 16 <= end) {
			RecordHeader entry = new RecordHeader();
			entry.setContext(reader);
			entry.readFromBytes(data, p);
			// The flagged entry ends the list; it is not added and its key is not read.
			if ((entry.getFlags() & RecordHeader.FLAG_NO_EXTENDED) != 0) {
				return;
			}
			// A size of at least 16 also makes p advance on every pass, so the loop always ends.
			if (entry.getDataSize() < 16) {
				throw new FsException("index entry too short");
			}
			records.add(entry);
			if (visited != null) {
				visited.add(entry.getExtended().getKey());
			}
			p += (int) entry.getDataSize();
		}
	}
}
