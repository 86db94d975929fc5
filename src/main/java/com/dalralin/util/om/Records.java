package com.dalralin.util.om;

import java.util.Vector;

/**
 * One page of objects read from the database, with the number of records that the whole query
 * could return (for paging).
 */
public class Records<T> extends Vector<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * -1 means no total was set; any negative total falls back to size().
	 */
	private int totalRecordsAvailable = -1;

	public Records() {
		super();
	}

	public Records(int initialCapacity) {
		super(initialCapacity);
	}

	/** The total set by the query, or the number of records held when no total was set. */
	public int getTotalRecordsAvailable() {
		// A total of 0 is kept as 0, not replaced by size().
		return totalRecordsAvailable < 0 ? size() : totalRecordsAvailable;
	}

	public void setTotalRecordsAvailable(int total) {
		this.totalRecordsAvailable = total;
	}
}
