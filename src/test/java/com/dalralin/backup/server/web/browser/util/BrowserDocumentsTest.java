/*
 * Builds one directory item of the file browser's tree and one file row of its grid from in-memory
 * Set, Incremental, Partition, User and inode objects. The XML is then parsed with DOM to check
 * ids and attributes. Set and Incremental are anonymous subclasses, the incremental given a fixed
 * creation time. Both ids are IncrementalDeviceSpec keys and are read back with its parse methods,
 * giving set 5, the device, incremental 7 and the inode number.
 */
package com.dalralin.backup.server.web.browser.util;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.browser.IncrementalDeviceSpec;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.Tree;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *  The tree and grid documents of the file browser, built from objects made here (no database).
 */
public class BrowserDocumentsTest {
	private final Partition partition = new Partition("/dev/sda1");
	/**
	 * An anonymous subclass with id 5; the empty body only declares serialVersionUID.
	 */
	private final Set set = new Set(5L) {
		private static final long serialVersionUID = 1L;
	};
	private final Incremental incremental = new Incremental(7L) {
		private static final long serialVersionUID = 1L;
		{
			// An instance initializer sets the protected creation time, which the constructor call
			// leaves unset.
			timeIncrementalCreated = new Date(1700000000000L);
		}
	};
	private final User user = new User("operator", "op@example.com", "secret", 0);

	/**
	 * Returns mode as the inode's attributes, size as its file size and number as its inode
	 * number; create, access and write times are all the same fixed value.
	 */
	static Inode inode(final long number, final int mode, final long size) {
		return new Inode() {
			public int getAttributes() {
				return mode;
			}

			public long getFileSize() {
				return size;
			}

			public long getCreateTime() {
				return 1700000000L;
			}

			public long getAccessTime() {
				return 1700000000L;
			}

			public long getWriteTime() {
				return 1700000000L;
			}

			public long getInodeNumber() {
				return number;
			}
		};
	}

	/**
	 * Parses the whole string as UTF-8 and returns the document element, so each test can search
	 * it by tag name.
	 */
	static Element root(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	public void directoryItemOfTheTreeCarriesItsKeyAndState() throws Exception {
		ListDirectory dir = new ListDirectory();
		// Octal 040755 has the POSIX directory type bit set; the label holds & and < so that
		// escaping shows in the XML.
		dir.copyFromInode("docs & <x>", inode(1234L, 040755, 0L), new InodePointer(1234L), 3);
		OptionSet options = new OptionSet();
		// With CHECKED_PARAM in the options the item is expected to carry checked="1".
		options.add(FileBrowserTreeOption.CHECKED_PARAM);
		Tree tree = new Tree("parent");
		new BrowserTreeBuilder(user, null, null).addDirectory(set, partition, incremental, tree, dir, true, null,
				options, null);

		Element treeElement = root(tree.toString());
		assertEquals("parent", treeElement.getAttribute("id"));
		Element item = (Element) treeElement.getElementsByTagName("item").item(0);
		IncrementalDeviceSpec key = IncrementalDeviceSpec.parse(item.getAttribute("id"));
		assertEquals(5L, key.getSetID());
		assertEquals("/dev/sda1", key.getDevice());
		assertEquals(7L, key.getIncrementalID());
		assertEquals(1234L, key.getInodeId());
		// the label is escaped for the page the tree is shown in
		assertEquals("docs &amp; &lt;x&gt;", item.getAttribute("text"));
		// child "1" marks the directory item as one that can be expanded.
		assertEquals("1", item.getAttribute("child"));
		assertEquals("1", item.getAttribute("checked"));
		assertEquals(BaseFileBrowser.folderImage, item.getAttribute("im0"));
	}

	@Test
	public void fileRowOfTheGridCarriesItsKeyAndCells() throws Exception {
		ListFile file = new ListFile();
		// 0100000 and 0100644 are octal modes with the POSIX regular-file type bit.
		file.copyFromInode(0100000, "a.txt", inode(4321L, 0100644, 2048L), new InodePointer(4321L));
		Grid grid = new Grid();
		new FileBrowserGrid(user, null, null).addFileRowForUser(set, partition, incremental, "device-key", grid, null,
				file, 1, 0, null, null, true, 0, 1);

		Element row = (Element) root(grid.toString()).getElementsByTagName("row").item(0);
		assertEquals(4321L, IncrementalDeviceSpec.parseId(row.getAttribute("id")).longValue());
		NodeList cells = row.getElementsByTagName("cell");
		// Nine cells per row: the name is the third (index 2), the friendly size the fourth and
		// the inode number the ninth.
		assertEquals(9, cells.getLength());
		assertEquals("a.txt", cells.item(2).getTextContent());
		assertEquals(Quota.getFriendlyDiskString(2048L), cells.item(3).getTextContent());
		assertEquals("4321", cells.item(8).getTextContent());
	}
}
