package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.browser.IncrementalDeviceSpec;
import com.dalralin.util.DateFormats;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.TreeItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 *  The base of the file browser's tree and grid for a user and host: opens the file system of a
 *  recovery point (with the disk safe's passphrase), builds the keys of its nodes (see
 *  IncrementalDeviceSpec), and holds the images and attributes of the tree's items.
 */
public abstract class BaseFileBrowser {
	protected static final String hostImage = "host.gif";
	protected static final String setImage = "set.gif";
	protected static final String dateImage = "date.gif";
	protected static final String deviceImage = "device.gif";
	protected static final String incrementalImage = "incremental.gif";
	protected static final String folderImage = "folder.gif";
	protected static final TreeItem.Attribute hasChildrenAttribute = new TreeItem.Attribute("child", "1");
	protected static final TreeItem.Attribute noChildrenAttribute = new TreeItem.Attribute("child", "0");
	protected static final TreeItem.Attribute uncheckableAttribute = new TreeItem.Attribute("nocheckbox", "1");
	protected static final TreeItem.Attribute checkedAttribute = new TreeItem.Attribute("checked", "1");

	protected User user;
	protected Host host;
	/**
	 * SimpleDateFormat is not thread-safe, so each browser has its own.
	 */
	protected DateFormat dateFormat = new SimpleDateFormat(DateFormats.DEFAULT_PATTERN);
	protected FileSystem fileSystem;
	private final String password;
	private InodeIndex index;

	protected BaseFileBrowser(User user, Host host, String password) {
		this.user = user;
		this.host = host;
		this.password = password;
	}

	/**
	 *  Opens the file system of a recovery point of the disk safe.
	 */
	protected void openFileSystem(Set set, Incremental incremental) throws WebException {
		// The recovery point's device must be a Partition, because InodeIndex casts it.
		index = new InodeIndex(host, set, incremental, password);
		try {
			index.open();
		} catch (java.io.IOException e) {
			// Closes and clears the half-opened index, so closeFileSystem leaves it alone later.
			// The cause goes into the WebException.
			index.close();
			index = null;
			throw new WebException("Cannot open recovery point " + incremental.getIncrementalID() + ": "
					+ e.getMessage(), e);
		}
		fileSystem = index.getIndex();
	}

	/**
	 * Can be called again, or with nothing open. It then only clears fileSystem.
	 */
	protected void closeFileSystem() {
		if (index != null) {
			index.close();
			index = null;
		}
		fileSystem = null;
	}

	protected static IncrementalDeviceSpec parseNodeKey(String key) throws WebException {
		try {
			return IncrementalDeviceSpec.parse(key);
		} catch (IllegalArgumentException e) {
			// Callers see a bad key as a WebException with the same message.
			throw new WebException(e.getMessage(), e);
		}
	}

	/**
	 *  The key of a file of a recovery point.
	 */
	protected String getPath(ListFile file, Set set, Partition partition, Incremental incremental) {
		IncrementalDeviceSpec spec = new IncrementalDeviceSpec();
		// The inode serves as both the inode and the node id. The date is the creation time in
		// DEFAULT_PATTERN.
		spec.setDatedLocation(set.getSetID(), dateFormat.format(incremental.getTimeIncrementalCreated()),
				partition.getDevicePath(), incremental.getIncrementalID(), file.getInodeNumber(), file.getInodeNumber());
		return spec.toKey();
	}

	/**
	 *  The key of a directory of a recovery point, shown under the given date.
	 */
	protected String createDirectoryKey(ListDirectory dir, Set set, Partition partition, Incremental incremental,
			String date) {
		IncrementalDeviceSpec spec = new IncrementalDeviceSpec();
		// The date is taken as given, so a directory is keyed under the date it is shown beneath.
		spec.setDatedLocation(set.getSetID(), date, partition.getDevicePath(), incremental.getIncrementalID(),
				dir.getInodeNumber(), dir.getInodeNumber());
		return spec.toKey();
	}
}
