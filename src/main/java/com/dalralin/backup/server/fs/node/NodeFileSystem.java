/*
 * Reads a volume laid out as a table of fixed-size node records and serves its nodes, directories,
 * links and used blocks to the backup layer. openNode stores the device and reads node 0 through
 * initialize, so every other method needs it first. toHandle reads one record into a Node, and
 * getEntry turns that node's extent into raw content, a directory map or a link target. iterator
 * walks directory pairs from the root and marks the blocks of each reached record and extent. The
 * device, reader and root record are shared by all these calls.
 */
package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.BlockCursor;
import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.DirectoryEntries;
import com.dalralin.backup.server.fs.Entry;
import com.dalralin.backup.server.fs.FileContentStream;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.fs.Metadata;
import com.dalralin.backup.server.fs.Node2;
import com.dalralin.backup.server.fs.records.EntryFile;
import com.dalralin.backup.server.fs.records.EntryName;
import com.dalralin.backup.server.fs.records.FileRecord;
import com.dalralin.backup.server.fs.volume.BlockDevice;

import java.io.IOException;
import java.util.BitSet;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A file system of node records: node n is the 116-byte {@link FileRecord}
 * at byte n * 116 of the device, node 0 the root directory. The content of a
 * node is its size in bytes from block extentStart (of the node's block
 * size). A directory holds pairs of 32-bit node numbers (the child, then the
 * node whose content is the child's name); a symbolic link holds its target.
 */
public class NodeFileSystem extends AbstractFileSystem {

	/**
	 * Fixed stride of the node table: node 3 starts at byte 348 and ends before byte 464.
	 */
	public static final int RECORD_SIZE = 116;

	/**
	 * The type bits are compared with these two values after masking the mode with
	 * FileModes.S_IFMT.
	 */
	private static final int S_IFDIR = 0040000;

	private static final int S_IFLNK = 0120000;

	private final BinaryReader reader = new BinaryReader();

	private BlockDevice device;

	/**
	 * Record of node 0, checked in initialize and handed back by openNode.
	 */
	private FileRecord root;

	/** An inode: the values of its node record, times in seconds. */
	static class Node implements Inode {
		/**
		 * Node number given to toHandle, reported as the inode number.
		 */
		private final long number;
		private final FileRecord record;

		Node(long number, FileRecord record) {
			this.number = number;
			this.record = record;
		}

		public int getAttributes() {
			return record.getMode();
		}

		public long getFileSize() {
			return record.getSize();
		}

		public long getCreateTime() {
			return record.getCreateTime();
		}

		public long getAccessTime() {
			return record.getAccessTime();
		}

		public long getWriteTime() {
			return record.getModifyTime();
		}

		public long getInodeNumber() {
			return number;
		}

		public long getUid() {
			return record.getUid();
		}

		public long getGid() {
			return record.getGid();
		}
	}

	@Override
	public Node2 openNode(BlockDevice device) throws FsException, IOException {
		this.device = device;
		initialize();
		// The root record itself serves as the opened node.
		return root;
	}

	/** Reads the root node, which must be a directory. */
	@Override
	public void initialize() throws IOException {
		root = readRecord(0);
		// A regular file or link at node 0 fails here, so a device with any other layout is
		// rejected as soon as it is opened.
		if ((root.getMode() & FileModes.S_IFMT) != S_IFDIR) {
			throw new FsException("node 0 is not a directory");
		}
	}

	private FileRecord readRecord(long node) throws IOException {
		byte[] data = new byte[RECORD_SIZE];
		// The long node number keeps the byte offset from overflowing int for large node numbers.
		device.read(node * RECORD_SIZE, data, 0, RECORD_SIZE);
		FileRecord record = new FileRecord();
		record.setAttributes(reader);
		record.setStream(device);
		record.readFrom(data, 0);
		return record;
	}

	private EntryFile content(FileRecord record) throws FsException {
		// Extent positions are counted in this block size, so a zero or negative size is rejected
		// before any stream is built.
		if (record.getSectorSize() <= 0) {
			throw new FsException("node " + record.getInode() + " has no block size");
		}
		// The content is a single contiguous run; the byte size is passed along with it.
		return new EntryFile(record.getSectorSize(), Collections.singletonList(
				new FileContentStream.Run(device, record.getExtentStart(), record.getExtentLength())),
				record.getSize());
	}

	@Override
	public InodePointer getRoot() {
		return new InodePointer(0);
	}

	@Override
	public Inode toHandle(InodePointer p) throws FsException, IOException {
		// Each call reads the record again; nothing is cached.
		return new Node(p.getInodeNumber(), readRecord(p.getInodeNumber()));
	}

	@Override
	public Entry getEntry(Inode handle) throws FsException, IOException {
		FileRecord record = ((Node) handle).record;
		EntryFile content = content(record);
		switch (record.getMode() & FileModes.S_IFMT) {
		case S_IFDIR:
			return directory(content);
		case S_IFLNK:
			// The whole link content is decoded as UTF-8, and both the name and the target report
			// it.
			final String target = new String(content.getStream().readAllBytes(), StandardCharsets.UTF_8);
			return new Metadata() {
				public String getName() {
					return target;
				}

				public String getLinkTarget() {
					return target;
				}
			};
		default:
			// Any other type, regular files included, yields the raw content.
			return content;
		}
	}

	/** The pairs of a directory: child node and name node. */
	private long[] pairs(EntryFile directory) throws IOException {
		byte[] data = directory.getStream().readAllBytes();
		// The int count is rounded down to an even number: 20 bytes give 5 ints and then 4, so an
		// odd trailing int or partial int is dropped.
		long[] pairs = new long[data.length / 4 & ~1];
		for (int i = 0; i < pairs.length; i++) {
			pairs[i] = BinaryReader.readInt(data, 4 * i);
		}
		return pairs;
	}

	private DirectoryEntries directory(EntryFile content) throws IOException {
		final Map<String, InodePointer> entries = new LinkedHashMap<String, InodePointer>();
		long[] pairs = pairs(content);
		for (int i = 0; i < pairs.length; i += 2) {
			// pairs[i] is the child and pairs[i + 1] the node holding its name; a repeated name
			// replaces the earlier child but keeps the earlier position in the map.
			String name = new EntryName(content(readRecord(pairs[i + 1]))).getName();
			entries.put(name, new InodePointer(pairs[i]));
		}
		// The map is built in full here; the lambda only returns it.
		return () -> entries;
	}

	@Override
	public char getSeparator() {
		return '/';
	}

	/** The blocks of the records and contents of every node reachable from the root. */
	@Override
	public BlockCursor iterator() throws IOException {
		BitSet used = new BitSet();
		// The seen set stops loops and nodes reached twice.
		mark(used, 0, new HashSet<Long>());
		return new BlockCursor(used);
	}

	private void mark(BitSet used, long node, Set<Long> seen) throws IOException {
		if (!seen.add(node)) {
			return;
		}
		long blockSize = device.getBlockSize();
		// Marks the device blocks covering the record: with 512-byte blocks, node 5 spans bytes
		// 580 to 695, so only block 1 is set.
		used.set(Math.toIntExact(node * RECORD_SIZE / blockSize), Math.toIntExact(((node + 1) * RECORD_SIZE - 1) / blockSize + 1));
		FileRecord record = readRecord(node);
		long start = record.getExtentStart() * record.getSectorSize();
		long length = record.getExtentLength() * record.getSectorSize();
		if (length > 0) {
			// Example: start 4096, length 1024 and 512-byte blocks set blocks 8 and 9.
			used.set(Math.toIntExact(start / blockSize), Math.toIntExact((start + length - 1) / blockSize + 1));
		}
		if ((record.getMode() & FileModes.S_IFMT) == S_IFDIR) {
			// Every value is visited, the name nodes as well as the children, so the blocks of
			// names are marked too.
			for (long child : pairs(content(record))) {
				mark(used, child, seen);
			}
		}
	}
}
