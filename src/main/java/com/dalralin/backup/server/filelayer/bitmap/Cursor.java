package com.dalralin.backup.server.filelayer.bitmap;

/** A position in a change map, moved block by block; it starts before the first block. */
public class Cursor {
	/**
	 * Starts at -1 so that the first step forward lands on block 0.
	 */
	public int index = -1;

	public Cursor() {
	}
}
