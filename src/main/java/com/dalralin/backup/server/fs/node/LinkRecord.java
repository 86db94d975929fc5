package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.FileContentStream;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.StreamSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A non-resident attribute: its content lies in runs of clusters, and may
 * continue in records of other files (appended in order).
 */
public class LinkRecord extends AttributeRecord {

	private final List runs = new ArrayList();

	LinkRecord(EntryAttributes entry, BinaryReader reader, byte[] data, int offset) throws FsException {
		super(entry, reader, data, offset);
		// The content size is the 64-bit field at 48; there is no value, as the content lies in
		// runs.
		this.header = new Header(reader.readUInt16(data, offset + 12), reader.readInt64(data, offset + 48), null);
		StreamSource device = entry.getVolume().getBlockRange();
		int end = offset + (int) BinaryReader.readUInt32(data, offset + 4);
		int p = offset + reader.readUInt16(data, offset + 32);
		long lcn = 0;
		// each run: a byte of field sizes, the cluster count, then the signed distance from the previous run
		while (p < end && data[p] != 0) {
			// Low nibble: count bytes; high nibble: offset bytes. For 0x21 that is 1 count byte
			// and 2 offset bytes.
			int countBytes = data[p] & 0xF;
			int offsetBytes = (data[p] >> 4) & 0xF;
			if (p + 1 + countBytes + offsetBytes > end) {
				throw new FsException("run list beyond its attribute");
			}
			long count = 0;
			for (int i = countBytes; i > 0; i--) {
				// Little-endian, so the bytes are taken from the most significant down.
				count = (count << 8) | (data[p + i] & 0xFF);
			}
			if (offsetBytes == 0) {
				// No offset bytes: a hole of count clusters that reads as zeros and leaves lcn as
				// it is.
				runs.add(new FileContentStream.Run(device, -1, count));
			} else {
				// The top byte is read signed so the distance sign-extends: the single byte 0xF0
				// is -16.
				long delta = data[p + countBytes + offsetBytes];
				for (int i = offsetBytes - 1; i > 0; i--) {
					delta = (delta << 8) | (data[p + countBytes + i] & 0xFF);
				}
				// Each offset counts from the first cluster of the previous run.
				lcn += delta;
				runs.add(new FileContentStream.Run(device, lcn, count));
			}
			p += 1 + countBytes + offsetBytes;
		}
	}

	/** Adds the runs of the next part of this attribute. */
	public void append(LinkRecord next) {
		// The caller appends the parts in cluster order; nothing here checks it.
		runs.addAll(next.runs);
	}

	@Override
	protected List getRuns() {
		return runs;
	}
}
