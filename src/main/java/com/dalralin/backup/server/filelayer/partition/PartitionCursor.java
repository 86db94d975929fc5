package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.freelist.PagedFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.InvalidArgumentException;

import java.util.List;

/** The data chunk files of an open partition store, in file-number order, and the appending of a new one. */
public class PartitionCursor {
	private final PartitionFileLayer layer;

	public PartitionCursor(PartitionFileLayer layer) {
		this.layer = layer;
	}

	public int getChunkCount() {
		List chunks = layer.getChunks();
		// A missing chunk list counts as no chunks, so getChunk fails with FileLayerException.
		return chunks == null ? 0 : chunks.size();
	}

	public PagedFileLayer getChunk(int fileNumber) throws FileLayerException {
		if (fileNumber < 0 || fileNumber >= getChunkCount()) {
			throw new FileLayerException("The partition store " + layer.getIdentity() + " has no data file " + fileNumber);
		}
		return (PagedFileLayer) layer.getChunks().get(fileNumber);
	}

	/** The chunk that new data goes to. */
	public PagedFileLayer getLastChunk() throws FileLayerException {
		// With no chunks this asks for -1 and throws.
		return getChunk(getChunkCount() - 1);
	}

	/** Saves the free lists and headers of the open data files. */
	public void saveChunks() throws FileLayerException {
		for (int i = 0; i < getChunkCount(); i++) {
			PagedFileLayer chunk = getChunk(i);
			// Closed chunks are skipped.
			if (chunk.isOpen()) {
				chunk.save();
			}
		}
	}

	/** Appends a data file with the first file's geometry. */
	public PagedFileLayer appendChunk(QuotaTracker quota) throws FileLayerException {
		try {
			// Needs at least one chunk: the new file copies file 0's slot count.
			return layer.appendBlock(getChunk(0).getSlotCount(), false, quota);
		} catch (InvalidArgumentException e) {
			throw new FileLayerException(e.getMessage(), e);
		}
	}
}
