/*
 * Exposes volume administration calls (create, delete, rename, limits, quota, storage pool,
 * per-user access) that each return a plain value such as an ID, a count or the setting's previous
 * value. Most calls first check the caller with requireSuperUser or requireCanUseVolume, then load
 * the target into the inherited volume or storagePool field, change it and persist it through
 * storeVolume. Because those fields are reused between steps, a call has to load the volume before
 * any step that reads it. Lookups and writes go through PeerClientFactory peer clients, and their
 * OMException failures are rethrown as ServerException built from the messages table.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Each public method loads what it needs into the inherited user, volume and storagePool fields,
 * so one call's results live in instance state shared with the helper methods below.
 */
public class VolumeApi extends BaseApi {
	private static Logger logger = Logger.getLogger(VolumeApi.class.getName());

	/**
	 * Filled by the static initializer and read only by index, so every messages[n] reference
	 * depends on the order of the encoded array.
	 */
	private static final String[] messages;

	/**
	 * The only negative quota that validateQuota lets through.
	 */
	private static final double MAX_QUOTA = -1;

	/**
	 * Validates the name (with the duplicate check) and the quota before any lookup, so a bad
	 * request fails without touching storage; returns the new volume's ID as a string.
	 */
	public String addVolume(String volumeName, String storagePoolID, int maxLinuxHosts, int maxWindowsHosts, double quota) throws ServerException {
		requireSuperUser();
		validateVolumeName(volumeName, true);
		validateQuota(quota);

		// A null or blank pool ID creates the volume with no storage pool, while any other value
		// must name an existing pool or getStoragePoolByID throws.
		if (storagePoolID == null || storagePoolID.trim().length() == 0) {
			storagePool = null;
		} else {
			loadStoragePool(storagePoolID);
		}

		// The cast drops the fraction, so a quota of 2.9 is stored as 2, and -1 stays -1.
		this.volume = new Volume(storagePool, volumeName, new Quota((long) quota));

		// Negative limits are folded to -1 before they are stored, e.g. -7 becomes -1 while 0
		// stays 0.
		volume.setMaxLinuxTypeHosts(normalizeMaxHosts(maxLinuxHosts));
		volume.setMaxWindowsTypeHosts(normalizeMaxHosts(maxWindowsHosts));

		storeVolume(volume);
		return this.volume.getVolumeID().toString();
	}

	/**
	 * Refuses to delete while any host still counts against the volume, and clears user
	 * permissions before the volume record so none remain pointing at it.
	 */
	public String deleteVolume(String volumeID) throws ServerException {
		requireSuperUser();

		loadVolume(volumeID);

		try {
			int hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolume(volume);
			if (hosts > 0) {
				throw new ServerException(messages[27]);
			}

			removeAllUserVolumePermissions(this.volume);
			PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doDelete(volume);

		} catch (OMException e) {
			// On a not-found result the catch below does nothing, so the method still returns the
			// requested ID as if the delete succeeded.
			throw new ServerException(messages[28] + volume.getVolumeName() + messages[15]);
		} catch (OMNotFoundException ok) {
		}

		return volumeID;
	}

	/**
	 * Always returns 1 once the grant is saved; any failure surfaces as a ServerException instead.
	 */
	public int addUser(String volumeID, String userID) throws ServerException {
		requireSuperUser();
		loadVolume(volumeID);

		User user = getUserByID(userID);
		addUserVolumePermissions(user, this.volume);
		return 1;
	}

	/**
	 * Returns 1 even when the user had no permission record, since removeUserVolumePermissions
	 * ignores a missing one.
	 */
	public int removeUser(String volumeID, String userID) throws ServerException {
		requireSuperUser();
		loadVolume(volumeID);

		User user = getUserByID(userID);
		removeUserVolumePermissions(user, this.volume);
		return 1;
	}

