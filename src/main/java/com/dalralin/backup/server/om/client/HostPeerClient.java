/*
 * Declares the host queries and updates served by the control server: lookups by ID, name or
 * description, paged lists, counts per volume, and usage and key updates. The ExcludeHost variants
 * take a host to leave out of the match.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.Date;

/**
 * Queries on the hosts, as run on the control server.
 */
public interface HostPeerClient extends PeerClient {
	Host doGetByPK(UUID hostID) throws OMException, OMNotFoundException;

	/**
	 * This variant also finds hosts marked as deleted.
	 */
	Host doGetByPKIncludeDeleted(UUID hostID) throws OMException, OMNotFoundException;

	Records doGetAllOrderByHostName(int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllByUser(UUID userID, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByVolume(Volume volume, int offset, int limit) throws OMException, OMNotFoundException;

	Host doGetByHostName(String hostName) throws OMException, OMNotFoundException;

	Host doGetByHostNameExcludeHost(String hostName, Host host) throws OMException, OMNotFoundException;

	Host doGetByDescription(String description) throws OMException, OMNotFoundException;

	Host doGetByDescriptionExcludeHost(String description, Host host) throws OMException, OMNotFoundException;

	/**
	 * The counts return int, not Records.
	 */
	int doCountHostsByVolume(Volume volume) throws OMException;

	int doCountHostsByVolumeAndType(Volume volume, int hostType) throws OMException;

	int doCountHostsByVolumeAndFlags(Volume volume, int flags) throws OMException;

	Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException;

	/**
	 * The four update methods return int, but HostPeerClientImpl always returns 0 after each of
	 * them, so the value carries no count.
	 */
	int doChangeUsage(Host host, long change) throws OMException;

	int doSyncDiskUsageWithSets(Host host) throws OMException;

	int doUpdatePublicKey(Host host) throws OMException;

	/**
	 * The host is given by ID rather than by object, together with the finish time, finish state
	 * and task run ID.
	 */
	int doUpdateLastBackupTaskFields(UUID hostID, Date finishTime, int finishState, long taskRunID) throws OMException;
}
