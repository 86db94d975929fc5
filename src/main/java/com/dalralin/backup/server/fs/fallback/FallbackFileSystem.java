package com.dalralin.backup.server.fs.fallback;

import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.BlockCursor;
import com.dalralin.backup.server.fs.DirectoryEntries;
import com.dalralin.backup.server.fs.Entry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.fs.Node2;
import com.dalralin.backup.server.fs.volume.BlockDevice;

import java.io.IOException;
import java.util.BitSet;
import java.util.Collections;

/**
 * Any device whose file system is not known: every block counts as used, and
 * the root is an empty directory (no files can be read).
 */
public class FallbackFileSystem extends AbstractFileSystem {

	private BlockDevice device;

	private BitSet used;

	/** The root directory: no size, no times. */
	private static final Inode ROOT = new Inode() {
		public int getAttributes() {
			return 0040755;
		}

		public long getFileSize() {
			return 0;
		}

		public long getCreateTime() {
			return 0;
		}

		public long getAccessTime() {
			return 0;
		}

		public long getWriteTime() {
			return 0;
		}

		public long getInodeNumber() {
			return 0;
		}
	};

	/** Accepts any device; there is no record to read, so none is returned. */
	@Override
	public Node2 openNode(BlockDevice device) throws FsException, IOException {
		this.device = device;
		initialize();
		return null;
	}

	/** Marks every block of the device as used; a count beyond the int range fails. */
	@Override
	public void initialize() throws IOException {
		used = new BitSet();
		used.set(0, Math.toIntExact(device.getBlockCount()));
	}

	@Override
	public InodePointer getRoot() {
		return new InodePointer(ROOT.getInodeNumber());
	}

	@Override
	public Inode toHandle(InodePointer p) throws FsException, IOException {
		if (!getRoot().equals(p)) {
			throw new FsException("no " + p.describe() + " without a known file system");
		}
		return ROOT;
	}

	@Override
	public Entry getEntry(Inode handle) throws FsException, IOException {
		if (handle != ROOT) {
			throw new FsException("no entries without a known file system");
		}
		DirectoryEntries root = () -> Collections.<String, InodePointer>emptyMap();
		return root;
	}

	@Override
	public char getSeparator() {
		return '/';
	}

	@Override
	public BlockCursor iterator() throws IOException {
		return new BlockCursor(used);
	}
}
