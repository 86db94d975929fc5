package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.BackupLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.PageFactory;

/** The page geometry of data chunk files: each page is a free list of blocks of one size class. */
public class DataSizes implements PageFactory {
	/**
	 * Stateless, so one shared instance serves every chunk.
	 */
	private static final DataSizes INSTANCE = new DataSizes();

	private DataSizes() {
	}

	public static DataSizes getInstance() {
		return INSTANCE;
	}

	public AbstractFileLayer newPage(BackupLayer layer) throws FileLayerException {
		// The layer must be a data chunk; any other layer fails the cast.
		PagedFileLayer chunk = (PagedFileLayer) layer;
		FreeListFileLayer page = new FreeListFileLayer();
		// Same geometry that BlockWriter.takePage gives a new page, so cached and new pages agree.
		page.configure(chunk.getPageSize(), chunk.getEntriesPerPage());
		return page;
	}
}
