/*
 * Returns the data slots of purged blocks to their pages. update finds the chunk file and page
 * that a record pointer names, frees the slot at the page's own block size, and updates the
 * chunk's cursor for that page. Pages come from the store's shared data cache and are released
 * afterwards. close saves the chunks once the updates are done.
 */
package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.index.RecordPointer;
import com.dalralin.backup.server.filelayer.partition.PartitionCursor;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.util.InvalidArgumentException;

import org.apache.log4j.Logger;

/** Gives the data slots of purged blocks back to the free lists of a partition store. */
public class FreeListUpdater {
	private static Logger log = Logger.getLogger(FreeListUpdater.class.getName());

	private final PartitionCursor chunks;
	private final BlockCache cache;
	private long freed;

	public FreeListUpdater(PartitionFileLayer layer) {
		this.chunks = layer.newCursor();
		this.cache = layer.getDataCache();
	}

	/** Frees the slot that pointer names, which held block blockId. */
	public void update(RecordPointer pointer, long blockId) throws FileLayerException {
		// fileNumber selects the chunk file and offset selects the page within it; the offset is
		// narrowed to int for the cache.
		PagedFileLayer chunk = chunks.getChunk(pointer.fileNumber);
		FreeListFileLayer page = (FreeListFileLayer) cache.acquire(chunk, (int) pointer.offset);
		try {
			page.freeBlock(pointer, null, page.getBlockSize());
			chunk.loadCursor();
			chunk.getCursor().removeEntry(page);
		} catch (DirtyException e) {
			throw new FileLayerException(e.getMessage(), e);
		} catch (InvalidArgumentException e) {
			throw new FileLayerException(e.getMessage(), e);
		} finally {
			// Runs even when freeing fails, so the page is not left acquired in the cache.
			cache.release(page);
		}
		// Counted only after a successful free, since any exception leaves the method first; close
		// logs the total.
		freed++;
		if (log.isDebugEnabled()) {
			log.debug("Freed block " + blockId + " at " + pointer);
		}
	}

	/** Saves the data files' free lists and headers. */
	public void close() throws FileLayerException {
		chunks.saveChunks();
		if (log.isDebugEnabled()) {
			log.debug(freed + " blocks freed");
		}
	}
}
