package com.dalralin.backup.server.om;

/**
 *  Handles the ACL permissions for which {@link User} has control over another
 *  {@link User}.
 */
public class BaseUserUserPermissions extends BaseObject {
	private static final long serialVersionUID = 1L;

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
				mask = 35;
				break;
			case 1:
				mask = 110;
				break;
			case 2:
				mask = 93;
				break;
			case 3:
				mask = 84;
				break;
			default:
				mask = 64;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}

	//  --------------------
	//  INSTANCE VARIABLES
	//  --------------------
	
	// peer instance
	public UserUserPermissionsPeer peer;

	protected User user;
	protected User admin;
	
	//  --------------------
	//  CONSTRUCTORS
	//  --------------------

	
	/**
	 * Create a new BaseUserUserPermissions instance.
	 *
	 * @param user an instance of com.dalralin.backup.server.om.User for this object to reference
	 * @param admin an instance of com.dalralin.backup.server.om.User for this object to reference
	 */
	public BaseUserUserPermissions(User user, User admin) {
		this.init();
		this.user = user;
		this.admin = admin;
	}

	private void init() {
		this.peer = new UserUserPermissionsPeer();
	}
	
	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	@Override
	public String toString() {
	    StringBuffer buf = new StringBuffer(STRINGS[0]);
	    buf.append(this.user.toString());

	    buf.append("");
	    buf.append("");
	    buf.append(STRINGS[1]);
	    buf.append(this.admin.toString());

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
	 * Obtain the admin related to this object, or null if none is found.
	 *
	 * @return com.dalralin.backup.server.om.User
	 */
	public User getAdmin() {
	    return this.admin;
	}

	/**
	 * Assign the admin related to this object.
	 *
	 * @param admin com.dalralin.backup.server.om.User
	 */
	public void setAdmin(User admin) {
	    this.admin = admin;

	    this.setModified(true);

        return;
	}

}
