package com.dalralin.backup.server.filelayer.blockstore;

/** How the blocks of a block store are encrypted, with the number stored for it. */
public enum EncryptionType {
	/**
	 * The number goes into store_info, so existing values must stay unchanged.
	 */
	NONE(0), BLOWFISH(1);

	private final int value;

	EncryptionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
