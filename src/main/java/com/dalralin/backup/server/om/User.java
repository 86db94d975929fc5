package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyManager;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebUser;
import com.dalralin.util.web.util.Option;
import com.dalralin.util.web.util.Parameters;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.log4j.Logger;

/**
 * This class extends Base user and provides additional functionality.
 */

public class User extends BaseUser implements WebUser, Option {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(User.class.getName());

	/** This is the upper limit of the username character length. */
	public static final int USER_NAME_MAX_LENGTH = 50;

	/** This is the lower limit of the username character length. */
	public static final int USER_NAME_MIN_LENGTH = 2;

	/** This is the upper limit of the email address character length. */
	public static final int EMAIL_ADDRESS_MAX_LENGTH = 255;

	/** This is the lower limit of the email address character length. */
	public static final int EMAIL_ADDRESS_MIN_LENGTH = 3;

	/** This is the upper limit of the password character length. */
	public static final int PASSWORD_MAX_LENGTH = 50;

	/** This is the lower limit of the password character length. */
	public static final int PASSWORD_MIN_LENGTH = 6;

	/**
	 * This stores data relevant to pages. It is not persistent.
	 */
	private transient Parameters sessionParams;

	/**
	 * If the user has been authorized with a password.
	 */
	protected boolean authOK;

	/** If user is not valid, then this message will be displayed to the user.. */
	protected transient String invalidUserMessage;

