/*
 * Each load method passes the id or name held in PageData to load, together with whether it was
 * given and a lambda that does the lookup, then stores the result back in PageData. Several
 * lookups read objects that earlier loads stored: partition, disk, base device and set need the
 * host; the incremental needs the set and a device; the MySQL incremental needs instance, host and
 * set. So callers must load those first. Any failed lookup ends the request either with a display
 * error listing the request's errors or with a WebException.
 */
package com.dalralin.backup.server.web.support;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

import java.util.Iterator;

/**
 *  Loads the backup objects named in a screen's page data (see PageDataParams) from the database.
 *  A missing name or an object not found is an error of the request.
 */
public class PageDataLoader {

	/**
	 *  Looks an object up in the database.
	 */
	public interface Finder<T> {
		/**
		 * Implementations may throw OMNotFoundException or IllegalArgumentException; load reports
		 * those as errors of the request rather than server failures.
		 */
		T find() throws ServerException;
	}

	/**
	 *  Runs the finder for the object that the parameter names; given tells whether the request named one.
	 */
	public static <T> T load(WebRequestContext ctx, String param, boolean given, Finder<T> finder)
			throws WebException, WebDisplayErrorException {
		// OMNotFoundException is caught before ServerException, so a lookup that finds nothing
		// becomes a shown error rather than a WebException.
		try {
			// When nothing was given the finder never runs. This keeps a null or negative id away
			// from the lookups; findStorageDisk, for one, would fail on a null path.
			if (!given) {
				ctx.getErrors().addError(param, "No " + param + " given");
			} else {
				return finder.find();
			}
		} catch (OMNotFoundException e) {
			ctx.getErrors().addError(param, "No such " + param);
		} catch (IllegalArgumentException e) {
			ctx.getErrors().addError(param, "Not a valid " + param);
		} catch (ServerException e) {
			throw new WebException("Could not load " + param + ": " + e.getMessage(), e);
		}
		// Every path that does not return ends here, and the message holds all errors recorded so
		// far, earlier ones included. For example, a null host name adds "No host given" under the
		// host parameter and then throws.
		throw new WebDisplayErrorException(ctx.getErrors().toString());
	}

	/**
	 *  The device whose incrementals are meant: the partition, else the device, else the disk.
	 */
	public static BaseDevice deviceOf(BaseDevice partition, BaseDevice device, BaseDevice disk) {
		// Example: partition null, device set, disk set gives the device; the disk is used only
		// when both others are null.
		return partition != null ? partition : device != null ? device : disk;
	}

	/**
	 *  The storage disk at a path.
	 */
	public static StorageDisk findStorageDisk(String path) throws ServerException {
		// Fetches every storage disk in a single page (offset 0, Integer.MAX_VALUE rows) and scans
		// it. The first exact path match wins, and no match throws OMNotFoundException.
		Records disks = PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient()
				.doGetAllOrderByPath(0, Integer.MAX_VALUE);
		for (Iterator it = disks.iterator(); it.hasNext();) {
			StorageDisk disk = (StorageDisk) it.next();
			if (path.equals(disk.getPath())) {
				return disk;
			}
		}
		throw new OMNotFoundException();
	}

	/**
	 *  The backup of a MySQL instance made with the given recovery point of a host's disk safe.
	 */
	public static MYSQLIncremental findMysqlIncremental(MYSQLInstance instance, Host host, Set set, long incrementalID)
			throws ServerException {
		UUID instanceID = instance.getMysqlInstanceID();
		// The query takes each UUID as its two 64-bit halves. It returns every backup of the
		// instance for that host and set, so the recovery point is matched in the loop below,
		// first match first.
		Records records = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient()
				.doGetAllByInstanceHostSet(instanceID.getMostSignificantBits(), instanceID.getLeastSignificantBits(),
						host.getHostID().getMostSignificantBits(), host.getHostID().getLeastSignificantBits(),
						set.getSetID(), 0, Integer.MAX_VALUE);
		for (Iterator it = records.iterator(); it.hasNext();) {
			MYSQLIncremental mi = (MYSQLIncremental) it.next();
			if (mi.getIncremental().getIncrementalID() == incrementalID) {
				return mi;
			}
		}
		throw new OMNotFoundException();
	}

	private static PeerClientFactory peers() {
		return PeerClientFactory.getPeerClientFactory();
	}

	public static void loadHost(WebRequestContext ctx, PageData d) throws WebException, WebDisplayErrorException {
		// The host name field carries the host's UUID text, parsed here.
		d.setHost(load(ctx, PageDataParams.HOST, d.getHostName() != null,
				() -> peers().getHostPeerClient().doGetByPK(new UUID(d.getHostName()))));
	}

