/*
 * Implements every VolumePeerClient query by passing its arguments unchanged to the static
 * VolumePeer method of the same name and returning that method's result. The class keeps no state
 * of its own, so each call is independent, and OMException or OMNotFoundException thrown by
 * VolumePeer reaches the caller unwrapped.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.VolumePeer;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The local VolumePeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class VolumePeerClientImpl extends PeerClientImpl implements VolumePeerClient {
	@Override
	public Volume doGetByPK(UUID volumeID) throws OMException, OMNotFoundException {
		// The volume is looked up by its UUID; no caching happens here, so each call queries
		// VolumePeer again.
		return VolumePeer.doGetByPK(volumeID);
	}

	@Override
	public Records doGetAllOrderByName(int offset, int limit) throws OMException, OMNotFoundException {
		return VolumePeer.doGetAllOrderByName(offset, limit);
	}

	@Override
	public Records doGetAllByUser(User user, int offset, int limit) throws OMException, OMNotFoundException {
		return VolumePeer.doGetAllByUser(user, offset, limit);
	}

	@Override
	public Volume doGetByVolumeName(String volumeName) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByVolumeName(volumeName);
	}

	@Override
	public Volume doLoadUsageAndQuota(Volume volume) throws OMException, OMNotFoundException {
		// The volume passed in goes to VolumePeer, and whatever volume VolumePeer returns is
		// handed back to the caller.
		return VolumePeer.doLoadUsageAndQuota(volume);
	}

	@Override
	public int doChangeUsage(Volume volume, long change) throws OMException {
		// Called only for its effect; a failure surfaces as the OMException it throws, never
		// through the return value.
		VolumePeer.doChangeUsage(volume, change);
		// The constant 0 is returned whatever the change was, so callers must not read a result
		// from it.
		return 0;
	}

	@Override
	public long doSumDiskUsageAllVolumes() throws OMException {
		return VolumePeer.doSumDiskUsageAllVolumes();
	}
}
