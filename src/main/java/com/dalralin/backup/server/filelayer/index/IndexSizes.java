package com.dalralin.backup.server.filelayer.index;

import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.BackupLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.PageFactory;

/** The page geometry of index files: each page is a block file of one record per block of the page. */
public class IndexSizes implements PageFactory {
	/**
	 * Stateless, so one shared instance serves every index file.
	 */
	private static final IndexSizes INSTANCE = new IndexSizes();

	private IndexSizes() {
	}

	public static IndexSizes getInstance() {
		return INSTANCE;
	}

	public AbstractFileLayer newPage(BackupLayer layer) throws FileLayerException {
		BlockFile page = new BlockFile();
		// The layer must be an IndexFile; the count matches the one BlockReader.allocate gives new
		// pages.
		page.setBlockCount(((IndexFile) layer).getPageSize());
		return page;
	}
}
