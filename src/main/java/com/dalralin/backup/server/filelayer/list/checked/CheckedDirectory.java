package com.dalralin.backup.server.filelayer.list.checked;

import java.util.ArrayList;
import java.util.List;

/** A directory in a checked-file list: the inode of its parent, and whether all its files, or which of them, are chosen. */
public class CheckedDirectory extends CheckedFile {
	private static final long serialVersionUID = 1L;

	private final Long parentInode;
	private boolean allFilesChecked;
	private final List checkedFileNames = new ArrayList();

	public CheckedDirectory(long parentInode) {
		// No path and no inode. A directory here is known by its parent inode.
		super("", null, null);
		this.parentInode = Long.valueOf(parentInode);
	}

	public Long getParentInode() {
		return parentInode;
	}

	public boolean isAllFilesChecked() {
		return allFilesChecked;
	}

	public void setAllFilesChecked(boolean allFilesChecked) {
		this.allFilesChecked = allFilesChecked;
	}

	public List getCheckedFileNames() {
		// The internal list itself: names added to it are used by isFileChecked.
		return checkedFileNames;
	}

	public boolean isFileChecked(String name) {
		// allFilesChecked overrides the list. Names are compared with equals, so case matters.
		return allFilesChecked || checkedFileNames.contains(name);
	}
}