	public static void loadIncremental(WebRequestContext ctx, PageData d) throws WebException, WebDisplayErrorException {
		// A negative request count counts as not given. The device passed is the one deviceOf
		// picks from whatever was loaded before this call.
		d.setIncremental(load(ctx, PageDataParams.INCREMENTAL, d.getRequestCount() >= 0, () -> peers()
				.getIncrementalPeerClient().doGetByPK(d.getRequestCount(), d.getSet(),
						deviceOf(d.getPartition(), d.getBaseDevice(), d.getDisk()))));
	}

	public static void loadMysqlIncremental(WebRequestContext ctx, PageData d)
			throws WebException, WebDisplayErrorException {
		// Needs the MySQL instance, host and set already loaded; the last transaction id is
		// compared with each backup's incremental id.
		d.setMysqlIncremental(load(ctx, PageDataParams.MYSQL_INCREMENTAL, d.getLastTransactionId() >= 0,
				() -> findMysqlIncremental(d.getMysqlInstance(), d.getHost(), d.getSet(), d.getLastTransactionId())));
	}

	public static void loadMysqlInstance(WebRequestContext ctx, PageData d)
			throws WebException, WebDisplayErrorException {
		d.setMysqlInstance(load(ctx, PageDataParams.MYSQL_INSTANCE, d.getInstanceName() != null,
				() -> peers().getMYSQLInstancePeerClient().doGetByPK(new UUID(d.getInstanceName()))));
	}

	public static void loadPartition(WebRequestContext ctx, PageData d) throws WebException, WebDisplayErrorException {
		// Partition, disk and base device are keyed by name together with the host, so loadHost
		// must run first.
		d.setPartition(load(ctx, PageDataParams.PARTITION, d.getServerName() != null,
				() -> peers().getPartitionPeerClient().doGetByPK(d.getServerName(), d.getHost())));
	}

	public static void loadDisk(WebRequestContext ctx, PageData d) throws WebException, WebDisplayErrorException {
		d.setDisk(load(ctx, PageDataParams.DISK, d.getDescription() != null,
				() -> peers().getDiskPeerClient().doGetByPK(d.getDescription(), d.getHost())));
	}

	public static void loadBaseDevice(WebRequestContext ctx, PageData d) throws WebException, WebDisplayErrorException {
		d.setBaseDevice(load(ctx, PageDataParams.BASE_DEVICE, d.getOwnerName() != null,
				() -> peers().getBaseDevicePeerClient().doGetBaseDeviceByPK(d.getOwnerName(), d.getHost())));
	}

	public static void loadStorageDisk(WebRequestContext ctx, PageData d) throws WebException, WebDisplayErrorException {
		d.setStorageDisk(load(ctx, PageDataParams.STORAGE_DISK, d.getStorageName() != null,
				() -> findStorageDisk(d.getStorageName())));
	}

	public static void loadVolume(WebRequestContext ctx, PageData d) throws WebException, WebDisplayErrorException {
		// A volume is found by its name, not by a UUID.
		d.setVolume(load(ctx, PageDataParams.VOLUME, d.getVolumeName() != null,
				() -> peers().getVolumePeerClient().doGetByVolumeName(d.getVolumeName())));
	}

	public static void loadStoragePool(WebRequestContext ctx, PageData d) throws WebException, WebDisplayErrorException {
		d.setStoragePool(load(ctx, PageDataParams.STORAGE_POOL, d.getPoolName() != null,
				() -> peers().getStoragePoolPeerClient().doGetByPK(new UUID(d.getPoolName()))));
	}

	public static void loadUser(WebRequestContext ctx, PageData d) throws WebException, WebDisplayErrorException {
		d.setUser(load(ctx, PageDataParams.USER, d.getUserName() != null,
				() -> peers().getUserPeerClient().doGetByUsername(d.getUserName())));
	}

	public static void loadScheduledTask(WebRequestContext ctx, PageData d)
			throws WebException, WebDisplayErrorException {
		d.setScheduledTask(load(ctx, PageDataParams.SCHEDULED_TASK, d.getTaskName() != null,
				() -> peers().getScheduledTaskPeerClient().doGetByPK(new UUID(d.getTaskName()))));
	}

	public static void loadClusterNode(WebRequestContext ctx, PageData d) throws WebException, WebDisplayErrorException {
		d.setClusterNode(load(ctx, PageDataParams.CLUSTER_NODE, d.getClusterName() != null,
				() -> peers().getClusterNodePeerClient().doGetByPK(new UUID(d.getClusterName()))));
	}

	public static void loadSet(WebRequestContext ctx, PageData d) throws WebException, WebDisplayErrorException {
		// A negative start time counts as not given; the set is keyed by start time together with
		// the host.
		d.setSet(load(ctx, PageDataParams.SET, d.getStartTime() >= 0,
				() -> peers().getSetPeerClient().doGetByPK(d.getStartTime(), d.getHost())));
	}
}
