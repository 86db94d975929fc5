/*
 * Builds the grid rows for one directory view of a backup in the file browser. buildGrid opens the
 * backup filesystem and picks what to list: for a CP user at the top level (node id -1), the
 * user's configured directories on this partition, labeled with their configured names; otherwise
 * the entries of the root or of the inode named in the device spec. Each entry becomes a
 * ListDirectory or a ListFile, and the list is sorted with FileCompare. Each entry then goes to
 * addFileRowForUser, which sets its checkbox state from the recovery type, tree state and checked
 * directory, and adds user data and display cells. A running count is threaded through the row
 * calls and written only on the last row, and the filesystem is closed in a finally block.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.FileCompare;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.fs.DirectoryEntries;
import com.dalralin.backup.server.fs.Entry;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.backup.server.web.browser.IncrementalDeviceSpec;
import com.dalralin.backup.server.web.screens.ScreenState;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ExceptionMessages;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.GridRow;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FileBrowserGrid extends BaseFileBrowser {
	private static Logger log = Logger.getLogger(FileBrowserGrid.class.getName());
	private Base64 base64 = new Base64();
	/**
	 * Instance fields run after the static initializer, so STRINGS[0] is already filled when this
	 * codec is created.
	 */
	private URLCodec urlCodec = new URLCodec(STRINGS[0]);

	public FileBrowserGrid(User user, Host host, String password) {
		super(user, host, password);
	}

	/**
	 * device is a spec string parsed by IncrementalDeviceSpec, treeState is an optional delimited
	 * list of paths, and files supplies per-directory check data; IOExceptions are rethrown as
	 * WebException.
	 */
	public Grid buildGrid(Set set, Partition partition, Incremental incremental, String device, int recoveryType, String treeState, CheckedFileList files) throws WebException {
		boolean flag = OptionSet.flag;
		Inode directoryInode = null;
		DirectoryEntries directoryEntries = null;
		Entry entry = null;
		// Only the CP-user listing fills this; for other listings the lookup returns null and the
		// row falls back to the file's own name.
		HashMap<ListFile, String> listFileCPUserName = new HashMap<ListFile, String>();
		// Counts only non-directory entries; the same total is passed to every row.
		int listFileCount = 0;
		int cpUserCount = 0;
		TreeSet<String> div = null;
		int num_divs = 0;
		Grid grid = new Grid();
		IncrementalDeviceSpec deviceSpec = IncrementalDeviceSpec.parse(device);
		try {
			openFileSystem(set, incremental);
			boolean isRoot = false;
			// A null treeState leaves div null and num_divs at 0, which makes rows skip the div
			// lookup.
			if (treeState != null) {
				String[] items = StringUtils.split(treeState, "");
				num_divs = items.length;
				div = new TreeSet<String>();
				for (int i = 0; i < num_divs; i++) {
					div.add(items[i]);
					if (flag) {
						break;
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[19] + device + STRINGS[23] + deviceSpec.getNodeId() + STRINGS[22]);
			}
			// May be null; file rows then skip the per-file check lookup.
			CheckedDirectory checkedDir = files.getDirectory(new Long(deviceSpec.getInodeId()));
			if (log.isDebugEnabled() && checkedDir == null) {
				log.debug(STRINGS[20]);
			}
			List<ListFile> listFiles = new Vector<ListFile>();

			if (user.isCPUser() && deviceSpec.getNodeId() == -1) {
				CPUser cpUser = (CPUser) user;
				CPUserDir dirs[] = cpUser.getUserDirs();
				for (int i = 0; i < dirs.length; i++) {
					// Only user directories stored on this partition's device path are listed.
					if (partition.getDevicePath().equals(dirs[i].getDevice())) {
						InodePointer userPathPointer = fileSystem.getNode(dirs[i].getPathInDevice());
						Inode userPathInode = null;
						Entry userPathEntry = null;
						// A user directory that cannot be read is logged and left out rather than
						// failing the whole listing.
						try {
							userPathInode = fileSystem.toHandle(userPathPointer);
							if (userPathInode != null) {
								userPathEntry = fileSystem.getEntry(userPathInode);
							}
						} catch (FsException fe) {
							log.warn(STRINGS[26] + dirs[i].getName() + STRINGS[14] + userPathPointer.getPath() + STRINGS[24] + fe.getMessage());
							userPathEntry = null;
						}
						if (userPathEntry != null) {
							List<Object> snapList = fileSystem.listPath(dirs[i].getPathInDevice());
							// The last element of the split path is used as the entry's name and
							// must be a String.
							String root = (String) snapList.get(snapList.size() - 1);
							if (!root.equals("") && !root.equals(STRINGS[18])) {
								ListFile file = null;
								fileCreated: {
									// Type 16384 takes the directory branch, which builds a
									// ListDirectory with its child count; other types become plain
									// ListFiles and are counted.
									if (FileModes.getType(userPathInode) == 16384) {
										file = new ListDirectory();
										ListDirectory d = (ListDirectory) file;
										d.copyFromInode(root, userPathInode, userPathPointer, ((DirectoryEntries) userPathEntry).getEntries().size());
										if (!flag) {
											break fileCreated;
										}
									}
									file = new ListFile();
									file.copyFromInode(FileModes.getType(userPathInode), root, userPathInode, userPathPointer);
									listFileCount++;
								}
								file.setFileLocatedAtOffet(0);
								listFiles.add(file);
								listFileCPUserName.put(file, dirs[i].getName());
							}
						}
					}
					if (flag) {
						break;
					}
				}
			} else {
				InodePointer rootPtr;
				// Node id -1 means the filesystem root; unlike per-entry errors, failing to read
				// the root aborts the listing.
				if (deviceSpec.getNodeId() == -1) {
					try {
						rootPtr = fileSystem.getRoot();
						directoryInode = fileSystem.toHandle(rootPtr);
						directoryEntries = (DirectoryEntries) fileSystem.getEntry(directoryInode);
						isRoot = true;
					} catch (FsException e) {
						throw new WebException(STRINGS[27] + incremental.getIncrementalID() + STRINGS[16] + set.getSetID() + STRINGS[25] + partition.getDevicePath() + STRINGS[22], e);
					}
				} else {
					rootPtr = new InodePointer(deviceSpec.getInodeId());
					directoryInode = fileSystem.toHandle(rootPtr);
					directoryEntries = (DirectoryEntries) fileSystem.getEntry(directoryInode);
				}

				Map<String, InodePointer> names = directoryEntries.getEntries();
				if (isRoot) {
					// Root entries are handed to the filesystem only when the root itself is
					// listed.
					fileSystem.setRootEntries(names);
				}
				// An entry whose inode cannot be read, or a directory whose entries cannot be
				// read, is logged and skipped, so the grid may hold fewer rows than names.
				for (String name : names.keySet()) {
					InodePointer nodePtr = names.get(name);
					Inode inode = null;
					entry = null;
					try {
						inode = fileSystem.toHandle(nodePtr);
					} catch (FsException fe) {
						log.warn(STRINGS[15] + name + STRINGS[14] + nodePtr.getPath() + STRINGS[17] + STRINGS[28] + rootPtr.getPath() + STRINGS[24] + fe.getMessage());
						continue;
					}

					if (!name.equals("") && !name.equals(STRINGS[18])) {
						ListFile file = null;
						if (FileModes.getType(inode) == 16384) {
							try {
								if (inode != null) {
									entry = fileSystem.getEntry(inode);
								}
							} catch (FsException fe) {
								log.warn(STRINGS[26] + name + STRINGS[14] + nodePtr.getPath() + STRINGS[24] + fe.getMessage());
								entry = null;
							}
							if (entry == null) {
								continue;
							}
							file = new ListDirectory();
							ListDirectory d = (ListDirectory) file;
							d.copyFromInode(name, inode, nodePtr, ((DirectoryEntries) entry).getEntries().size());
						} else {
							file = new ListFile();
							file.copyFromInode(FileModes.getType(inode), name, inode, nodePtr);
							listFileCount++;
						}
						file.setFileLocatedAtOffet(0);
						listFiles.add(file);
					}
					if (flag) {
						break;
					}
				}
			}
			// Sorting comes before row building, so the last-row marker and the final count land
			// on the last row in sorted order.
			Collections.sort(listFiles, new FileCompare());
			Iterator<ListFile> listFileIter = listFiles.iterator();
			while (listFileIter.hasNext()) {
				ListFile listFile = listFileIter.next();
				// The returned count is fed into the next call, and !hasNext() marks the final
				// row.
				cpUserCount = addFileRowForUser(set, partition, incremental, device, grid, listFileCPUserName.get(listFile), listFile, listFileCount, num_divs, div, checkedDir,
						!listFileIter.hasNext(), cpUserCount, recoveryType);
				if (flag) {
					break;
				}
			}
		} catch (IOException e) {
			throw new WebException(STRINGS[21] + ExceptionMessages.format(e), e);
		} finally {
			closeFileSystem();
		}
		if (ScreenState.mode != 0) {
			OptionSet.flag = !flag;
		}
		return grid;
	}

	protected int addFileRow(Set set, Partition partition, Incremental incremental, String device, Grid grid, ListFile listFile, int fileCount, int num_divs, TreeSet<String> div,
			CheckedDirectory checkedDir, boolean lastRow, int cpUserCount, int recoveryType) {
		// Passes a null name, so the row label falls back to the file's own name.
		return addFileRowForUser(set, partition, incremental, device, grid, null, listFile, fileCount, num_divs, div, checkedDir, lastRow, cpUserCount, recoveryType);
	}

	protected int addFileRowForUser(Set set, Partition partition, Incremental incremental, String device, Grid grid, String name, ListFile listFile, int fileCount, int num_divs, TreeSet<String> div,
			CheckedDirectory checkedDir, boolean lastRow, int cpUserCount, int recoveryType) {
		// A null entry adds no row and returns the count unchanged.
		if (listFile == null) {
			return cpUserCount;
		}

		String path = getPath(listFile, set, partition, incremental);
		String checkboxState = "";
		String additionalCSSClasses = "";
		String filetypeCSSClasses = "";
		if (listFile.isDirectory()) {
			filetypeCSSClasses = STRINGS[6];
			// Only recovery types 1 and 2 set a state; for directories under type 2 with a tree
			// state, whether the row's path is in div picks the state.
			if (recoveryType == 1) {
				checkboxState = "";
			} else if (recoveryType == 2) {
				if (num_divs > 0) {
					if (div.contains(path)) {
						checkboxState = "";
					} else {
						checkboxState = "";
					}
				} else {
					checkboxState = "";
				}
			}
		} else {
			filetypeCSSClasses = STRINGS[4];

			if (recoveryType == 1) {
				checkboxState = "";
				// The count grows for every file under type 1 and for each individually checked
				// file under type 2; directories and files in an all-checked directory are not
				// counted. Example: type 2 with three files of which two pass isFileChecked gives
				// a final count of 2 if it started at 0.
				cpUserCount++;
			} else if (recoveryType == 2) {
				if (checkedDir != null) {
					if (checkedDir.isAllFilesChecked()) {
						checkboxState = "";
					} else {
						try {
							if (checkedDir.isFileChecked(listFile.getName())) {
								checkboxState = "";
								cpUserCount++;
								if (log.isDebugEnabled()) {
									log.debug(STRINGS[3] + (listFile.getInodeNumber()) + STRINGS[2]);
								}
							} else {
								checkboxState = "";
							}
						} catch (Exception e) {
							checkboxState = "";
						}
					}
				} else {
					checkboxState = "";
				}
			}
		}
		// The row is keyed by the entry's full path.
		GridRow gridRow = new GridRow(path);
		gridRow.addUserData(STRINGS[7], additionalCSSClasses);
		gridRow.addUserData(STRINGS[9], device);
		try {
			// The name is Base64-encoded, then URL-encoded so characters such as + / = in the
			// Base64 output are escaped; if the charset is unsupported, a fixed constant is
			// encoded instead.
			String nameEncoded = new String(base64.encode(listFile.getName().getBytes(STRINGS[0])));
			nameEncoded = new String(urlCodec.encode(nameEncoded.getBytes(STRINGS[0])));
			gridRow.addUserData(STRINGS[11], nameEncoded);
		} catch (UnsupportedEncodingException e) {
			gridRow.addUserData(STRINGS[11], new String(base64.encode(STRINGS[13].getBytes())));
		}
		gridRow.addUserData(STRINGS[1], listFile.getSize());
		gridRow.addUserData(STRINGS[8], listFile.getModifiedTime());
		gridRow.addUserData(STRINGS[5], fileCount);
		gridRow.addUserData(STRINGS[12], checkboxState);
		// The running count is written only on the last row, so it carries the total for the whole
		// listing.
		if (lastRow) {
			gridRow.addUserData(STRINGS[10], cpUserCount);
		}
		if (name == null) {
			name = listFile.getName();
		}

		// The name is escaped for HTML and then that result for XML, so "&" becomes "&amp;" and
		// then "&amp;amp;".
		String label = StringEscapeUtils.escapeXml(StringEscapeUtils.escapeHtml(name));

		// Cells are added in a fixed order: checkbox state, type class, label, size, modified
		// time, mode, user id, group id, inode number.
		gridRow.addCell(checkboxState);
		gridRow.addCell(filetypeCSSClasses);
		gridRow.addCell(label);
		gridRow.addCell(Quota.getFriendlyDiskString(listFile.getSize()));
		gridRow.addCell(DateFormats.getDefault().format(listFile.getRealModifiedTime()));
		gridRow.addCell(FileModes.describe((int) listFile.getMode()));
		gridRow.addCell(listFile.getUserID());
		gridRow.addCell(listFile.getGroupID());
		gridRow.addCell(listFile.getInodeNumber());
		grid.addRow(gridRow);
		return cpUserCount;
	}

	/**
	 * Filled once by the static initializer below and read by index throughout the class.
	 */
	private static final String[] STRINGS;
	// Decodes the obfuscated string constants by XOR with a repeating five-value key.
	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 5) {
				case 0:
					key = 95;
					break;
				case 1:
					key = 87;
					break;
				case 2:
					key = 30;
					break;
				case 3:
					key = 66;
					break;
				default:
					key = 5;
					break;
				}
				chars[j] = (char) (chars[j] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		STRINGS = decoded;
	}
}
