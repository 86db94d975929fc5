package com.dalralin.backup.server.web.browser.util;

import java.io.Serializable;
import java.util.List;

/**
 *  The paths of a checked-file selection: the directories checked in full (and their inodes), the
 *  directories checked in part, and the files.
 */
public class CheckedFileListPaths implements Serializable {
	/**
	 * Serializes only if the lists and their elements are serializable.
	 */
	private static final long serialVersionUID = 1L;

	private final List archiveFullDirs;
	private final List archiveSomeDirs;
	private final List archiveFiles;
	private final List fullDirIds;

	/**
	 *  fullDirIds holds the inode of each directory of fullDirs, in the same order.
	 */
	public CheckedFileListPaths(List fullDirs, List someDirs, List files, List fullDirIds) {
		// The lists are kept as given, not copied, so a caller's later changes show here.
		this.archiveFullDirs = fullDirs;
		this.archiveSomeDirs = someDirs;
		this.archiveFiles = files;
		this.fullDirIds = fullDirIds;
	}

	public List getArchiveFullDirs() {
		return archiveFullDirs;
	}

	public List getArchiveSomeDirs() {
		return archiveSomeDirs;
	}

	public List getArchiveFiles() {
		return archiveFiles;
	}

	public List getFullDirIds() {
		return fullDirIds;
	}
}
