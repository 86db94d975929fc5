package com.dalralin.backup.server.om;

/**
 *  UserHostPermissions defines which {@link Host} a given {@link User} has
 *     permissions on: restore, admin, backup and changing the quota.
 */
public class BaseUserHostPermissions extends BaseObject {
	private static final long serialVersionUID = 1L;
	

	public static final int NO_PERMISSIONS = 0x0;
	public static final int RESTORE = 0x2;
	public static final int ADMIN = 0x4;
	public static final int BACKUP = 0x8;
	public static final int CAN_CHANGE_QUOTA = 0x10;

	// string table, decoded once at class load
	private static final String[] STRINGS = new String[2];

	static {
		STRINGS[0] = decode("");
		STRINGS[1] = decode("");
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 68;
				break;
			case 1:
				mask = 95;
				break;
			case 2:
				mask = 40;
				break;
			case 3:
				mask = 2;
				break;
			default:
				mask = 46;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}
	
	// peer instance
	public UserHostPermissionsPeer peer;
	
	protected User user;
	protected Host host;

	protected int permissions;


	/**
	 * Create a new BaseUserHostPermissions instance.
	 *
	 * @param user an instance of com.dalralin.backup.server.om.User for this object to reference
	 * @param host an instance of com.dalralin.backup.server.om.Host for this object to reference
	 */
	public BaseUserHostPermissions(User user, Host host) {
		this.init();
		
		this.user = user;
		this.host = host;
		this.permissions = NO_PERMISSIONS;
		
		this.setAdmin(true);
	}

	/**
	 * Create a new BaseUserHostPermissions instance.
	 *
	 * @param user an instance of com.dalralin.backup.server.om.User for this object to reference
	 * @param host an instance of com.dalralin.backup.server.om.Host for this object to reference
	 * @param permissions an int of the permissions value for this object
	 */
	public BaseUserHostPermissions(User user, Host host, int permissions) {
		this(user, host);
		this.permissions = permissions;
	}
	
	private void init() {
		this.peer = new UserHostPermissionsPeer();
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}
	
	@Override
	public String toString() {
	    StringBuffer buf = new StringBuffer(STRINGS[1]);
	    buf.append(this.user.toString());
	    buf.append("");

	    buf.append("");
	    buf.append(STRINGS[0]);
	    buf.append(this.host.toString());
	    buf.append("");

	    buf.append("");
	    buf.append("");
	    buf.append(Integer.toBinaryString(this.permissions));
	    buf.append("");

	    return buf.toString();
	}



	/**
	 * Obtain the User related to this object, or null if none is found.
	 *
	 * @return com.dalralin.backup.server.om.User
	 */
	public User getUser() {
	    return this.user;
	}

	/**
	 * Assign the user related to this object.
	 *
	 * @param user com.dalralin.backup.server.om.User
	 */
	public void setUser(User user) {
	    this.user = user;
	    this.setModified(true);

        return;
	}



	/**
	 * Obtain the host related to this object, or null if none is found.
	 *
	 * @return com.dalralin.backup.server.om.Host
	 */
	public Host getHost() {
	    return this.host;
	}

	/**
	 * Assign the host related to this object.
	 *
	 * @param host com.dalralin.backup.server.om.Host
	 */
	public void setHost(Host host) {
	    this.host = host;
	    this.setModified(true);

        return;
	}


	public int getPermissions() {
		return this.permissions;
	}

	public void setPermissions(int permissions) {
		this.permissions = permissions;
		this.setModified(true);

		return;
	}
	
	public boolean getFullControl() {
		return this.getAdmin() && this.getRestore() && this.getBackup() && this.getCanChangeQuota();
	}

	public boolean getRestore() {
		return Util.getBits(this.permissions, RESTORE);
	}

	public boolean getAdmin() {
		return Util.getBits(this.permissions, ADMIN);
	}

	public boolean getBackup() {
		return Util.getBits(this.permissions, BACKUP);
	}

	public boolean getCanChangeQuota() {
		return Util.getBits(this.permissions, CAN_CHANGE_QUOTA);
	}
	
	public void setFullControl(boolean full) {
		this.setAdmin(full);
		this.setRestore(full);
		this.setBackup(full);
		this.setCanChangeQuota(full);
		this.setModified(true);
	}

	public void setRestore(boolean restore) {
		this.permissions = Util.setBits(this.permissions,restore,RESTORE);
		this.setModified(true);
	}

	public void setAdmin(boolean admin) {
		this.permissions = Util.setBits(this.permissions,admin,ADMIN);
		this.setModified(true);
	}

	public void setBackup(boolean backup) {
		this.permissions = Util.setBits(this.permissions,backup,BACKUP);
		this.setModified(true);
	}

	public void setCanChangeQuota(boolean canChangeQuota) {
		this.permissions = Util.setBits(this.permissions, canChangeQuota,CAN_CHANGE_QUOTA);
		this.setModified(true);
	}

}
