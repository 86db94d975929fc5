package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.filelayer.io.DataReader;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.util.UtilException;

/**
 * A directory of a file list. After the entry itself come the number of children (in
 * inodeCountBytes bytes) and a table of one 4-byte file-list offset per child; the table is
 * filled in as the children are written.
 */
public class ListDirectory extends ListFile {
	private long inodeCount;
	private long tableOffset = -1L;
	private int nextWritten;
	private int lastInodeRead;

	public ListDirectory() {
	}

	/** Fills the entry from a directory inode that has count children. */
	public void copyFromInode(String name, Inode inode, InodePointer pointer, int count) {
		copyFromInode(16384, name, inode, pointer);
		this.inodeCount = count;
		// Picks the narrowest width the count fits. Example: 300 children take the default width.
		this.inodeCountBytes = count <= 0xFFFF ? DEFAULT_INODE_COUNT_BYTES
				: (count <= 0xFFFFFFFFL ? MEDIUM_INODE_COUNT_BYTES : LONG_INODE_COUNT_BYTES);
	}

	@Override
	protected long write(BufferedFileWriter writer) throws FileLayerException {
		long location = super.write(writer);
		try {
			writer.write(inodeCount, inodeCountBytes);
			// The child table starts right after the count. Its position is kept so slots can be
			// filled later.
			tableOffset = writer.getPosition();
			for (long i = 0; i < inodeCount; i++) {
				// Every slot starts as CORRUPTED_FILE_OFFSET, so a child that is never written
				// reads back as that value.
				writer.writeUInt(CORRUPTED_FILE_OFFSET);
			}
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write the directory " + name, e);
		}
		// Starts filling from the first slot again.
		nextWritten = 0;
		return location;
	}

	/** Fills the next child slot of the table with the child's offset. */
	protected void writeNextInodeOffset(BufferedFileWriter writer, long offset) throws FileLayerException {
		// write must have run (tableOffset set), and at most inodeCount children can be recorded.
		if (tableOffset < 0 || nextWritten >= inodeCount) {
			throw new FileLayerException("The directory " + name + " has no free child slot");
		}
		// The children are appended after the table. The writer returns here after filling the
		// slot. Example: child 3's slot is at tableOffset + 12.
		long end = writer.getPosition();
		try {
			// writer.seek flushes the buffered bytes first, so they land at their own position.
			writer.seek(tableOffset + 4L * nextWritten);
			writer.writeUInt(offset);
			writer.seek(end);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write a child of the directory " + name, e);
		}
		nextWritten++;
	}

	/** The offset of the next child, or -1 after the last one. */
	protected long readNextInodeOffset(DataReader reader) throws FileLayerException {
		if (lastInodeRead >= inodeCount) {
			return -1L;
		}
		try {
			// Seeks for every child because the reader may have been moved in between to read the
			// previous child.
			reader.seek(tableOffset + 4L * lastInodeRead);
			// Counted before the read, so a failed read still moves on to the next slot.
			lastInodeRead++;
			return reader.readUInt();
		} catch (UtilException e) {
			throw new FileLayerException("Cannot read a child of the directory " + name, e);
		}
	}

	public void resetLastInodeRead() {
		// Lets the children be walked again from the first.
		lastInodeRead = 0;
	}

	protected static ListDirectory read(DataReader reader, long offset, FileList list) throws FileLayerException {
		ListDirectory dir = new ListDirectory();
		dir.readListFile(reader, offset, 16384);
		try {
			dir.inodeCount = reader.read(dir.inodeCountBytes);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot read the directory at " + offset, e);
		}
		// The table follows the count directly, as write laid it out.
		dir.tableOffset = reader.position();
		return dir;
	}
}
