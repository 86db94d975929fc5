package com.dalralin.backup.server.filelayer.quota;

/** Told when a tracked resource goes over its quota, or when its tracker fails. */
public interface QuotaTrackerListener {
	/**
	 * Each call carries only a message text.
	 */
	void quotaExceeded(String message);

	void trackerError(String message);
}
