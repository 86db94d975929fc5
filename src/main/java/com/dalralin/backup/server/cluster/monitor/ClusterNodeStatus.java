package com.dalralin.backup.server.cluster.monitor;

import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.Date;

/**
 * What the cluster monitor last found out about a cluster node: not checked yet, up, or down (with
 * the reason).
 */
public class ClusterNodeStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UUID serverID;
	private boolean checked;
	private boolean up;
	private long timeChecked;
	private String reason;

	/** The status of a node that has not been checked yet. */
	public ClusterNodeStatus(ClusterNode node) {
		this.serverID = node.getServerID();
	}

	/**
	 * Called only from getCopy, which holds this object's lock, so the copy takes all its fields
	 * from one and the same check.
	 */
	private ClusterNodeStatus(ClusterNodeStatus status) {
		this.serverID = status.serverID;
		this.checked = status.checked;
		this.up = status.up;
		this.timeChecked = status.timeChecked;
		this.reason = status.reason;
	}

	/** A copy that later checks do not change. */
	public synchronized ClusterNodeStatus getCopy() {
		return new ClusterNodeStatus(this);
	}

	public synchronized boolean isUp() {
		return this.up;
	}

	/**
	 * Every check ends here. After the first call the status never reads "not checked yet" again.
	 */
	synchronized void update(boolean up, String reason) {
		this.checked = true;
		this.up = up;
		this.reason = reason;
		this.timeChecked = System.currentTimeMillis();
	}

	public synchronized String getStatusAsString() {
		if (!this.checked) {
			return "not checked yet";
		}
		if (this.up) {
			return "up (checked " + new Date(this.timeChecked) + ")";
		}
		// The reason is left out when the check gave none.
		return "down (checked " + new Date(this.timeChecked) + (this.reason != null ? ": " + this.reason : "") + ")";
	}

	public String toString() {
		return "Cluster node " + this.serverID + " " + getStatusAsString();
	}
}