	/** Strings are stored XOR-encoded and decoded once when the class loads. */
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("") };

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 63;
				break;
			case 1:
				key = 47;
				break;
			case 2:
				key = 67;
				break;
			case 3:
				key = 64;
				break;
			default:
				key = 61;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	protected User(UUID userID) {
		super(userID);
		init();
	}

	/**
	 * Create a new user.
	 * 
	 * @param username
	 * @param emailAddress
	 * @param password
	 * @param titleId
	 */
	public User(String username, String emailAddress, String password, int titleId) {
		super(username, emailAddress, password, titleId);
		init();
	}

	/**
	 * Create a new User object
	 * 
	 * @param username
	 * @param emailAddress
	 * @param password
	 * @param enabled
	 * @param canChangePassword
	 * @param mustChangePassword
	 * @param superUser
	 * @param canAddUser
	 * @param canAddHost
	 */
	public User(String username, String emailAddress, String password, boolean enabled, boolean canChangePassword,
			boolean mustChangePassword, boolean superUser, boolean canAddUser, boolean canAddHost) {
		super(username, emailAddress, password, enabled, canChangePassword, mustChangePassword, superUser, canAddUser,
				canAddHost);
		init();
	}

	private void init() {
		authOK = false; // start us out
		sessionParams = new Parameters();
	}

	@Override
	public boolean authorize(String passwordAttempt) throws ServerException {
		if (!isEnabled()) {
			return false;
		}
		byte[] expected = this.password.getBytes(StandardCharsets.UTF_8);
		if (passwordAttempt != null
				&& MessageDigest.isEqual(expected, passwordAttempt.getBytes(StandardCharsets.UTF_8))) {
			authOK = true;
		} else {
			authOK = false;
		}
		return authOK;
	}

	/**
	 * @return true if this user has previously logged in, has been authorized with
	 *         a password and that user is still enabled.
	 */
	@Override
	public boolean isAuthorized() {
		return authOK && isValidUser() && getHasLoggedIn() && !mustSetRequiredProperties() && !mustActivateLicense();
	}

	@Override
	public synchronized Parameters getSessionParams() {
		if (sessionParams == null) {
			sessionParams = new Parameters();
		}
		return sessionParams;
	}

	@Override
	public void setSessionParams(Parameters sessionParams) {
		this.sessionParams = sessionParams;
	}

	/**
	 * A disabled user can never add a host and a super user always can. Otherwise
	 * the user's own setting decides.
	 */
	@Override
	public boolean getCanAddHost() {
		if (!isEnabled()) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		return super.getCanAddHost();
	}

	/**
	 * Overridden method that doesnt allow a disabled user to add users
	 */
	@Override
	public boolean getCanAddUser() {
		if (!isEnabled()) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		return super.getCanAddUser();
	}

	/**
	 * Overridden method that doesnt allow a disabled user to change their password
	 */
	@Override
	public boolean getCanChangePassword() {
		if (!isEnabled()) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		return super.getCanChangePassword();
	}

	/**
	 * Simply add a user volume permissions.
	 * 
	 * @param volume
	 * @return
	 */
	public boolean addPermissionsOnVolume(Volume volume) {
		boolean out = false;
		if (volume != null) {
			if (canUseVolume(volume)) {
				out = true;
			} else {
				UserVolumePermissions volumePermission = new UserVolumePermissions(this, volume);
				try {
					volumePermission.save();
					out = true;
				} catch (OMException e) {
					out = false;
				}
			}
		}
		return out;
	}

	public boolean removePermissionsOnVolume(Volume volume) {
		boolean out = false;
		if (volume != null) {
			if (getPermissionsOnVolume(volume) == null) {
				out = true;
			} else {
				try {
					PeerClientFactory.getPeerClientFactory().getPeerClient()
							.doDelete(new UserVolumePermissions(this, volume));
					out = true;
				} catch (OMException e) {
					if (logger.isDebugEnabled()) {
						logger.debug(STRINGS[1]);
					}
				}
			}
		}
		return out;
	}

	/**
	 * This method will return true when: <br>
	 * 
	 * 1. This user is a super admin. <br>
	 * 2. This user is enabled and there exist a element in
	 * {@link com.dalralin.backup.server.om.UserVolumePermissions} with this user and
	 * volume id.
	 * 
	 * @param volume
	 * @return
	 */
	public boolean canUseVolume(Volume volume) {
		if (!isEnabled()) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		return (getPermissionsOnVolume(volume) == null) ? false : true;
	}

	/**
	 * Returns null when permissions do not exist.
	 * 
	 * @param volume
	 * @return
	 */
	public UserVolumePermissions getPermissionsOnVolume(Volume volume) {
		UserVolumePermissions out = null;
		try {
			out = PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doGetByUserVolume(this,
					volume);
		} catch (OMException e1) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[4]);
			}
		} catch (OMNotFoundException notFoundEx) {
			out = null;
		}
		return out;
	}

	/**
	 * Returns this user's permissions on the given user, or null when none exist
	 * or they could not be loaded.
	 * 
	 * @param user
	 * @return
	 */
	public UserUserPermissions getPermissionsOnUser(User user) {
		return getPermissionsOnUser(user.getUserID());
	}

	/**
	 * Returns this user's permissions on the given user, or null when none exist
	 * or they could not be loaded.
	 * 
	 * @param userid
	 *            user id whom permission will be on.
	 * @return
	 */
	public UserUserPermissions getPermissionsOnUser(UUID userid) {
		UserUserPermissions out = null;
		try {
			out = PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient()
					.doGetByPK(userid, getUserID());
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[6] + out.toString());
			}
		} catch (OMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[7]);
			}
		} catch (OMNotFoundException notFoundEx) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[5]);
			}
			out = null;
		}
		return out;
	}

	/**
	 * This method will return true when: <br>
	 * 
	 * 1. This user is a super admin. <br>
	 * 2. This user has permissions to modify the given targetUser.
	 * 
	 * A user can never administer itself.
	 * 
	 * @param targetUser
	 * @return
	 */
	public boolean canAdminUser(User targetUser) {
		return canAdminUser(targetUser.getUserID());
	}

	public boolean canAdminUser(UUID targetUserID) {
		if (!isEnabled()) {
			return false;
		}
		if (userID.equals(targetUserID)) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[2]);
			}
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[3]);
		}

		UserUserPermissions perms = getPermissionsOnUser(targetUserID);
		if (perms == null) {
			return false;
		} else {
			// A non-super admin may not modify a super user
			if (perms.getUser().isSuperUser() && !perms.getAdmin().isSuperUser()) {
				return false;
			}
			return true;
		}
	}

	/**
	 * @param host
	 * @return The Host Permissions. null if get failed or record not found
	 */
	public UserHostPermissions getPermissionsOnHost(Host host) {
		return getPermissionsOnHost(host.getHostID());
	}

	/**
	 * @param hostID
	 * @return The Host Permissions. null if get failed or record not found
	 */
	public UserHostPermissions getPermissionsOnHost(UUID hostID) {
		UserHostPermissions out = null;
		try {
			out = PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient()
					.doGetByPK(getUserID(), hostID);
		} catch (OMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[4], e);
			}
		} catch (OMNotFoundException nvmFoundEx) {
			// Not found
		}
		return out;
	}

	/**
	 * This method returns whether a user has the specified permission for the
	 * resource.
	 * 
	 * 1. If user is a super user, return true. This is so they can grant themselves
	 * any permissions. 2. If permissionID is 0, return true. So pages with no
	 * permission requirements can be viewed by everyone 3. If no permissions have
	 * been granted for this user to this host, return fale 4. If user has that
	 * particular permission on this host return true.
	 * 
	 * @param host
	 * @param permissionID
	 * 
	 * @return
	 */
	public boolean hasPermissionsOnHost(Host host, int permissionID) {
		return hasPermissionsOnHost(host.getHostID(), permissionID);
	}

	/**
	 * This method returns whether a user has the specified permission for the
	 * resource.
	 * 
	 * 1. If user is a super user, return true. This is so they can grant themselves
	 * any permissions. 2. If permissionID is 0, return true. So pages with no
	 * permission requirements can be viewed by everyone 3. If no permissions have
	 * been granted for this user to this host, return fale 4. If user has that
	 * particular permission on this host return true.
	 * 
	 * @param hostID
	 * @param permissionID
	 * 
	 * @return
	 */
	public boolean hasPermissionsOnHost(UUID hostID, int permissionID) {
		if (permissionID == 0) {
			return true;
		}
		if (isSuperUser()) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[8]);
			}
			return true;
		}
		UserHostPermissions perms = getPermissionsOnHost(hostID);
		if (perms == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[12]);
			}
			return false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[13] + Integer.toBinaryString(perms.getPermissions()) + STRINGS[11]
					+ Integer.toBinaryString(permissionID) + STRINGS[10]);
		}
		return Util.getBits(perms.getPermissions(), permissionID);
	}

	/**
	 * This method returns whether a user has any of the specified permissions for
	 * the resource.
	 * 
	 * 1. If user is a super admin then by default they always have all permissions.
	 * 2: If permission array is null, then by default they have permission. 3. If
	 * user has any of the permissions in the array we will return true.
	 * 
	 * @param host
	 * @param permissionIDs
	 * 
	 * @return
	 */
	public boolean hasAnyOfThesePermissionsOnHost(Host host, int[] permissionIDs) {
		return hasAnyOfThesePermissionsOnHost(host.getHostID(), permissionIDs);
	}

	/**
	 * This method returns whether a user has any of the specified permissions for
	 * the resource.
	 * 
	 * 1. If user is a super admin then by default they always have all permissions.
	 * 2: If permission array is null, then by default they have permission. 3. If
	 * user has any of the permissions in the array we will return true.
	 * 
	 * @param hostID
	 * @param permissionIDs
	 * 
	 * @return
	 */
	public boolean hasAnyOfThesePermissionsOnHost(UUID hostID, int[] permissionIDs) {
		if (permissionIDs == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[9]);
			}
			return true;
		}
		if (isSuperUser()) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[8]);
			}
			return true;
		}
		for (int i = 0; i < permissionIDs.length; i++) {
			if (this.hasPermissionsOnHost(hostID, permissionIDs[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method returns whether a user has any permissions at all for the
	 * resource.
	 * 
	 * 1. If the user is disabled, return false. 2. If the user is a super user,
	 * then return true. 3: Otherwise grab the users's permissions for the host. -
	 * If it is null, return false - Otherwise return the value from the permission
	 * table.
	 * 
	 * @param host
	 * 
	 * @return
	 */
	public boolean hasAnyPermissionsOnHost(Host host) {
		return hasAnyPermissionsOnHost(host.getHostID());
	}

	/**
	 * This method returns whether a user has any permissions at all for the
	 * resource.
	 * 
	 * 1. If the user is disabled, return false. 2. If the user is a super user,
	 * then return true. 3: Otherwise grab the users's permissions for the host. -
	 * If it is null, return false - Otherwise return the value from the permission
	 * table.
	 * 
	 * @param hostID
	 * 
	 * @return
	 */
	public boolean hasAnyPermissionsOnHost(UUID hostID) {
		if (!isEnabled()) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		boolean hasAnyPermissions = true;
		UserHostPermissions perms = getPermissionsOnHost(hostID);
		try {
			hasAnyPermissions = perms.hasPermissions();
		} catch (NullPointerException e) {
			// If there are not permissions, then the object is still null...
			hasAnyPermissions = false;
		}
		return hasAnyPermissions;
	}

	/**
	 * @param host
	 * @return
	 */
	public boolean canBrowseHost(Host host) {
		return canBrowseHost(host.getHostID());
	}

	/**
	 * 
	 * @param hostID
	 */
	public boolean canBrowseHost(UUID hostID) {
		if (!isEnabled()) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		boolean canBrowseHost = true;
		UserHostPermissions perms = getPermissionsOnHost(hostID);
		try {
			canBrowseHost = perms != null;
		} catch (NullPointerException e) {
			canBrowseHost = false;
		}
		return canBrowseHost;

	}

	/**
	 * This method checks to see if the user has the admin permission, or both the
	 * restore and backup permissions, for the given host.
	 * 
	 * @param host
	 * @return
	 */
	public boolean canAdminHost(Host host) {
		return canAdminHost(host.getHostID());
	}

	/**
	 * This method checks to see if the user has the admin permission, or both the
	 * restore and backup permissions, for the given host.
	 * 
	 * @param hostid
	 * @return
	 */
	public boolean canAdminHost(UUID hostid) {
		if (!isEnabled()) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		boolean canAdminHost = true;
		UserHostPermissions perms = getPermissionsOnHost(hostid);
		try {
			canAdminHost = perms.getAdmin() || perms.getRestore() && perms.getBackup();
		} catch (NullPointerException e) {
			canAdminHost = false;
		}
		return canAdminHost;
	}

	public boolean canRestoreHost(Host host) {
		return canRestoreHost(host.getHostID());
	}

	/**
	 * This method checks to see if the user has the restore or admin permission
	 * for the given host.
	 * 
	 * @param hostid
	 * @return
	 */
	public boolean canRestoreHost(UUID hostid) {
		if (!isEnabled()) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		boolean canRestoreHost = true;
		UserHostPermissions perms = getPermissionsOnHost(hostid);
		try {
			canRestoreHost = perms.getRestore() || perms.getAdmin();
		} catch (NullPointerException e) {
			canRestoreHost = false;
		}
		return canRestoreHost;
	}

	public boolean canRestoreHostFiles(Host host) {
		return canRestoreHostFiles(host.getHostID());
	}

	/**
	 * This method checks to see if the user has the restore permissions for the
	 * given host.
	 * 
	 * @param hostid
	 * @return
	 */
	public boolean canRestoreHostFiles(UUID hostid) {
		return canRestoreHost(hostid);
	}

	public boolean canBackupHost(Host host) {
		return canBackupHost(host.getHostID());
	}

	/**
	 * This method checks to see if the user has the backup or admin permission for
	 * the given host.
	 * 
	 * @param hostid
	 * @return
	 */
	public boolean canBackupHost(UUID hostid) {
		if (!isEnabled()) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		boolean canBackupHost = true;
		UserHostPermissions perms = getPermissionsOnHost(hostid);
		try {
			canBackupHost = perms.getBackup() || perms.getAdmin();
		} catch (NullPointerException e) {
			canBackupHost = false;
		}
		return canBackupHost;
	}

	/**
	 * This method checks to see if the user has the can change quota on the given
	 * host. <br />
	 * Users are automatically granted this permission if they have full control on
	 * the host.
	 * 
	 * @param host
	 * @return
	 */
	public boolean canChangeQuotaOnHost(Host host) {
		return canChangeQuotaOnHost(host.getHostID());
	}

	public boolean canChangeQuotaOnHost(UUID hostid) {
		if (!isEnabled()) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		boolean canChangeQuotaOnHost = true;
		UserHostPermissions perms = getPermissionsOnHost(hostid);
		try {
			canChangeQuotaOnHost = perms.getCanChangeQuota() || perms.getFullControl();
		} catch (NullPointerException e) {
			canChangeQuotaOnHost = false;
		}
		return canChangeQuotaOnHost;
	}

	/**
	 * This methods takes the user id to define the uniqueness. Overriden in order
	 * to define uniqueness.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean out = false;
		if (obj == null) {
			out = false;
		} else if (!(obj instanceof User)) {
			out = false;
		} else {
			User user = (User) obj;
			if (getUserID() == null) {
				if (user.getUserID() == null) {
					out = true;
				} else {
					out = false;
				}
			} else if (getUserID().equals(user.getUserID())) {
				out = true;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[14] + obj + STRINGS[11] + this + STRINGS[10] + out);
		}
		return out;
	}

	@Override
	public int hashCode() {
		return (userID == null) ? 0 : userID.hashCode();
	}

	@Override
	public String getValue() {
		return userID.toString();
	}

	@Override
	public String getLabel() {
		return username;
	}

	public boolean isCPUser() {
		return false;
	}

	public boolean isValidUser() {
		boolean out = true;
		invalidUserMessage = null;
		if (!isEnabled()) {
			invalidUserMessage = STRINGS[0];
			out = false;
		}
		return out;
	}

	public String getInvalidUserMessage() {
		return invalidUserMessage;
	}

	public boolean mustSetRequiredProperties() {
		if (!isSuperUser()) {
			return false;
		}
		try {
			return ControlServerClientFactory.getControlServerClient().requiredPropertiesMustBeSet();
		} catch (ServerException e) {
			return true;
		}
	}

	public boolean mustActivateLicense() {
		if (!isSuperUser()) {
			return false;
		}
		return KeyManager.getInstance().isActivated() ? false : true;
	}

	/**
	 * @return the authOK
	 */
	public boolean isAuthOK() {
		return authOK;
	}

	/**
	 * @param authOK
	 *            the authOK to set
	 */
	public void setAuthOK(boolean authOK) {
		this.authOK = authOK;
	}

	/**
	 * Updates task-history-refresh-enabled field for this user.
	 */
	public void updateTaskHistoryRefreshEnabledField(boolean value) throws OMException {
		try {
			PeerClientFactory.getPeerClientFactory().getUserPeerClient().doSetUserFlags(getUserID(), TASK_HISTORY_REFRESH_ENABLED, value);
		} catch (OMNotFoundException e) {
			throw new OMException(STRINGS[15]);
		}
		this.setTaskHistoryRefreshEnabled(value);
	}

	public Object[] toArray() {
		Object[] out = new Object[9];
		out[0] = getUserID().toString();
		out[1] = getUsername();
		out[2] = (getEmailAddress() != null) ? getEmailAddress() : "";
		out[3] = new Boolean(isEnabled());
		out[4] = new Boolean(isSuperUser());
		out[5] = new Boolean(getCanChangePassword());
		out[6] = new Boolean(getMustChangePassword());
		out[7] = new Boolean(getCanAddUser());
		out[8] = new Boolean(getCanAddHost());
		return out;
	}

	@Override
	public boolean isValid() {
		return isValidUser();
	}

	@Override
	public String getInvalidMessage() {
		return getInvalidUserMessage();
	}
}
