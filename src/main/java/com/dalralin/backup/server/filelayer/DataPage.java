/*
 * Holds the address of one page as an immutable value that can serve as a map key: the store key,
 * page number, page type and chunk file number, which equals, hashCode and toString all use.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.blockstore.BlockStoreKey;
import com.dalralin.backup.server.filelayer.index.RecordPointer;

/** Names one page of a partition store: the store's key, the page number and, for data pages, the chunk file number. */
public class DataPage {
	private final BlockStoreKey store;
	private final long index;
	private final PageType type;
	private final int fileNumber;

	/**
	 * Pages built here get file number -1, which toString reads as having no chunk file.
	 */
	public DataPage(BlockStoreKey store, long index, PageType type) {
		this(store, index, type, -1);
	}

	public DataPage(BlockStoreKey store, long index, PageType type, int fileNumber) {
		this.store = store;
		this.index = index;
		this.type = type;
		this.fileNumber = fileNumber;
	}

	public BlockStoreKey getStore() {
		return store;
	}

	public long getIndex() {
		return index;
	}

	/**
	 * getIndex, getPageIndex, getId, getOffset and toOffset all return the same page number
	 * unchanged.
	 */
	public long getPageIndex() {
		return index;
	}

	public long getId() {
		return index;
	}

	public long getOffset() {
		return index;
	}

	public long toOffset() {
		return index;
	}

	public int getFileNumber() {
		return fileNumber;
	}

	public int getHeaderSize() {
		return type.getHeaderSize();
	}

	/** The number of pages still addressable after this one. */
	public long getCapacity() {
		return RecordPointer.PAGE_LIMIT - index;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DataPage)) {
			return false;
		}
		DataPage other = (DataPage) obj;
		// The store may be null on both sides; hashCode leaves the store out, which still keeps
		// equal pages hashing alike.
		return index == other.index && type == other.type && fileNumber == other.fileNumber
				&& (store == null ? other.store == null : store.equals(other.store));
	}

	@Override
	public int hashCode() {
		// Example: index 5 and file 2 give 5*31 + 2*7 = 169, to which the type's hash is added.
		return (int) (index ^ (index >>> 32)) * 31 + fileNumber * 7 + type.hashCode();
	}

	@Override
	public String toString() {
		return type + " " + index + (fileNumber >= 0 ? " of file " + fileNumber : "") + " of " + store;
	}
}
