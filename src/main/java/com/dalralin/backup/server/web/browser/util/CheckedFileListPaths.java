package com.dalralin.backup.server.web.browser.util;

import java.io.Serializable;
import java.util.List;

/**
 *  The paths of a checked-file selection: the directories checked in full, the directories checked
 *  in part, and the files.
 */
public class CheckedFileListPaths implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List archiveFullDirs;
	private final List archiveSomeDirs;
	private final List archiveFiles;

	public CheckedFileListPaths(List fullDirs, List someDirs, List files) {
		this.archiveFullDirs = fullDirs;
		this.archiveSomeDirs = someDirs;
		this.archiveFiles = files;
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
}
