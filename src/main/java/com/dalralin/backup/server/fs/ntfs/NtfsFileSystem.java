/*
 * Opens an NTFS volume from its boot sector and serves records of its master file table as inodes.
 * openNode parses the first 512 bytes into a BlockLayout, then initialize builds a stream over the
 * table from the data attribute of record 0. toHandle and iterator read records through that table
 * stream, so openNode must run first. getEntry returns a directory index or a file's data, and
 * iterator turns the cluster bitmap into used device blocks.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.BlockCursor;
import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.Entry;
import com.dalralin.backup.server.fs.File2;
import com.dalralin.backup.server.fs.FileContentStream;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.fs.Node2;
import com.dalralin.backup.server.fs.node.AttributeRecord;
import com.dalralin.backup.server.fs.node.BlockGeometry;
import com.dalralin.backup.server.fs.node.BlockLayout;
import com.dalralin.backup.server.fs.node.EntryAttributes;
import com.dalralin.backup.server.fs.node.FileAttributes;
import com.dalralin.backup.server.fs.node.IndexEntry;
import com.dalralin.backup.server.fs.node.RecordIndex;
import com.dalralin.backup.server.fs.volume.BlockDevice;

import java.io.IOException;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**
 * An NTFS volume: the boot sector ({@link BlockLayout}) locates the master
 * file table, whose record 0 describes the table itself, record 5 is the
 * root directory and record 6 the cluster bitmap.
 */
public class NtfsFileSystem extends AbstractFileSystem {

	private static final long ROOT = 5;

	private static final long BITMAP = 6;

	/**
	 * Attribute type that findRecord looks up for file data.
	 */
	private static final int DATA = 128;

	private final BinaryReader reader = new BinaryReader();

	private BlockDevice device;

	private BlockLayout layout;

	private FileContentStream table;

	@Override
	public Node2 openNode(BlockDevice device) throws FsException, IOException {
		byte[] boot = new byte[512];
		device.read(0, boot, 0, boot.length);
		BlockLayout layout = new BlockLayout();
		layout.setReader(reader);
		layout.setBlockRange(device);
		layout.parse(boot, 0);
		// The fields are set only after parse returns, so a failed parse leaves the earlier device
		// and layout in place.
		this.device = device;
		this.layout = layout;
		initialize();
		return layout;
	}

	/** Opens the file table through its first record, which lists where the table lies. */
	@Override
	public void initialize() throws IOException {
		int clusterSize = layout.getClusterSize();
		// The bootstrap stream covers just enough clusters to hold record 0, rounding up: a
		// 1024-byte record needs 1 cluster of 4096 bytes, or 2 clusters of 512.
		int recordSize = BlockGeometry.recordSize(layout.getDriveNumber(), clusterSize);
		List first = Collections.singletonList(new FileContentStream.Run(device, layout.getRootCluster(),
				(recordSize + clusterSize - 1) / clusterSize));
		AttributeRecord data = readRecord(new FileContentStream(clusterSize, first), 0).findRecord(DATA, "");
		if (data == null) {
			throw new FsException("the file table has no data");
		}
		// Every later record read goes through this table stream.
		table = data.getBlockSource();
	}

	private EntryAttributes readRecord(FileContentStream stream, long address) throws IOException {
		EntryAttributes entry = new EntryAttributes(layout, layout.getClusterSize(), address);
		entry.setReader(reader);
		// Positions the stream at the record before handing it over, so the entry reads from that
		// record.
		stream.seek(address * entry.getSectorSize());
		entry.setStream(stream);
		return entry;
	}

	@Override
	public InodePointer getRoot() {
		return new IndexEntry(ROOT);
	}

	@Override
	public Inode toHandle(InodePointer p) throws FsException, IOException {
		// The inode number is taken as the record number within the table.
		return new FileAttributes(readRecord(table, p.getInodeNumber()));
	}

	/** A directory's index, or the unnamed data of a file. */
	@Override
	public Entry getEntry(Inode handle) throws FsException, IOException {
		EntryAttributes entry = ((FileAttributes) handle).getEntry();
		// Bit 0x2 of the record flags selects the directory path.
		if ((entry.getRecord().getFlags() & 0x2) != 0) {
			return new RecordIndex(entry);
		}
		AttributeRecord data = entry.findRecord(DATA, "");
		if (data == null) {
			throw new FsException("record " + entry.getAddress() + " has no data");
		}
		// The lambda fetches the data attribute's stream each time it is called.
		File2 file = data::getBlockSource;
		return file;
	}

	@Override
	public char getSeparator() {
		return '/';
	}

	/** The device blocks of the clusters the cluster bitmap marks as used. */
	@Override
	public BlockCursor iterator() throws IOException {
		FileContentStream bitmap = readRecord(table, BITMAP).findRecord(DATA, "").getBlockSource();
		long blockSize = device.getBlockSize();
		long clusterSize = layout.getClusterSize();
		BitSet used = new BitSet();
		// The whole bitmap is read into memory.
		byte[] bits = bitmap.readAllBytes();
		for (long cluster = 0; cluster < bits.length * 8L; cluster++) {
			// Cluster c is bit c & 7 of byte c >> 3, lowest bit first: cluster 10 tests byte 1
			// with mask 0x04.
			if ((bits[(int) (cluster >> 3)] & (1 << (cluster & 7))) != 0) {
				// Example: 4096-byte clusters on 512-byte blocks turn cluster 3 into blocks 24 to
				// 31.
				used.set(Math.toIntExact(cluster * clusterSize / blockSize),
						Math.toIntExact(((cluster + 1) * clusterSize - 1) / blockSize + 1));
			}
		}
		return new BlockCursor(used);
	}
}
