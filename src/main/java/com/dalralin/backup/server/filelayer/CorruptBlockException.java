package com.dalralin.backup.server.filelayer;

/** A block record whose state fails its consistency checks. */
public class CorruptBlockException extends FileLayerException {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept at 1, as the class adds no serialized fields to its parent.
	 */
	public CorruptBlockException(String message) {
		super(message);
	}
}
