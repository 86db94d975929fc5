package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

/**
 * Counts the bytes that a job adds to (or frees from) the disk safe of a set, and charges them to
 * the set's usage. Changes are gathered and charged when the tracker is released, or at once when
 * it was made to commit immediately. When the job has a task signal, the signal is told when the
 * set's quota is exceeded.
 */
public class QuotaTracker {
	private static Logger log = Logger.getLogger(QuotaTracker.class.getName());

	private final TaskSignal signal;
	private final Set set;
	private final boolean immediate;
	private long pending;
	private long reserved;
	private long total;

	public QuotaTracker(TaskSignal signal, Set set) {
		this(signal, set, false);
	}

	public QuotaTracker(TaskSignal signal, Set set, boolean immediate) {
		this.signal = signal;
		this.set = set;
		this.immediate = immediate;
	}

	/** Counts bytes that are about to be written. */
	public synchronized void reserve(long bytes) throws FileLayerException {
		// Counted now. commit later adds the difference: reserve 100, then commit 80, charges 80
		// in all.
		reserved += bytes;
		change(bytes);
	}

	/** Replaces what was reserved by the bytes actually written. */
	public synchronized void commit(long bytes) throws FileLayerException {
		long delta = bytes - reserved;
		// One commit settles every reserve made since the last commit.
		reserved = 0L;
		change(delta);
	}

	public void update(long bytes) throws FileLayerException {
		change(bytes);
	}

	public void updateUsage(long bytes) throws FileLayerException {
		change(bytes);
	}

	public void recordUsage(long bytes) throws FileLayerException {
		change(bytes);
	}

	public void add(long bytes) throws FileLayerException {
		change(bytes);
	}

	public void adjust(long bytes) throws FileLayerException {
		change(bytes);
	}

	/** Counts the bytes of a file that was deleted (consumed) as freed. */
	public void consume(long bytes) throws FileLayerException {
		// A positive count becomes a negative change.
		change(-bytes);
	}

	public void releaseBytes(long bytes) throws FileLayerException {
		change(-bytes);
	}

	public void recordFreed(long bytes) throws FileLayerException {
		change(-bytes);
	}

	private synchronized void change(long bytes) throws FileLayerException {
		pending += bytes;
		// total is never cleared by flush, so it sums every change for finish's log.
		total += bytes;
		if (immediate) {
			flush();
		}
		// Only growth is checked. Uncharged pending bytes count on top of the set's usage.
		if (signal != null && bytes > 0 && !set.getQuota().isUnlimited()
				&& set.getUsage() + pending > set.getQuota().getQuota()) {
			signal.setSigQuotaExceeded(QuotaExceededException.msgFromLimitedResource(set));
		}
	}

	/** Charges the counted bytes to the set. */
	public synchronized void flush() throws FileLayerException {
		if (pending == 0L) {
			return;
		}
		try {
			set.updateUsage(pending);
			// Cleared only after a successful update, so a failed update is retried at the next
			// flush.
			pending = 0L;
		} catch (ServerException e) {
			throw new FileLayerException("Cannot update the disk usage of set " + set.getSetID(), e);
		}
	}

	public void release() throws FileLayerException {
		flush();
	}

	public void close() throws FileLayerException {
		flush();
	}

	public void finish() throws FileLayerException {
		flush();
		if (log.isDebugEnabled()) {
			log.debug(total + " bytes charged to set " + set.getSetID());
		}
	}
}
