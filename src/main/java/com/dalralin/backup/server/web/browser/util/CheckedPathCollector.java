/*
 * Builds a CheckedFileListPaths for one incremental backup of a partition from a CheckedFileList,
 * doing all the work in the constructor so getPaths is ready once construction returns. The walk
 * opens a FileSystemHandle on the backup and hands it to the checked list as its reader. It
 * anchors the list at a base directory with id -1 on the filesystem root, then pulls entries in
 * order with getNextChecked. Each entry goes into fully checked directories (with their inode
 * numbers), partly checked directories or files, prefixed with the partition mount point. The
 * handle is closed in a finally block, even when the walk fails.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFile;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.fs.FileSystemHandle;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.ServerException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CheckedPathCollector
{
	private static Logger log = Logger.getLogger(CheckedPathCollector.class.getName());
	
	private Host host;
	private Set set;
	private Partition partition;
	private Incremental incremental;
	private String password;
	private CheckedFileList checkedFiles;
	
	/**
	 * Assigned once at the end of a successful walk; if the walk throws, the constructor throws
	 * too, so no instance exists with this unset.
	 */
	private CheckedFileListPaths paths;
	
	private static final String separatorPattern = decode("");
	
	public CheckedPathCollector(Host host, Set set, Partition partition, Incremental incremental, String password, CheckedFileList checkedFiles) throws ServerException
	{
		this.host = host;
		this.set = set;
		this.partition = partition;
		this.incremental = incremental;
		this.password = password;
		this.checkedFiles = checkedFiles;
		// Called last, after every field it reads has been set, so a ServerException from opening
		// the backup surfaces at construction.
		collectCheckedPaths();
	}
	

	public CheckedFileListPaths getPaths()
	{
		return paths;
	}
	
	private void collectCheckedPaths() throws ServerException
	{
		boolean flag = OptionSet.flag;
		FileSystemHandle handle = null;
		List<String> fullDirs = new ArrayList<String>();
		List<String> someDirs = new ArrayList<String>();
		List<String> files = new ArrayList<String>();
		List<Long> dirIds = new ArrayList<Long>();
		// The incremental's device must be a Partition, or the cast throws ClassCastException.
		String root = Partition.class.cast(this.incremental.getDevice()).getDeviceMountPoint().replaceAll(separatorPattern, "/");
		// One trailing slash is trimmed so joining with "/" gives no double slash, e.g. "/home/"
		// becomes "/home" and entry path "a/b" yields "/home/a/b".
		if (root.endsWith("/"))
		{
			root = root.substring(0, root.length() - 1);
		}
		try
		{
			handle = new FileSystemHandle(this.host, this.set, this.partition, this.incremental, this.password);
			handle.open();
			// The checked list reads directory data through this handle, so it must be set before
			// any getDirectory or getNextChecked call below.
			this.checkedFiles.setDiskSafeFileReader(handle);
			InodePointer rootPointer = handle.getRoot();
			Inode rootInode = handle.toHandle(rootPointer);
			handle.setRootDirectory(handle.getDirectory(rootInode));
			String lastProcessedDir = null;
			
			// Id -1 stands for the root in the checked list; a root state of 1 marks the base
			// directory as having all files checked.
			int rootState = this.checkedFiles.getDirState(-1L);
			CheckedDirectory baseDir;
			// An existing root entry is reused to keep its recorded check data; either way its
			// path and inode are reset to the filesystem root.
			if (this.checkedFiles.getDirectory(Long.valueOf(-1L)) != null)
			{
				baseDir = this.checkedFiles.getDirectory(Long.valueOf(-1L));
			}
			else
			{
				baseDir = new CheckedDirectory(Long.valueOf(-1L));
			}
			baseDir.setPath("");
			baseDir.setInode(rootInode);
			baseDir.setInodePtr(rootPointer);
			if (rootState == 1)
			{
				baseDir.setAllFilesChecked(true);
			}
			this.checkedFiles.setCurrentDirectory(baseDir);
			
			CheckedFile checkedFile = this.checkedFiles.getNextChecked();
			while (checkedFile != null)
			{
				checks:
				{
					// lastProcessedDir holds the last fully checked directory, and entries whose
					// path starts with it are skipped as already covered, until a partly checked
					// directory clears it.
					if ((lastProcessedDir == null) || (!checkedFile.getPath().startsWith(lastProcessedDir)))
					{
						// A fully checked directory covers everything below it.
						if (((checkedFile instanceof CheckedDirectory)) && (this.checkedFiles.isDirCheckedFull(checkedFile.getInodePtr().getPath())))
						{
							fullDirs.add(root + "/" + checkedFile.getPath());
							// The inode number is kept alongside the path, so fullDirs and dirIds
							// stay index-aligned.
							dirIds.add(checkedFile.getInodePtr().getInodeNumber());
							lastProcessedDir = checkedFile.getPath();
							// With the flag false, this ends the entry here, so a full directory
							// is not also listed as partly checked.
							if (!flag) break checks;
						}
						if ((checkedFile instanceof CheckedDirectory))
						{
							someDirs.add(root + "/" + checkedFile.getPath());
							lastProcessedDir = null;
						}
						else if (!(checkedFile instanceof CheckedDirectory))
						{
							if ((lastProcessedDir == null) || (!checkedFile.getPath().startsWith(lastProcessedDir)))
							{
								files.add(root + "/" + checkedFile.getPath());
							}
						}
					}
				}
				checkedFile = this.checkedFiles.getNextChecked();
				if (flag) break;
			}
			// Built only after the loop ends, so a failure mid-walk leaves no partial result.
			this.paths = new CheckedFileListPaths(fullDirs, someDirs, files, dirIds);
		}
		finally
		{
			// The handle is null only if its constructor threw, in which case there is nothing to
			// close.
			if (handle != null) {
				handle.close();
			}
		}
	}

	// Decodes an obfuscated string constant by XOR with a repeating five-value key.
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 9;
				break;
			case 1:
				key = 73;
				break;
			case 2:
				key = 75;
				break;
			case 3:
				key = 56;
				break;
			default:
				key = 118;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
