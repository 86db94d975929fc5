package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.blockstore.BlockStoreKey;
import com.dalralin.util.ServerException;

/**
 * A file of a disk safe was not closed cleanly (its dirty flag is set). Carries the key of the
 * disk safe, when known, so that a repair can be scheduled for it.
 */
public class DirtyException extends ServerException {
	private static final long serialVersionUID = 1L;

	private final BlockStoreKey diskSafeID;

	public DirtyException(String message) {
		// The cast selects this constructor; with a bare null, the call would be ambiguous with
		// the DataPage one.
		this(message, (BlockStoreKey) null);
	}

	public DirtyException(String message, BlockStoreKey diskSafeID) {
		super(message);
		this.diskSafeID = diskSafeID;
	}

	public DirtyException(String message, DataPage page) {
		// A null page gives a null key, so getDiskSafeID can return null.
		this(message, page != null ? page.getStore() : null);
	}

	public BlockStoreKey getDiskSafeID() {
		return diskSafeID;
	}
}
