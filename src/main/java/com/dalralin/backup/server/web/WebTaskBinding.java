/*
 * Fills a BackupObjectAccess screen in two passes. The ActionPermissions methods each copy one
 * request parameter (a text name or a numeric id from PageDataParams) into a field of the screen.
 * The ObjectLoader methods each turn one such field into the loaded object through PageDataLoader
 * and the peer clients. Each loader passes load a flag that is true only when its field holds a
 * value (not null, or an id of zero or more) and a lambda that performs the lookup. Several
 * lookups read objects that other loaders set on the screen (host, disk safe, partition, device,
 * disk, MySQL instance), so a loader must run after the loaders it reads from.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.support.PageDataLoader;
import com.dalralin.backup.server.web.support.PageDataParams;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

/**
 *  Binds a task to the page of a screen: the page's data, and the readers and loaders of the
 *  backup objects of a BackupObjectAccess screen.
 */
public interface WebTaskBinding {

	/**
	 *  The page a task utility fills: its values (the request's parameters, which the page's
	 *  Velocity context also reads).
	 */
	interface PageData {
		Parameters getAttributes();
	}

	/**
	 *  Reads the names and ids of the backup objects that a request gives into a screen, one
	 *  method per object in the order of PageDataParams (host, incremental, MySQL incremental,
	 *  MySQL instance, partition, disk, device, storage disk, volume, storage pool, user,
	 *  scheduled task, cluster node, disk safe); remember keeps them in the session.
	 */
	class ActionPermissions {
		/**
		 * Stores the HOST parameter as text in the host address; prepareView later parses it as a
		 * UUID.
		 */
		public static void setAllowEdit(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			s.setHostAddress(PageDataParams.read(ctx, PageDataParams.HOST, remember));
		}

		/**
		 * readId gives the numeric incremental id, which validateInput loads only when it is zero
		 * or more.
		 */
		public static void setAllowDelete(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			s.setIncrementalId(PageDataParams.readId(ctx, PageDataParams.INCREMENTAL, remember));
		}

		/**
		 * Reads the MySQL incremental id, which saveState looks up with the MySQL instance, host
		 * and disk safe.
		 */
		public static void setAllowCreate(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			s.setMysqlIncrementalId(PageDataParams.readId(ctx, PageDataParams.MYSQL_INCREMENTAL, remember));
		}

		/**
		 * Stores the MySQL instance parameter as text; deleteEntry parses it as the instance's
		 * UUID key.
		 */
		public static void setAllowRestore(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			s.setMysqlInstanceName(PageDataParams.read(ctx, PageDataParams.MYSQL_INSTANCE, remember));
		}

		public static void setAllowMount(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			// Stores the partition parameter as the target name, which restoreEntry looks up
			// together with the host.
			s.setTargetName(PageDataParams.read(ctx, PageDataParams.PARTITION, remember));
		}

		public static void setAllowExport(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			// Stores the disk parameter as the file name, which copyEntry looks up together with
			// the host.
			s.setFileName(PageDataParams.read(ctx, PageDataParams.DISK, remember));
		}

		public static void setAllowCopy(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			// Stores the device parameter as the path, which moveEntry looks up together with the
			// host.
			s.setPath(PageDataParams.read(ctx, PageDataParams.BASE_DEVICE, remember));
		}

		public static void setAllowVerify(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			s.setStorageDiskPath(PageDataParams.read(ctx, PageDataParams.STORAGE_DISK, remember));
		}

		public static void setAllowSchedule(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			s.setVolumeName(PageDataParams.read(ctx, PageDataParams.VOLUME, remember));
		}

		public static void setAllowReport(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			// Stores the storage pool parameter, which refreshEntry parses as a UUID key.
			s.setStoragePoolName(PageDataParams.read(ctx, PageDataParams.STORAGE_POOL, remember));
		}

		public static void setAllowCancel(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			s.setUserName(PageDataParams.read(ctx, PageDataParams.USER, remember));
		}

		public static void setAllowRefresh(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			// Stores the scheduled task parameter as the task name, which submitEntry parses as a
			// UUID key.
			s.setTaskName(PageDataParams.read(ctx, PageDataParams.SCHEDULED_TASK, remember));
		}

		public static void setAllowSync(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			s.setClusterNodeName(PageDataParams.read(ctx, PageDataParams.CLUSTER_NODE, remember));
		}

		/**
		 * Reads the SET parameter as a numeric id into the disk id, which ensureAccess uses to
		 * load the disk safe for the host.
		 */
		public static void setAllowPurge(WebRequestContext ctx, BackupObjectAccess s, boolean remember) {
			s.setDiskId(PageDataParams.readId(ctx, PageDataParams.SET, remember));
		}
	}

	/**
	 *  Loads the backup objects named in a screen from the database, one method per object in the
	 *  order of ActionPermissions.
	 */
	class ObjectLoader {
		/**
		 * The factory is fetched again on each lookup; ObjectLoader keeps no reference to it.
		 */
		private static PeerClientFactory peers() {
			return PeerClientFactory.getPeerClientFactory();
		}

