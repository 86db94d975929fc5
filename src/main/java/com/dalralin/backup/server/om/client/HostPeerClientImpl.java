/*
 * Implements the host operations by calling the same-named static method of HostPeer with the same
 * arguments. Queries return the peer's result as is. The four updates call the peer and then
 * return a constant, so their result only confirms that no exception was thrown. No state is kept
 * between calls.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.Date;

/**
 * The local HostPeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class HostPeerClientImpl extends PeerClientImpl implements HostPeerClient {
	@Override
	public Host doGetByPK(UUID hostID) throws OMException, OMNotFoundException {
		// A missing host surfaces as OMNotFoundException from the peer.
		return HostPeer.doGetByPK(hostID);
	}

	@Override
	public Host doGetByPKIncludeDeleted(UUID hostID) throws OMException, OMNotFoundException {
		return HostPeer.doGetByPKIncludeDeleted(hostID);
	}

	@Override
	public Records doGetAllOrderByHostName(int offset, int limit) throws OMException, OMNotFoundException {
		return HostPeer.doGetAllOrderByHostName(offset, limit);
	}

	@Override
	public Records doGetAllByUser(UUID userID, int offset, int limit) throws OMException, OMNotFoundException {
		// Only the user ID is passed on, not a User object.
		return HostPeer.doGetAllByUser(userID, offset, limit);
	}

	@Override
	public Records doGetByVolume(Volume volume, int offset, int limit) throws OMException, OMNotFoundException {
		return HostPeer.doGetByVolume(volume, offset, limit);
	}

	@Override
	public Host doGetByHostName(String hostName) throws OMException, OMNotFoundException {
		return HostPeer.doGetByHostName(hostName);
	}

	@Override
	public Host doGetByHostNameExcludeHost(String hostName, Host host) throws OMException, OMNotFoundException {
		return HostPeer.doGetByHostNameExcludeHost(hostName, host);
	}

	@Override
	public Host doGetByDescription(String description) throws OMException, OMNotFoundException {
		return HostPeer.doGetByDescription(description);
	}

	@Override
	public Host doGetByDescriptionExcludeHost(String description, Host host) throws OMException, OMNotFoundException {
		return HostPeer.doGetByDescriptionExcludeHost(description, host);
	}

	@Override
	public int doCountHostsByVolume(Volume volume) throws OMException {
		// The count comes straight from the peer, with no caching.
		return HostPeer.doCountHostsByVolume(volume);
	}

	@Override
	public int doCountHostsByVolumeAndType(Volume volume, int hostType) throws OMException {
		return HostPeer.doCountHostsByVolumeAndType(volume, hostType);
	}

	@Override
	public int doCountHostsByVolumeAndFlags(Volume volume, int flags) throws OMException {
		return HostPeer.doCountHostsByVolumeAndFlags(volume, flags);
	}

	@Override
	public Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException {
		// This returns the host that the peer reloads.
		return HostPeer.doLoadUsageAndQuota(host);
	}

	@Override
	public int doChangeUsage(Host host, long change) throws OMException {
		HostPeer.doChangeUsage(host, change);
		// Any OMException from the peer is thrown before this return, so 0 means only that the
		// update ran.
		return 0;
	}

	@Override
	public int doSyncDiskUsageWithSets(Host host) throws OMException {
		HostPeer.doSyncDiskUsageWithSets(host);
		// The peer recomputes the usage; 0 is returned whatever the outcome in the database.
		return 0;
	}

	@Override
	public int doUpdatePublicKey(Host host) throws OMException {
		HostPeer.doUpdatePublicKey(host);
		// 0 is returned after the peer stores the key.
		return 0;
	}

	@Override
	public int doUpdateLastBackupTaskFields(UUID hostID, Date finishTime, int finishState, long taskRunID) throws OMException {
		HostPeer.doUpdateLastBackupTaskFields(hostID, finishTime, finishState, taskRunID);
		// The arguments pass through unchanged, and 0 follows a call that did not throw.
		return 0;
	}
}
