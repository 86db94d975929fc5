package com.dalralin.backup.server.filelayer.blockstore;

/** How the blocks of a block store handle are compressed, with the number stored for it. */
public enum CompressionType {
	/**
	 * The numbers are stored with each handle, so existing stores need them unchanged.
	 */
	NONE(0), ZLIB(1);

	private final int value;

	CompressionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Maps a stored number back to its type; an unknown number throws.
	 */
	public static CompressionType valueOf(int value) {
		for (CompressionType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown compression type " + value);
	}
}
