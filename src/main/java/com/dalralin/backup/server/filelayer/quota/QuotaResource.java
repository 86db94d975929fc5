package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.util.ServerException;

/** Something whose disk usage is counted against a quota: a set, host, volume or storage disk. */
public interface QuotaResource {
	Object getIdentifier();

	String getType();

	Quota getQuota();

	long getUsage();

	/**
	 * deltaBytes is negative when space is freed.
	 */
	void updateUsage(long deltaBytes) throws ServerException;

	void loadUsageAndQuota() throws ServerException;

	String getFriendlyName();
}
