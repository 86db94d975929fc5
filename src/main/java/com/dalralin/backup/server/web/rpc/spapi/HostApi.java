package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.keycheck.client.LicenseFeatureExceededException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteHostTask;
import com.dalralin.backup.server.task.HostLogCleanupTask;
import com.dalralin.backup.server.web.restore.ScheduledTaskFactory;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * The <code>HostApi</code> provides web services to administrators for working
 * with hosts. This includes services for adding, deleting, editing and
 * filtering hosts.
 * 
 */

public class HostApi extends BaseApi {

	// message texts, stored encoded and decoded once when the class is loaded
	private static final String[] messages;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		messages = decoded;
	}

	private static Logger logger = Logger.getLogger(HostApi.class.getName());

	/**
	 * Reverses the character-wise XOR applied to the stored message texts.
	 */
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 23;
					break;
				case 1:
					key = 79;
					break;
				case 2:
					key = 30;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 38;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * <p>Adds a new host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             add, host name is a duplicate, volume name is not valid,
	 *             volume name is not authorized, system does not have enough
	 *             space to add new host, or the license check fails.
	 */
	public String addHostWithDescription(String hostName, String description,
			final int hostType, final String volumeName, boolean enableHost,
			final double quota) throws ServerException {
		requireCanAddHost();
		validateHostName(hostName, true);
		validateHostType(hostType);
		validateDescription(description);
		validateQuota(quota);
		loadVolume(volumeName);
		// check volume permissions
		if (!user.canUseVolume(volume)) {
			throw new ServerException(user.getUsername()
					+ messages[17] + volume.getVolumeName()
					+ messages[7]);
		}
		// create Host
		host = new Host(volume, hostName, hostType, new Quota(
				(long) quota), description);
		host.setEnabled(enableHost);
		storeHost(host, true, true);
		// add login owner user to new host
		addUserHostPermissions(user, host, true, true, true, true, true);
		// add default weekly host log cleanup task if configured
		if (HostLogCleanupTask.getCreateLogCleanupTaskForNewHosts()) {
			ScheduledTask logCleanupTask = new ScheduledTask(
					messages[16],
					host,
					new HostLogCleanupTask(),
					ScheduledTask.createDefaultWeeklyRecurrence(), true);
			logCleanupTask.setCreatedBy(user.getUsername());
			logCleanupTask.setLastEditedBy(user.getUsername());
			try {
				logCleanupTask.save();
			} catch (OMException e) {
				// log, but ignore
				logger.error(messages[15]+ host.getHostName()+messages[7]);
			}
		}
		// return new host id
		return host.getHostID().toString();
	}

	/**
	 * <p>Adds a new host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             add, host name is a duplicate, volume name is not valid,
	 *             volume name is not authorized, system does not have enough
	 *             space to add new host, or the license check fails.
	 */
	public String addHost(final String hostName, final int hostType,
			final String volumeName, boolean enableHost, final double quota)
			throws ServerException {
		return addHostWithDescription(hostName, hostName, hostType, volumeName,
				enableHost, quota);
	}

	/**
	 * <p>Adds a new Linux host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             add, host name is a duplicate, volume name is not valid,
	 *             volume name is not authorized, system does not have enough
	 *             space to add new host, or the license check fails.
	 */
	public String addLinuxHost(final String hostName,
			final String volumeName, boolean enableHost, final double quota)
			throws ServerException {
		return addHost(hostName, Host.LINUX_HOST_TYPE, volumeName, enableHost, quota);
	}

	/**
	 * <p>Adds a new Linux host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             add, host name is a duplicate, volume name is not valid,
	 *             volume name is not authorized, system does not have enough
	 *             space to add new host, or the license check fails.
	 */
	public String addLinuxHostWithDescription(String hostName,
			String description, String volumeName, boolean enableHost,
			double quota) throws ServerException {
		return addHostWithDescription(hostName, description,
				Host.LINUX_HOST_TYPE, volumeName, enableHost, quota);
	}

	/**
	 * <p>Adds a new Windows host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             add, host name is a duplicate, volume name is not valid,
	 *             volume name is not authorized, system does not have enough
	 *             space to add new host, or the license check fails.
	 */
	public String addWindowsHost(final String hostName,
			final String volumeName, boolean enableHost, final double quota)
			throws ServerException {
		return addHost(hostName, Host.WINDOWS_HOST_TYPE, volumeName, enableHost,
				quota);
	}

	/**
	 * <p>Adds a new Windows host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             add, host name is a duplicate, volume name is not valid,
	 *             volume name is not authorized, system does not have enough
	 *             space to add new host, or the license check fails.
	 */
	public String addWindowsHostWithDescription(String hostName,
			String description, String volumeName, boolean enableHost,
			double quota) throws ServerException {
		return addHostWithDescription(hostName, description,
				Host.WINDOWS_HOST_TYPE, volumeName, enableHost, quota);
	}

	/**
	 * <p>Adds a new host of unknown type.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             add, host name is a duplicate, volume name is not valid,
	 *             volume name is not authorized, system does not have enough
	 *             space to add new host, or the license check fails.
	 */
	public String addUnknownHost(final String hostName,
			final String volumeName, boolean enableHost, final double quota)
			throws ServerException {
		return addHost(hostName, Host.UNKNOWN_HOST_TYPE, volumeName, enableHost,
				quota);
	}

	/**
	 * <p>Adds a new host of unknown type.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             add, host name is a duplicate, volume name is not valid,
	 *             volume name is not authorized, system does not have enough
	 *             space to add new host, or the license check fails.
	 */
	public String addUnknownHostWithDescription(String hostName,
			String description, String volumeName, boolean enableHost,
			double quota) throws ServerException {
		return addHostWithDescription(hostName, description,
				Host.UNKNOWN_HOST_TYPE, volumeName, enableHost, quota);
	}

	/**
	 * <p>Deletes a host.</p>
	 * <p>
	 * Marks the host as deleted and queues a task that removes it. Returns the
	 * ID of that task.
	 * </p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user does not have
	 *             administrative permission over host, the host cannot be
	 *             saved, or the delete task cannot be queued.
	 */
	public long deleteHost(final String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		host.setDeleted(true);
		try {
			host.save();
		} catch (OMException e) {
			throw new ServerException(messages[50], e);
		}
		// queue host for removal
		DeleteHostTask task = new DeleteHostTask(host);
		try {
			return CrontabClientFactory.getCrontabClient().newTask(
					null, task, null, user.getUsername(), null);
		} catch (CronException e) {
			throw new ServerException(messages[49],
					e);
		}
	}

	/**
	 * <p>Adds a tagged permission for a user to a host.</p>
	 * <p>
	 * Permissions are a list of boolean values that are tagged to users for
	 * execution of various management tasks. The values of each are as follows:
	 * </p>
	 * <ul>
	 * <li>fullControl - The user has full control permissions over the
	 * host.</li>
	 * <li>admin - The user can perform any routine task on the host. This includes
	 * changing settings.</li>
	 * <li>restore - The user can perform restores on the host.</li>
	 * <li>backup - The user can execute backups on the host.</li>
	 * <li>canChangeQuota - The user can change the host's quota.</li>
	 * </ul>
	 */
	public int addUser(final String hostId, final String userId,
			final boolean fullControl, final boolean admin,
			final boolean restore, final boolean backup,
			final boolean canChangeQuota) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		// granting quota changes (implied by full control) requires that right
		if ((fullControl || canChangeQuota)
				&& !user.canChangeQuotaOnHost(host)) {
			throw new ServerException(user.getUsername()
					+ messages[51] + host.getHostName() + messages[7]);
		}
		User newUser = getUserByID(userId);
		addUserHostPermissions(newUser, host, fullControl, admin, restore,
				backup, canChangeQuota);
		return 1;
	}

	/**
	 * <p>Adds the user to a host with full control permissions.</p>
	 * <p>
	 * Full control gives the user all rights over a host. This includes
	 * administrative tasks, restoring, backing up, and changing quotas.
	 * </p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             administrate the host, user id is not valid, or the
	 *             permissions cannot be saved.
	 */
	public int addFullControlUser(final String hostId, final String userId)
			throws ServerException {
		return addUser(hostId, userId, true, true, true, true, true);
	}

	/**
	 * <p>Adds the user to a host with administrative permissions.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             administrate the host, user id is not valid, or the
	 *             permissions cannot be saved.
	 */
	public int addAdmin(final String hostId, final String userId)
			throws ServerException {
		return addUser(hostId, userId, false, true, true, true, true);
	}

	/**
	 * <p>Adds the user to a host with restore permissions.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             administrate the host, user id is not valid, or the
	 *             permissions cannot be saved.
	 */
	public int addRestoreUser(final String hostId, final String userId)
			throws ServerException {
		return addUser(hostId, userId, false, false, true, false, false);
	}

	/**
	 * <p>Adds the user to a host with backup permissions.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             administrate the host, user id is not valid, or the
	 *             permissions cannot be saved.
	 */
	public int addBackupUser(final String hostId, final String userId)
			throws ServerException {
		return addUser(hostId, userId, false, false, false, true, false);
	}

	/**
	 * <p>Removes a user's permissions on a host.</p>
	 * <p>
	 * Permissions are the grants a user has over a host. Use this method to
	 * prevent a user from accessing a host.
	 * </p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             administrate the host, user id is not valid, or the
	 *             permissions cannot be deleted.
	 */
	public int removeUser(final String hostId, final String userId)
			throws ServerException {
		loadHost(hostId);
		requireAdmin();
		User user = getUserByID(userId);
		removeUserHostPermissions(user, host);
		return 1;
	}

	/**
	 * <p>Gets a list of all host IDs visible to the user.</p>
	 * @throws ServerException
	 *             thrown if an error occurs reading from the database.
	 */
	public String[] getHostIds() throws ServerException, OMNotFoundException {
		try {
			final Records<Host> rows;
			if (user.isSuperUser()) {
				rows = PeerClientFactory.getPeerClientFactory()
						.getHostPeerClient()
						.doGetAllOrderByHostName(0, Integer.MAX_VALUE);
			} else {
				rows = PeerClientFactory.getPeerClientFactory()
						.getHostPeerClient()
						.doGetAllByUser(user.getUserID(), 0, Integer.MAX_VALUE);
			}
			String[] retArray = new String[rows.size()];
			int index = 0;
			for (final Host host : rows) {
				retArray[index++] = host.getHostID().toString();
			}
			return retArray;
		} catch (OMException e) {
			throw new ServerException(messages[5] + getMessage(e),
					e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(messages[4], e);
		}
	}

	/**
	 * <p>Gets a list of host IDs filtered by volume name.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: an error occurs reading
	 *             from the database, or volume name is not valid.
	 */
	public String[] getHostIdsByVolume(String volumeName) throws ServerException, OMNotFoundException {
		List<String> listHostIDs = new ArrayList<String>();
		loadVolume(volumeName);
		try {
			Records<Host> hosts = PeerClientFactory.getPeerClientFactory()
					.getHostPeerClient().doGetByVolume(volume, 0, Integer.MAX_VALUE);
			for(Host host : hosts){
				if (user.hasAnyPermissionsOnHost(host)) {
					listHostIDs.add(host.getHostID().toString());
				}
			}
			String[] retArray = new String[listHostIDs.size()];
			int index = 0;
			for (String host_id : listHostIDs) {
				retArray[index++] = host_id;
			}
			return retArray;
		} catch (OMException e) {
			throw new ServerException(messages[5] + getMessage(e),
					e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(messages[4], e);
		}
	}

	/**
	 * <p>Gets a list of information about a host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             administrate the host, host ID is not valid, or host cannot
	 *             be found.
	 */
	public Object[] getHost(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.toArray();
	}

	/**
	 * <p>Gets a list of information about the host as a map.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             administrate the host, host ID is not valid, or host cannot
	 *             be found.
	 */
	public Hashtable getHostAsMap(final String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		// Get last backup end date
		String endDate = "";
		if (host.getLastBackupTaskFinishTime() != null) {
			endDate = DateFormats.getFormat().format(
					host.getLastBackupTaskFinishTime());
		}
		Hashtable map = new Hashtable();
		map.put(messages[37], host
				.getHostName());
		map.put(messages[36], host
				.getHostID().toString());
		map.put(messages[30], host
				.getHostType());
		map.put(messages[38], host
				.getDescription());
		map.put(messages[39], host.getQuota()
				.getQuota());
		map.put(messages[32], host
				.getRemotePort());
		map.put(messages[34], host
				.getTimeout());
		map.put(messages[31], host
				.getDiskUsage());
		map.put(messages[29], endDate);
		map.put(messages[40],
				host.getLastBackupTaskFinishState());
		map.put(messages[41],
				host.getLastBackupTaskTaskRunID());
		map.put(messages[27], host
				.getVolume().getVolumeID().toString());
		map.put(messages[28], host
				.isControlPanelModuleEnabled());
		map.put(messages[33], host
				.isMySQLBackupModuleEnabled());
		map.put(messages[35], host
				.isEnabled());
		map.put(messages[26], host
				.isHostInitDone());
		return map;
	}

	/**
	 * <p>Gets host information using a host name.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             administrate the host, or host cannot be found.
	 */
	public Object[] getHostByHostname(final String hostname)
			throws ServerException {
		try {
			host = PeerClientFactory.getPeerClientFactory()
					.getHostPeerClient().doGetByHostName(hostname);
		} catch (OMException e) {
			throw new ServerException(messages[1]
					+ getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(messages[0], e);
		}
		requireAdmin();
		return host.toArray();
	}

	/**
	 * <p>Gets host information using a description.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             administrate the host, or host cannot be found.
	 */
	public Object[] getHostByDescription(final String description)
			throws ServerException {
		try {
			host = PeerClientFactory.getPeerClientFactory()
					.getHostPeerClient().doGetByDescription(description);
		} catch (OMException e) {
			throw new ServerException(messages[1]
					+ getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(messages[0], e);
		}
		requireAdmin();
		return host.toArray();
	}

	/**
	 * <p>Gets the hostname of the host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             administrate the host, host ID is not valid, or host cannot
	 *             be found.
	 */
	public String getHostname(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.getHostName();
	}

	/**
	 * <p>Sets the hostname of the host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid, host name is a duplicate,
     *             or host cannot be found.
	 */
	public String setHostname(String hostId, final String hostName)
			throws ServerException {
		loadHost(hostId);
		requireAdmin();
		final String oldHostName = host.getHostName();
		validateHostName(hostName, !oldHostName.equals(hostName));
		host.setHostName(hostName);
		storeHost(host, false, false);
		return oldHostName;
	}

	/**
	 * <p>Gets the description of the host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
	 *             administrate the host, host ID is not valid, or host cannot
	 *             be found.
	 */
	public String getDescription(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.getDescription();
	}

	/**
	 * <p>Sets the description of the host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid, description is a duplicate,
     *             or host cannot be found.
	 */
	public String setDescription(String hostId,
			final String description) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		validateDescription(description);
		final String oldDescription = host.getDescription();
		host.setDescription(description);
		storeHost(host, false, false);
		return oldDescription;
	}

	/**
	 * <p>Determines if the host is enabled.</p>
     * @throws ServerException
     *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             or host cannot be found.
	 */
	public boolean isEnabled(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.isEnabled();
	}

	/**
	 * <p>Enables or disables the host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             or host cannot be found.
	 */
	public boolean setEnabled(String hostId, final boolean enabled)
			throws ServerException {
		loadHost(hostId);
		requireAdmin();
		boolean oldEnabled = host.isEnabled();
		host.setEnabled(enabled);
		storeHost(host, false, false);
		return oldEnabled;
	}

	/**
	 * <p>Determines if the host's control panel module is enabled.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             or host cannot be found.
	 */
	public boolean isControlPanelModuleEnabled(final String hostId)
			throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.isControlPanelModuleEnabled();
	}

	/**
	 * <p>Sets the control panel module of a host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             the host is not a Linux host, the module is not enabled
     *             by the license, or the module is not enabled on the volume.
	 */
	public boolean setControlPanelModuleEnabled(String hostId,
			final boolean enabled) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		if (enabled) {
			try {
				if (!host.isLinuxHost())
					throw new ServerException(messages[46] 
							+Host.hostTypeToString(0)
							+ messages[24]);
				if (!KeyCheckClientFactory
						.getKeyCheckClient()
						.isModuleEnabled(3974883049L)) {
					throw new ServerException(messages[47]);
				}
				if (volume == null || volume.isControlPanelModuleEnabled()) {
					// OK
				} else {
					throw new ServerException(messages[48] + volume.getVolumeName() + "");
				}
			} catch (KeyException e) {
				throw new ServerException(messages[45]);
			}
		} // end checks if enabling
		boolean oldEnabled = host.isControlPanelModuleEnabled();
		host.setControlPanelModuleEnabled(enabled);
		storeHost(host, false, false);
		return oldEnabled;
	}

	
	/**
	 * <p>Determines if the host's CDP for MySQL add-on is enabled.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             or host cannot be found.
	 */
	public boolean isCdpForMySqlAddonEnabled(final String hostId) throws ServerException {
	    loadHost(hostId);
	    requireAdmin();
	    return host.isMySQLBackupModuleEnabled();
	}
	
	
	/**
	 * <p>Sets the CDP for MySQL add-on of a host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             Host is not correct type, License is not correct,
     *             host is not valid for volume
	 */
	public boolean setCdpForMySqlAddonEnabled(String hostId, 
	        final boolean enabled) throws ServerException  {
	    loadHost(hostId);
	    requireAdmin();
	    boolean oldEnabled = host.isMySQLBackupModuleEnabled();
        host.setMySQLBackupModuleEnabled(enabled);
        storeHost(host, false, ! (oldEnabled == enabled) );
        return oldEnabled;
	}

	/**
	 * <p>Gets the host type.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             or host cannot be found.
	 */
	public int getHostType(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.getHostType();
	}

	/**
	 * <p>Sets the host type.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             host type is not valid, volume is full,
     *             or the license check fails.
	 */
	public int setHostType(String hostId, final int hostType)
			throws ServerException {
		loadHost(hostId);
		requireAdmin();
		int oldHostType = host.getHostType();
		validateHostType(hostType);
		host.setHostType(hostType);
		storeHost(host, oldHostType != hostType, false);
		return oldHostType;
	}

	/**
	 * <p>Sets the host type to Linux.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             volume is full, or the license check fails.
	 */
	public int setLinuxHostType(final String hostId)
			throws ServerException {
		return setHostType(hostId, Host.LINUX_HOST_TYPE);
	}

	/**
	 * <p>Sets the host type to Windows.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             volume is full, or the license check fails.
	 */
	public int setWindowsHostType(final String hostId)
			throws ServerException {
		return setHostType(hostId, Host.WINDOWS_HOST_TYPE);
	}

	/**
	 * <p>Gets the quota of a host.</p>
	 * <p>
	 * The quota is the maximum amount of storage the host is allowed to use.
	 * The method will throw an exception if the executing user does not have
	 * permission to modify the quota.
	 * </p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user cannot modify quota,
     *             host cannot be found, or host ID is not valid.
	 */
	public long getQuota(final String hostId) throws ServerException {
		loadHost(hostId);
		if (!user.canChangeQuotaOnHost(host)) {
			throw new ServerException(user.getUsername()
					+ messages[51] + host.getHostName() + messages[7]);
		}
		return host.getQuota().getQuota();
	}

	/**
	 * <p>Sets the quota of the host.</p>
	 * <p>
	 * The quota is the maximum amount of storage the host is allowed to use.
	 * The method will throw an exception if the executing user does not have
	 * permission to modify the quota.
	 * </p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user cannot modify quota,
     *             host cannot be found, host ID is not valid,
     *             or quota is not valid.
	 */
	public long setQuota(final String hostId, final double quota)
			throws ServerException {
		loadHost(hostId);
		if (!user.canChangeQuotaOnHost(host)) {
			throw new ServerException(user.getUsername()
					+ messages[6] + host.getHostName() + messages[7]);
		}
		validateQuota(quota);
		final long oldQuotaValue = host.getQuota().getQuota();
		host.setQuota(new Quota((long) quota));
		storeHost(host, false, false);
		return oldQuotaValue;
	}

	/**
	 * <p>Determines if the host discovery has been run.</p>
     * @throws ServerException
     *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             or host cannot be found.
	 */
	public boolean isHostDiscoveryFinished(final String hostId)
			throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.isHostInitDone();
	}

	/**
	 * <p>Gets the remote port of the host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             or host cannot be found.
	 */
	public int getRemotePort(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.getRemotePort();
	}

	/**
	 * <p>Sets the remote port of the host.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             or host cannot be found.
	 */
	public int setRemotePort(String hostId, final int remotePort)
			throws ServerException {
		loadHost(hostId);
		requireAdmin();
		final int oldPort = host.getRemotePort();
		host.setRemotePort(remotePort);
		storeHost(host, false, false);
		return oldPort;
	}

	/**
	 * <p>Gets the timeout of the host.</p>
	 * <p>
	 * Timeout determines the amount of time before a connection between the
	 * system and the host is considered failed.
	 * </p>
     * @throws ServerException
     *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             or host cannot be found.
	 */
	public int getTimeout(String hostId) throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return host.getTimeout();
	}

	/**
	 * <p>Sets the timeout of the host.</p>
	 * <p>
	 * Timeout determines the amount of time before a connection between the
	 * system and the host is considered failed.
	 * </p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             or host cannot be found.
	 */
	public int setTimeout(String hostId, final int newTimeout)
			throws ServerException {
		loadHost(hostId);
		requireAdmin();
		final int oldTimeout = host.getTimeout();
		host.setTimeout(newTimeout);
		storeHost(host, false, false);
		return oldTimeout;
	}

	/**
	 * <p>Gets info about the last finished backup task.</p>
	 * <p>
	 * Returns the run state, the finish time and the task run ID, or three
	 * empty strings if the host has no finished backup task.
	 * </p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: user lacks permission to
     *             administrate the host, host ID is not valid,
     *             or host cannot be found.
	 */
	public Object[] getLastFinishedBackupTaskInfo(final String hostId)
			throws ServerException {
		loadHost(hostId);
		requireAdmin();
		if (host.hasFinishedBackupTask()) {
			return new String[] {
					TaskRun.runStateToString(host
							.getLastBackupTaskFinishState()),
					DateFormats.getFormat().format(
							host.getLastBackupTaskFinishTime()),
					Long.toString(host.getLastBackupTaskTaskRunID()) };
		}
		return new String[] { "", "", "" };
	}

	/**
	 * <p>Schedules a host discovery task.</p>
	 * <p>
	 * Returns the task ID of the newly scheduled task.
	 * </p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: task cannot be scheduled in
     *             the crontab, user lacks permission to administrate the host,
     *             host ID is not valid, or host cannot be found.
	 */
	public double runHostDiscovery(String hostId)
			throws ServerException {
		loadHost(hostId);
		requireAdmin();
		return scheduleHostDiscovery();
	}

	/**
	 * <p>Schedules a host discovery task.</p>
	 * @throws ServerException
	 *             thrown if the task cannot be saved or scheduled in the
	 *             crontab.
	 */
	protected long scheduleHostDiscovery() throws ServerException {
		ScheduledTask task = ScheduledTaskFactory.createHostDiscoveryTask(host);
		// Save the task in the DB
		try {
			task.save();
		} catch (OMException e) {
			throw new ServerException(messages[2]
					+ getMessage(e), e);
		}
		// Queue discovery task
		return CrontabClientFactory.getCrontabClient().newTask(
				task.getHost(), task.getClonedTask(), task, user.getUsername(), null);
	}

	/**
	 * <p>Optionally checks capacity and the MySQL add-on, then registers the
	 * host with the license check.</p>
	 * @throws ServerException
	 *             thrown if these exceptions occur: there is not enough space
	 *             to create the host, the MySQL add-on is not allowed, or
	 *             the license check fails.
	 */
	protected void storeHost(Host host, boolean checkCapacity,
			boolean checkMySqlAddons) throws ServerException {
		try {
			if (checkCapacity) {
				if (volume.isFull(host.getHostType())) {
					throw new ServerException(messages[23]
							+ volume.getVolumeName()
							+ messages[19]
							+ Host.hostTypeToString(host.getHostType()) + "");
				}
			}
			if (checkMySqlAddons) {
				if (host.isMySQLBackupModuleEnabled()) {
					if (host.getHostType() != 0) {
						throw new ServerException(messages[20]
								+ Host.hostTypeToString(0)
								+ messages[24]);
					}
					if (!volume.isMaxCdpForMySqlAddonsUnlimited()
							&& ((volume.getCdpForMySqlAddonsCount() + 1) > volume
									.getMaxCdpForMySqlAddons())) {
						throw new ServerException(messages[25] 
								+ volume.getVolumeName() + "");
					}
				}
			}
			if (!KeyCheckClientFactory.getKeyCheckClient().addAgent(host,
					checkCapacity, checkMySqlAddons)) {
				throw new ServerException(LicenseChecker
						.hostTypeLabel(host.getHostType()));
			}
		} catch (KeyException e) {
			throw new ServerException(messages[22]
					+ Host.hostTypeToString(host.getHostType()) + messages[8]
					+ getMessage(e), e);
		} catch (OMException e) {
			throw new ServerException(messages[21] + getMessage(e),
					e);
		} catch (LicenseFeatureExceededException e) {
			throw new ServerException(e.getMessage());
		}
	}

	/**
	 * <p>Adds or updates permissions for a user on a host.</p>
	 * <p>
	 * Super users are skipped. Admin is granted when both restore and backup
	 * are set, and full control when admin and quota changes are set.
	 * </p>
	 *
	 * @throws ServerException thrown if the permissions cannot be saved.
	 */
	protected void addUserHostPermissions(User user, Host host,
			boolean fullControl, boolean admin, boolean restore,
			boolean backup, boolean canChangeQuota) throws ServerException {
		if (user.isSuperUser())
			return;
		// fullControl implies all other permissions
		if (fullControl) {
			admin = restore = backup = canChangeQuota = true;
			// if admin, then implies restore and backup
		} else if (admin) {
			restore = backup = true;
		}
		admin = backup & restore;
		fullControl = admin & canChangeQuota;
		// Need to check if the permission already exists in the database or
		// not.
		// If not, create a new one
		UserHostPermissions perm = null;
		try {
			try {
				perm = PeerClientFactory.getPeerClientFactory()
					.getUserHostPermissionsPeerClient()
					.doGetByPK(user.getUserID(), host.getHostID());
			} catch (OMNotFoundException e) {
				perm = new UserHostPermissions(user, host);
			}
			perm.setFullControl(fullControl);
			perm.setAdmin(admin);
			perm.setRestore(restore);
			perm.setBackup(backup);
			perm.setCanChangeQuota(canChangeQuota);
			perm.save();
		} catch (OMException e) {
			throw new ServerException(
					messages[43] + user.getUsername()
							+ messages[44]
							+ host.getHostName() + messages[8]
							+ getMessage(e), e);
		}
	}

	/**
	 * Removes a user's permissions on a host.
	 * @throws ServerException
	 *             thrown if the permissions cannot be deleted.
	 */
	protected void removeUserHostPermissions(User user, Host host)
			throws ServerException {
		// Find the UserHostPermissions for the given Host
		UserHostPermissions perm;
		try {
			perm = PeerClientFactory.getPeerClientFactory()
					.getUserHostPermissionsPeerClient()
					.doGetByPK(user.getUserID(), host.getHostID());

			PeerClientFactory.getPeerClientFactory()
				.getUserHostPermissionsPeerClient().doDelete(perm);
		} catch (OMException e) {
			throw new ServerException(messages[54] + user.getUsername()
					+ messages[53] + host.getHostName() + messages[8] + getMessage(e), e);
		} catch (OMNotFoundException e) {
			// No reason to delete non existent records..
		}
	}

	protected int removeAllUserHostPermissions(Host host)
			throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getUserHostPermissionsPeerClient()
					.doDeleteAllByHost(host.getHostID());
		} catch (OMException e) {
			throw new ServerException(messages[9] + host.getHostName() + messages[8]
					+ getMessage(e), e);
		}
	}

	/**
	 * Checks if host type is valid.
	 *
	 * @throws ServerException
	 *             thrown if the host type is not valid.
	 */
	protected void validateHostType(int hostType) throws ServerException {
		if (!Host.isHostTypeValid(hostType)) {
			throw new ServerException(messages[18]);
		}
	}

	/**
	 * Checks if host name is valid.
	 *
     * @param hostName Name of host to be checked.
     * @param checkIfHostAlreadyExists If true, performs a DB request to check against existing host names.
	 * @throws ServerException
	 *             thrown if the host name is not valid.
	 */
	protected void validateHostName(String hostName, boolean checkIfHostAlreadyExists)
			throws ServerException {
		if (hostName.trim().length() == 0) {
			throw new ServerException(messages[12]);
		}
		if (checkIfHostAlreadyExists) {
			// check for duplicate host name
			if (isDuplicateHostName(hostName)) {
				throw new ServerException(messages[13]);
			}
		}
	}

	/**
	 * <p>
	 * Checks that quota is not negative, except for -1.
	 * </p>
	 * @throws ServerException
	 *             thrown if quota is negative and not -1.
	 */
	protected void validateQuota(double quota) throws ServerException {
		if (quota < 0 && quota != -1) {
			throw new ServerException(messages[14]);
		}
	}

	/**
	 * <p>
	 * Checks whether the name is already used as a host name or description.
	 * </p>
	 * @return true if a host is found.
	 */
	protected boolean isDuplicateHostName(String hostName)
			throws ServerException {
		boolean isDuplicate = false;
		try {
			findHostByHostName(hostName);
			isDuplicate = true;
		} catch (OMException e) {
			throw new ServerException(messages[42]
					+ getMessage(e));
		} catch (OMNotFoundException e) {
			isDuplicate = false;
		}

		if (!isDuplicate) {
			// Check to see if the hostname conflicts with another description
			try {
				findHostByDescription(hostName);
				isDuplicate = true;
			} catch (OMException e) {
				throw new ServerException(messages[42]
						+ getMessage(e));
			} catch (OMNotFoundException e) {
				isDuplicate = false;
			}
		}
		return isDuplicate;
	}

	protected void validateDescription(String hostDescription)
			throws ServerException {
		if (isDuplicateDescription(hostDescription)) {
			throw new ServerException(messages[11]);
		}
	}

	protected boolean isDuplicateDescription(String hostDescription)
			throws ServerException {
		boolean isDuplicate = false;
		try {
			findHostByDescription(hostDescription);
			isDuplicate = true;
		} catch (OMException e) {
			throw new ServerException(messages[52]
					+ getMessage(e));
		} catch (OMNotFoundException e) {
			isDuplicate = false;
		}

		if (!isDuplicate) {
			// Check to see if the description conflicts with another hostname
			try {
				findHostByHostName(hostDescription);
				isDuplicate = true;
			} catch (OMException e) {
				throw new ServerException(messages[52]
						+ getMessage(e));
			} catch (OMNotFoundException e) {
				isDuplicate = false;
			}
		}
		return isDuplicate;
	}

	/**
	 * <p>
	 * Finds a host by description, excluding the current host if one is loaded.
	 * </p>
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	protected Host findHostByDescription(String hostDescription)
			throws OMException, OMNotFoundException {
		if (host != null) {
			return PeerClientFactory
						.getPeerClientFactory()
						.getHostPeerClient()
						.doGetByDescriptionExcludeHost(hostDescription,
								 host);
		}
		return PeerClientFactory.getPeerClientFactory().getHostPeerClient()
				.doGetByDescription(hostDescription);
	}

	/**
	 * <p>
	 * Finds a host by name, excluding the current host if one is loaded.
	 * </p>
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	protected Host findHostByHostName(String hostName) throws OMException,
			OMNotFoundException {
		if (host != null) {
			return PeerClientFactory.getPeerClientFactory().getHostPeerClient()
					.doGetByHostNameExcludeHost(hostName, host);
		}
		return PeerClientFactory.getPeerClientFactory().getHostPeerClient()
				.doGetByHostName(hostName);
	}

	/**
	 * Checks that user has at least administrator permissions for a host.
	 *
	 * @throws ServerException
	 *             thrown if permission is insufficient.
	 */
	protected void requireAdmin() throws ServerException {
		if (!user.canAdminHost(host))
			throw new ServerException(user.getUsername()+messages[10]
					+ host.getHostName() + "");
	}

	/**
	 * Checks if user can add hosts.
	 *
	 * @throws ServerException
	 *             thrown if permission is insufficient.
	 */
	protected void requireCanAddHost() throws ServerException {
		if (!user.getCanAddHost()) {
			throw new ServerException(user.getUsername()
					+ messages[3]);
		}
	}

}
