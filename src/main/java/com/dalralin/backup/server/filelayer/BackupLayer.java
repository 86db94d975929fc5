package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;

/** A paged file of a partition store, as seen by the free-space list kept beside it. */
public interface BackupLayer {
	/** The partition store the file belongs to. */
	PartitionFileLayer getContext();

	/** The file itself. */
	DataFile getDirectory();

	/** The number of pages in the file. */
	int getBlockCount();
}
