package com.dalralin.backup.server.filelayer.cache;

import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.BackupLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;

/** Makes the page objects that a block cache opens on a paged file. */
public interface PageFactory {
	/**
	 * Returns a page not yet opened; BlockCache opens it on the layer's createPage.
	 */
	AbstractFileLayer newPage(BackupLayer layer) throws FileLayerException;
}