		/**
		 * The host is needed by restoreEntry, copyEntry, moveEntry, ensureAccess and saveState,
		 * which pass s.getHost() to their lookups.
		 */
		public static void prepareView(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			s.setHost(PageDataLoader.load(ctx, PageDataParams.HOST, s.getHostAddress() != null,
					() -> peers().getHostPeerClient().doGetByPK(new UUID(s.getHostAddress()))));
		}

		public static void validateInput(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			// The lookup reads the disk safe and the partition, device and disk already on the
			// screen. ensureAccess, restoreEntry, moveEntry and copyEntry therefore come before
			// this.
			s.setIncremental(PageDataLoader.load(ctx, PageDataParams.INCREMENTAL, s.getIncrementalId() >= 0,
					() -> peers().getIncrementalPeerClient().doGetByPK(s.getIncrementalId(), s.getSet(),
							PageDataLoader.deviceOf(s.getPartition(), s.getDevice(), s.getDisk()))));
		}

		public static void saveState(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			// Reads the MySQL instance, host and disk safe from the screen, so deleteEntry,
			// prepareView and ensureAccess come first.
			s.setMysqlIncremental(PageDataLoader.load(ctx, PageDataParams.MYSQL_INCREMENTAL,
					s.getMysqlIncrementalId() >= 0, () -> PageDataLoader.findMysqlIncremental(s.getMysqlInstance(),
							s.getHost(), s.getSet(), s.getMysqlIncrementalId())));
		}

		public static void deleteEntry(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			s.setMysqlInstance(PageDataLoader.load(ctx, PageDataParams.MYSQL_INSTANCE, s.getMysqlInstanceName() != null,
					() -> peers().getMYSQLInstancePeerClient().doGetByPK(new UUID(s.getMysqlInstanceName()))));
		}

		public static void restoreEntry(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			s.setPartition(PageDataLoader.load(ctx, PageDataParams.PARTITION, s.getTargetName() != null,
					() -> peers().getPartitionPeerClient().doGetByPK(s.getTargetName(), s.getHost())));
		}

		public static void copyEntry(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			s.setDisk(PageDataLoader.load(ctx, PageDataParams.DISK, s.getFileName() != null,
					() -> peers().getDiskPeerClient().doGetByPK(s.getFileName(), s.getHost())));
		}

		public static void moveEntry(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			s.setDevice(PageDataLoader.load(ctx, PageDataParams.BASE_DEVICE, s.getPath() != null,
					() -> peers().getBaseDevicePeerClient().doGetBaseDeviceByPK(s.getPath(), s.getHost())));
		}

		public static void exportEntry(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			// The storage disk is found by its path through PageDataLoader and is not tied to the
			// host.
			s.setStorageDisk(PageDataLoader.load(ctx, PageDataParams.STORAGE_DISK, s.getStorageDiskPath() != null,
					() -> PageDataLoader.findStorageDisk(s.getStorageDiskPath())));
		}

		public static void importEntry(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			// The volume is found by its name alone, without the host.
			s.setVolume(PageDataLoader.load(ctx, PageDataParams.VOLUME, s.getVolumeName() != null,
					() -> peers().getVolumePeerClient().doGetByVolumeName(s.getVolumeName())));
		}

		public static void refreshEntry(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			s.setStoragePool(PageDataLoader.load(ctx, PageDataParams.STORAGE_POOL, s.getStoragePoolName() != null,
					() -> peers().getStoragePoolPeerClient().doGetByPK(new UUID(s.getStoragePoolName()))));
		}

		public static void cancelEntry(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			// Uses the same username lookup as the servlet's sign-in.
			s.setUser(PageDataLoader.load(ctx, PageDataParams.USER, s.getUserName() != null,
					() -> peers().getUserPeerClient().doGetByUsername(s.getUserName())));
		}

		public static void submitEntry(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			s.setScheduledTask(PageDataLoader.load(ctx, PageDataParams.SCHEDULED_TASK, s.getTaskName() != null,
					() -> peers().getScheduledTaskPeerClient().doGetByPK(new UUID(s.getTaskName()))));
		}

		public static void reloadClusterNode(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			s.setClusterNode(PageDataLoader.load(ctx, PageDataParams.CLUSTER_NODE, s.getClusterNodeName() != null,
					() -> peers().getClusterNodePeerClient().doGetByPK(new UUID(s.getClusterNodeName()))));
		}

		public static void ensureAccess(WebRequestContext ctx, BackupObjectAccess s)
				throws WebException, WebDisplayErrorException {
			// The disk safe is keyed by its numeric id and the host. A negative id makes the flag
			// false.
			s.setSet(PageDataLoader.load(ctx, PageDataParams.SET, s.getDiskId() >= 0,
					() -> peers().getSetPeerClient().doGetByPK(s.getDiskId(), s.getHost())));
		}
	}
}
