package com.dalralin.backup.server.om;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The incrementals of one set that a backup takes together; the group id is unique within the set.
 */
public class IncrementalGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long incrementalGroupID;
	private final List<Incremental> incrementals = new ArrayList<Incremental>();

	/**
	 * The id is fixed; incrementals are added afterwards.
	 */
	public IncrementalGroup(long incrementalGroupID) {
		this.incrementalGroupID = incrementalGroupID;
	}

	public long getIncrementalGroupID() {
		return incrementalGroupID;
	}

	public void addIncremental(Incremental incremental) {
		incrementals.add(incremental);
	}

	/**
	 * The incrementals made in this group, in the order they were made.
	 */
	public List<Incremental> getIncrementals() {
		// The list itself, not a copy; changes to it change the group.
		return incrementals;
	}
}
