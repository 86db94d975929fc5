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
 * An index record (INDX) of a directory index, read with its fix-ups
 * applied: its entries, whose names are added to the visited set.
 */
public class RecordWalker extends AbstractEntry {

	private Set visited;

	private final List records = new ArrayList();

	public RecordWalker(BlockLayout volume) {
		super(volume);
	}

	public void setReader(BinaryReader reader) {
		setHeader(reader);
	}

	public void setVisited(Set visited) {
		this.visited = visited;
	}

	/** Reads the index record at the position of source. */
	public void setSource(BlockSource source) throws FsException, IOException {
		// The record size comes from the boot sector, not from the record.
		int size = BlockGeometry.recordSize(layout.getBootSignature(), layout.getClusterSize());
		byte[] data = EntryAttributes.readFully(source, size);
		BlockGeometry.checkMagic(data, "INDX");
		// Fix-up offset and count from bytes 4 and 6 of the record.
		setGeometry(new BlockGeometry(reader.readUInt16(data, 4), reader.readUInt16(data, 6), 0));
		decodeBuffer(data, 0, size);
		// the node header (at 24) counts its offsets from itself
		int node = 24;
		// The used size counts from the node header. Capping the end at size keeps a bad header
		// from reading past the record.
		int end = node + (int) BinaryReader.readUInt32(buffer, node + 4);
		RecordSet.readEntries(reader, buffer, node + (int) BinaryReader.readUInt32(buffer, node), Math.min(end, size),
				records, visited);
	}

	public Collection getRecords() {
		return records;
	}
}
