/*
 * Declares the volume queries a peer client offers: lookups by primary key or by name, paged lists
 * of all volumes or of one user's volumes, loading a volume's usage and quota, changing its usage,
 * and summing disk usage over every volume.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Queries on the volumes, as run on the control server.
 */
public interface VolumePeerClient extends PeerClient {
	Volume doGetByPK(UUID volumeID) throws OMException, OMNotFoundException;

	/**
	 * The offset and limit select a page of the records; callers wanting every row pass 0 and
	 * Integer.MAX_VALUE.
	 */
	Records doGetAllOrderByName(int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllByUser(User user, int offset, int limit) throws OMException, OMNotFoundException;

	Volume doGetByVolumeName(String volumeName) throws OMException, OMNotFoundException;

	Volume doLoadUsageAndQuota(Volume volume) throws OMException, OMNotFoundException;

	/**
	 * Returns an int rather than nothing, so that the call always yields a value.
	 */
	int doChangeUsage(Volume volume, long change) throws OMException;

	long doSumDiskUsageAllVolumes() throws OMException;
}
