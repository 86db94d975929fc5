package com.dalralin.backup.server.filelayer;

/** The kinds of page of a partition store, with the size of their page header. */
public enum PageType {
	/** A page of block records in the index file. */
	IDX_PAGE_TYPE(16),
	/** A free-list page of a data chunk file. */
	DATA_PAGE_TYPE(22);

	/**
	 * Header bytes per page: 16 for index pages, 22 for data free-list pages.
	 */
	private final int headerSize;

	PageType(int headerSize) {
		this.headerSize = headerSize;
	}

	public int getHeaderSize() {
		return headerSize;
	}
}