	/**
	 * A super user gets every volume in name order; anyone else gets only the volumes their
	 * permissions list, both fetched with no upper bound.
	 */
	public String[] getVolumeIds() throws ServerException, OMNotFoundException {
		try {
			Records volumes;
			if (this.user.isSuperUser()) {
				// super user gets every volume
				volumes = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetAllOrderByName(0, Integer.MAX_VALUE);
			} else {
				volumes = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetAllByUser(user, 0, Integer.MAX_VALUE);

			}

			// The array is sized from the record count and filled in iteration order, so IDs come
			// back in the order the peer client returned them.
			String[] ids = new String[volumes.size()];
			int i = 0;
			Iterator iterator = volumes.iterator();
			while (iterator.hasNext()) {
				Volume volume = (Volume) iterator.next();
				ids[i++] = volume.getVolumeID().toString();
			}
			return ids;
		} catch (OMException e) {
			throw new ServerException(messages[18] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			// Rethrown with a message of its own so callers can tell "no volumes" apart from a
			// storage error.
			throw new OMNotFoundException(messages[19], e);
		}
	}

	/**
	 * Loads before checking access because requireCanUseVolume reads the volume field that
	 * loadVolume sets.
	 */
	public Object[] getVolume(String volumeIdOrName) throws ServerException {
		loadVolume(volumeIdOrName);
		requireCanUseVolume();
		return this.volume.toArray();
	}

	/**
	 * Looks up by exact name through the peer client and then applies the same access check as
	 * getVolume.
	 */
	public Object[] getVolumeByName(String volumeName) throws ServerException {
		try {
			this.volume = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByVolumeName(volumeName);
		} catch (OMException e) {
			throw new ServerException(messages[17] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(messages[16], e);
		}
		requireCanUseVolume();
		return this.volume.toArray();
	}

	/**
	 * Returns the previous name so the caller can show or undo the change.
	 */
	public String setVolumeName(String volumeID, String volumeName) throws ServerException {
		if (logger.isDebugEnabled()) {
			logger.debug(messages[24] + volumeID + messages[23] + volumeName + messages[22]);
		}

		requireSuperUser();
		loadVolume(volumeID);
		String oldVolumeName = volume.getVolumeName();
		// Skips the duplicate check when the name is unchanged, since renaming "Alpha" to "Alpha"
		// would otherwise find the volume itself and be rejected.
		boolean checkDuplicate = !(oldVolumeName.equals(volumeName));
		validateVolumeName(volumeName, checkDuplicate);
		this.volume.setVolumeName(volumeName);
		storeVolume(volume);
		if (logger.isDebugEnabled()) {
			logger.debug(messages[21] + this.volume.getVolumeName() + messages[22]);
		}
		return oldVolumeName;
	}

	/**
	 * Stores the normalized limit and returns the limit as it was before the change.
	 */
	public int setMaxLinuxHosts(String volumeID, int maxLinuxHosts) throws ServerException {
		requireSuperUser();
		loadVolume(volumeID);
		requireSuperUser();

		int old = volume.getMaxLinuxTypeHosts();
		int maxHosts = normalizeMaxHosts(maxLinuxHosts);
		volume.setMaxLinuxTypeHosts(maxHosts);
		storeVolume(this.volume);
		return old;
	}

	public int setMaxWindowsHosts(String volumeID, int maxWindowsHosts) throws ServerException {
		requireSuperUser();
		loadVolume(volumeID);

		int old = volume.getMaxWindowsTypeHosts();
		int maxHosts = normalizeMaxHosts(maxWindowsHosts);
		volume.setMaxWindowsTypeHosts(maxHosts);
		storeVolume(this.volume);
		return old;
	}

	/**
	 * Uses the same normalization as the host limits, so any negative value is stored as -1.
	 */
	public int setMaxCdpForMySqlAddons(String volumeID, int maxCdpForMySqlAddons) throws ServerException {
		requireSuperUser();
		loadVolume(volumeID);
		requireSuperUser();

		int old = volume.getMaxCdpForMySqlAddons();
		int max = normalizeMaxHosts(maxCdpForMySqlAddons);
		volume.setMaxCdpForMySqlAddons(max);
		storeVolume(this.volume);
		return old;
	}

	/**
	 * Only turning the module on needs the license check; turning it off always goes straight to
	 * the save.
	 */
	public boolean setControlPanelModuleEnabled(String volumeID, boolean enabled) throws ServerException {
		loadVolume(volumeID);
		requireSuperUser();
		if (enabled) {
			try {
				// the control panel module must be licensed before it can be enabled
				boolean isModuleEnabled = KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L);
				if (!isModuleEnabled) {
					throw new ServerException(messages[5]);
				}
			} catch (KeyException e) {
				throw new ServerException(messages[4]);
			}

		}
		// Read after the license check so a refused request leaves the volume unchanged.
		boolean oldValue = volume.isControlPanelModuleEnabled();
		volume.setControlPanelModuleEnabled(enabled);
		storeVolume(this.volume);
		return oldValue;
	}

	/**
	 * This overload changes nothing: it returns the volume's currently allowed schedule
	 * frequencies as an object array.
	 */
	public Object[] setAllowedScheduleFrequencies(String volumeID) throws ServerException {
		loadVolume(volumeID);
		requireSuperUser();
		return TypeUtil.toObjectArray(volume.getAllowedScheduleFrequenciesAsArray());
	}

	/**
	 * Each flag replaces the matching allow setting outright, and the frequencies allowed before
	 * the change are returned.
	 */
	public Object[] setAllowedScheduleFrequencies(String volumeID, boolean minutely, boolean hourly, boolean daily, boolean weekly, boolean monthly) throws ServerException {
		loadVolume(volumeID);
		requireSuperUser();
		// Captured before the setters run so the returned array reflects the old settings.
		int[] allowedSFs = volume.getAllowedScheduleFrequenciesAsArray();

		volume.setAllowMinutelyFrequency(minutely);
		volume.setAllowHourlyFrequency(hourly);
		volume.setAllowDailyFrequency(daily);
		volume.setAllowWeeklyFrequency(weekly);
		volume.setAllowMonthlyFrequency(monthly);

		storeVolume(volume);
		return TypeUtil.toObjectArray(allowedSFs);
	}

	/**
	 * Validates the quota before loading the volume; returns the previous quota as a long.
	 */
	public long setQuota(String volumeID, double quota) throws ServerException {
		requireSuperUser();
		validateQuota(quota);
		loadVolume(volumeID);
		long old = volume.getQuota().getQuota();
		// As in addVolume, the fraction is truncated, e.g. 10.5 becomes 10.
		Quota q = new Quota((long) quota);
		volume.setQuota(q);
		storeVolume(this.volume);
		return old;
	}

	/**
	 * Returns the old pool's ID, or an empty string when the volume had none.
	 */
	public String setStoragePool(String volumeID, String storagePoolID) throws ServerException {
		requireSuperUser();

		loadVolume(volumeID);
		loadStoragePool(storagePoolID);
		StoragePool volumeStoragePool = volume.getStoragePool();

		// The host check runs only when the pool actually changes and the server disallows pool
		// changes; setting the same pool again, or any change while changes are allowed, skips it.
		if ((volumeStoragePool == null || !volumeStoragePool.equals(this.storagePool)) && !BUServer.isStoragePoolChangeAllowed()) {
			// check if there are hosts assigned to the volume
			try {
				int hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolume(volume);
				if (hosts > 0) {
					throw new ServerException(messages[1]);
				}
			} catch (OMException e) {
				throw new ServerException(messages[2], e);
			} catch (OMNotFoundException ok) {
				// no hosts
			}
		}

		// Saved only after the host check passes, so a refused move leaves the stored pool
		// untouched.
		volume.setStoragePool(this.storagePool);
		storeVolume(this.volume);
		if (volumeStoragePool == null) {
			return "";
		}
		return volumeStoragePool.getStoragePoolID().toString();
	}

	/**
	 * Maps every negative limit to -1 and passes zero and positive values through unchanged, e.g.
	 * -3 becomes -1 and 5 stays 5.
	 */
	protected int normalizeMaxHosts(int max) {
		if (max < 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[3]);
			}
			max = -1;
		}
		return max;
	}

	/**
	 * Wraps save failures in a ServerException with the cause attached.
	 */
	protected void storeVolume(final Volume volume) throws ServerException {
		try {
			volume.save();
		} catch (OMException e) {
			throw new ServerException(messages[31] + getMessage(e), e);
		}
	}

	/**
	 * Works as an insert-or-update: an existing permission record is saved again, otherwise a new
	 * one is created and saved.
	 */
	protected void addUserVolumePermissions(User user, Volume volume) throws ServerException {
		// do nothing for super user, they are granted
		// implicitly...
		if (user.isSuperUser()) {
			return;
		}

		UserVolumePermissions perms = null;
		try {
			try {
				perms = PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doGetByPK(user.getUserID(), volume.getVolumeID());
				// we found a record in the database so
				// save it again...
			} catch (OMNotFoundException e) {
				// we didn't find one to update
				// so create it...
				perms = new UserVolumePermissions(user, volume);
			}
			// Runs for both the found and the newly built record; an OMException from either path
			// is reported below.
			perms.save();
		} catch (OMException e) {
			// hide the database exception from the webapp
			throw new ServerException(messages[30] + user.getUsername() + messages[29] + volume.getVolumeName() + messages[12] + getMessage(e), e);
		}
	}

	/**
	 * A missing permission record is treated as already removed rather than as an error.
	 */
	protected void removeUserVolumePermissions(User user, Volume volume) throws ServerException {
		try {
			UserVolumePermissions perms = PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doGetByPK(user.getUserID(), volume.getVolumeID());
			PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doDelete(perms);
		} catch (OMException e) {
			// hide the database exception from the webapp
			throw new ServerException(messages[11] + user.getUsername() + messages[10] + volume.getVolumeName() + messages[12] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			// do nothing as we didn't even find the perms
		}
	}

	/**
	 * Returns the result of the bulk delete by volume ID.
	 */
	protected int removeAllUserVolumePermissions(Volume volume) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doDeleteAllByVolume(volume.getVolumeID());
		} catch (OMException e) {
			throw new ServerException(messages[32] + volume.getVolumeName() + messages[12] + getMessage(e), e);
		}
	}

	/**
	 * Rejects a name that is blank after trimming; the duplicate lookup runs only when
	 * checkDuplicate is true.
	 */
	protected void validateVolumeName(String volumeName, boolean checkDuplicate) throws ServerException {
		// don't allow an empty volume name
		if (volumeName.trim().length() == 0) {
			throw new ServerException(messages[26]);
		}

		if (checkDuplicate && isDuplicateVolumeName(volumeName)) {
			throw new ServerException(messages[25]);
		}
	}

	/**
	 * Accepts zero, any positive value and exactly -1; e.g. -0.5 and -2 are rejected.
	 */
	protected void validateQuota(double quota) throws ServerException {
		if (quota < 0 && quota != MAX_QUOTA) {
			throw new ServerException(messages[13]);
		}
	}

	/**
	 * Any record found under the name counts as a duplicate, whatever its ID.
	 */
	protected boolean isDuplicateVolumeName(String volumeName) throws ServerException {
		try {
			PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByVolumeName(volumeName);
		} catch (OMException e) {
			throw new ServerException(messages[20] + getMessage(e));
		} catch (OMNotFoundException e) {
			// if we didn't find a result then we have
			// a unique volume name...
			return false;
		}
		// Reached only when the lookup returned a volume without throwing not-found.
		return true;
	}

	/**
	 * The message starts with the caller's username so the refusal names who was denied.
	 */
	protected void requireSuperUser() throws ServerException {
		if (!user.isSuperUser()) {
			throw new ServerException(user.getUsername() + messages[0]);
		}
	}

	/**
	 * Relies on the volume field already being loaded; the message names both the user and the
	 * volume.
	 */
	protected void requireCanUseVolume() throws ServerException {
		if (!user.canUseVolume(volume)) {
			throw new ServerException(user.getUsername() + messages[14] + volume.getVolumeName() + messages[15]);
		}
	}

	/**
	 * Stores the looked-up pool in the shared field that addVolume and setStoragePool then read.
	 */
	@Override
	protected void loadStoragePool(String storagePoolId) throws ServerException {
		this.storagePool = getStoragePoolByID(storagePoolId);
	}

	/**
	 * Reports four distinct failures: a malformed ID, a null result, a not-found result and a
	 * storage error.
	 */
	protected StoragePool getStoragePoolByID(String storagePoolId) throws ServerException {
		StoragePool storagePool = null;

		try {
			try {
				UUID id = new UUID(storagePoolId);
				storagePool = PeerClientFactory.getPeerClientFactory().getStoragePoolPeerClient().doGetByPK(id);
			} catch (UUIDFormatException e) {
				throw new ServerException(messages[6]);
			}
			// Guards against a null return from the lookup, which otherwise would be saved as if
			// no pool were given.
			if (storagePool == null) {
				throw new ServerException(messages[7]);
			}
		} catch (OMNotFoundException e) {
			throw new ServerException(messages[8]);
		} catch (OMException e) {
			throw new ServerException(messages[9], e);
		}

		return storagePool;
	}

	static {
		// messages are stored encoded; each char is XORed with a rolling five-value key
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "" };
		// Each message is rebuilt by XORing character j with decodeKey(j), so the key cycles every
		// five characters.
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] ^= decodeKey(j);
			}
			// Interned so equal message strings share one instance.
			messages[i] = new String(chars).intern();
		}
	}

	/**
	 * Selects the key by index modulo 5; e.g. index 7 gives 7 % 5 = 2 and so returns 113.
	 */
	private static int decodeKey(int index) {
		switch (index % 5) {
		case 0:
			return 37;
		case 1:
			return 81;
		case 2:
			return 113;
		case 3:
			return 70;
		default:
			return 100;
		}
	}

}
