package com.dalralin.backup.server.filelayer;

/** No block is left to read. */
public class BlockNotFoundException extends FileLayerException {
	private static final long serialVersionUID = 1L;

	public BlockNotFoundException() {
		// A fixed message. The exception carries no detail of any block.
		super("No block to read");
	}
}
