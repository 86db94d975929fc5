/*
 * Persistent record of one incremental: its set, device, group id, dirty-byte count, state bits
 * and creation time. A new incremental has id -1 and dirtyBytes -1 until they are set, and it
 * records its creation time when built. The scheduled task that took it is stored by id. That task
 * is resolved on first request through the scheduled-task peer client, then cached in a transient
 * field.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.uuid.UUID;

import java.util.Date;

/**
 * One recovery point of a device in a set. Incrementals taken together belong to one group.
 */
public class BaseIncremental extends BaseObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Each state constant is its own bit in flags.
	 */
	public static final int FINISHED = 1;
	public static final int PARTIALLY_DELETED = 2;
	public static final int LOCKED = 4;
	public static final int DELETED = 8;
	public static final int FILE_LIST_CREATED = 16;

	public IncrementalPeer peer;
	protected long incrementalID;
	protected Set set;
	protected BaseDevice device;
	protected long incrementalGroupID;
	protected long incrementalCount;
	protected long dirtyBytes;
	protected int flags;
	protected Date timeIncrementalCreated;
	protected UUID scheduledTaskID;
	/**
	 * Transient, so Java serialization drops it and getScheduledTask rebuilds it from
	 * scheduledTaskID.
	 */
	protected transient ScheduledTask scheduledTask;

	protected BaseIncremental(long incrementalID) {
		this.peer = new IncrementalPeer();
		this.incrementalID = incrementalID;
		this.dirtyBytes = -1L;
	}

	public BaseIncremental(Set set, BaseDevice device, long incrementalGroupID) {
		// The id stays -1 until setIncrementalID replaces it, a change that does not mark the
		// object modified.
		this(-1L);
		this.set = set;
		this.device = device;
		this.incrementalGroupID = incrementalGroupID;
		this.timeIncrementalCreated = new Date();
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	@Override
	public String toString() {
		return incrementalID + " " + device + " " + set;
	}

	public long getIncrementalID() {
		return incrementalID;
	}

	protected void setIncrementalID(long incrementalID) {
		this.incrementalID = incrementalID;
	}

	public Set getSet() {
		return set;
	}

	public BaseDevice getDevice() {
		return device;
	}

	public void setDirtyBytes(long dirtyBytes) {
		this.dirtyBytes = dirtyBytes;
		setModified(true);
	}

	public Date getTimeIncrementalCreated() {
		return timeIncrementalCreated;
	}

	private void setFlag(int mask, boolean on) {
		this.flags = Util.setBits(flags, on, mask);
		setModified(true);
	}

	public boolean isIncrementalFinished() {
		return Util.getBits(flags, FINISHED);
	}

	public void setIncrementalFinished(boolean finished) {
		setFlag(FINISHED, finished);
	}

	public boolean isPartiallyDeleted() {
		return Util.getBits(flags, PARTIALLY_DELETED);
	}

	public void setPartiallyDeleted(boolean partiallyDeleted) {
		setFlag(PARTIALLY_DELETED, partiallyDeleted);
	}

	public boolean isLocked() {
		return Util.getBits(flags, LOCKED);
	}

	public boolean isFileListCreated() {
		return Util.getBits(flags, FILE_LIST_CREATED);
	}

	public void setFileListCreated(boolean created) {
		setFlag(FILE_LIST_CREATED, created);
	}

	/** The scheduled task whose run took this incremental, or null. */
	public ScheduledTask getScheduledTask() throws OMException {
		// Looks up only when nothing is cached and an id is known; with no id the result is null
		// and no query is made.
		if (scheduledTask == null && scheduledTaskID != null) {
			try {
				scheduledTask = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient()
						.doGetByPK(scheduledTaskID);
			} catch (OMNotFoundException e) {
				// A stored id with no matching task is a failure here, not a null result.
				throw new OMException("Scheduled task " + scheduledTaskID + " not found", e);
			}
		}
		return scheduledTask;
	}

	public void setScheduledTask(ScheduledTask scheduledTask) {
		this.scheduledTask = scheduledTask;
		// Keeps the id in step with the object, so the link is saved even though the object field
		// is transient; null clears both.
		this.scheduledTaskID = scheduledTask == null ? null : scheduledTask.getScheduledTaskID();
		setModified(true);
	}
}
