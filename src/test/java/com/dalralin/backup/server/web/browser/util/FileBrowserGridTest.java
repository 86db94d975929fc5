/*
 * Builds a file browser grid over a file system defined inside the test, where the root lists two
 * directories and one of them throws when read, and checks that the grid keeps only the readable
 * one. openFileSystem is overridden, so the grid uses that file system instead of opening a
 * recovery point. The directory to show is passed as the key of an IncrementalDeviceSpec.
 */
package com.dalralin.backup.server.web.browser.util;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.fs.BlockCursor;
import com.dalralin.backup.server.fs.DirectoryEntries;
import com.dalralin.backup.server.fs.Entry;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.fs.Node2;
import com.dalralin.backup.server.fs.volume.BlockDevice;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.browser.IncrementalDeviceSpec;
import com.dalralin.util.web.util.xml.Grid;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 *  The grid of a directory of a recovery point, read from a file system made here.
 */
public class FileBrowserGridTest {

	@Test
	public void subdirectoryThatCannotBeReadIsLeftOutOfTheGrid() throws Exception {
		// A TreeMap keeps the names sorted, so bad is listed before good.
		final Map<String, InodePointer> names = new TreeMap<String, InodePointer>();
		names.put("good", new InodePointer(2L));
		names.put("bad", new InodePointer(3L));
		// Only getRoot, toHandle and getEntry return real data; the other methods return null or
		// do nothing.
		final FileSystem fs = new FileSystem() {
			public Node2 openNode(BlockDevice device) {
				return null;
			}

			public void initialize() {
			}

			public InodePointer getRoot() {
				return new InodePointer(1L);
			}

			public InodePointer getNode(String path) {
				return null;
			}

			public InodePointer walkPath(List path) {
				return null;
			}

			public Inode toHandle(InodePointer pointer) {
				// Every inode gets mode 040755, an octal Unix directory mode, so each name is
				// handled as a subdirectory.
				return BrowserDocumentsTest.inode(pointer.getInodeNumber(), 040755, 0L);
			}

			public Entry getEntry(Inode handle) throws FsException {
				// Inode 3, the bad entry, throws when its entries are read.
				if (handle.getInodeNumber() == 3L) {
					throw new FsException("unreadable directory");
				}
				// The root, inode 1, lists both names; every other directory lists nothing.
				return (DirectoryEntries) () -> handle.getInodeNumber() == 1L ? names
						: Collections.<String, InodePointer> emptyMap();
			}

			public void setRootEntries(Map entries) {
			}

			public List listPath(String path) {
				return null;
			}

			public char getSeparator() {
				return '/';
			}

			public BlockCursor iterator() {
				return null;
			}
		};
		Set set = new Set(5L) {
			private static final long serialVersionUID = 1L;
		};
		Incremental incremental = new Incremental(7L) {
			private static final long serialVersionUID = 1L;
			{
				timeIncrementalCreated = new Date(1700000000000L);
			}
		};
		// openFileSystem only assigns the test's file system.
		FileBrowserGrid browser = new FileBrowserGrid(new User("operator", "op@example.com", "secret", 0), null, null) {
			protected void openFileSystem(Set s, Incremental i) {
				fileSystem = fs;
			}
		};
		IncrementalDeviceSpec dir = new IncrementalDeviceSpec();
		dir.setDatedLocation(5L, "", "/dev/sda1", 7L, 1L, 1L);

		Grid grid = browser.buildGrid(set, new Partition("/dev/sda1"), incremental, dir.toKey(), 1, null,
				new CheckedFileList(5L, 7L, "/dev/sda1"));

		// A single row is left, so the unreadable subdirectory is dropped without failing the
		// whole grid.
		assertEquals(1, BrowserDocumentsTest.root(grid.toString()).getElementsByTagName("row").getLength());
	}
}
