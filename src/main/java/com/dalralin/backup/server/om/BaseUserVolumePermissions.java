package com.dalralin.backup.server.om;

/**
 *  Access control entry linking a {@link User} to a {@link Volume}.
 */
public class BaseUserVolumePermissions extends BaseObject {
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
				mask = 110;
				break;
			case 1:
				mask = 14;
				break;
			case 2:
				mask = 57;
				break;
			case 3:
				mask = 16;
				break;
			default:
				mask = 70;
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
	public UserVolumePermissionsPeer peer;

	protected User user;
	protected Volume volume;
	
	//  --------------------
	//  CONSTRUCTORS
	//  --------------------

	/**
	 * Create a new BaseUserVolumePermissions instance.
	 *
	 * @param user an instance of com.dalralin.backup.server.om.User for this object to reference 
	 * @param volume an instance of com.dalralin.backup.server.om.Volume for this object to reference
	 */
	public BaseUserVolumePermissions(User user, Volume volume) {
		this.init();

		this.user = user;
		this.volume = volume;
	}
	
	private void init() {
		this.peer = new UserVolumePermissionsPeer();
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
	    buf.append(this.volume.toString());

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
	 * Obtain the volume related to this object, or null if none is found.
	 *
	 * @return com.dalralin.backup.server.om.Volume
	 */
	public Volume getVolume() {
	    return this.volume;
	}

	/**
	 * Assign the volume related to this object.
	 *
	 * @param volume com.dalralin.backup.server.om.Volume
	 */
	public void setVolume(Volume volume) {
	    this.volume = volume;
	    this.setModified(true);
        return;
	}

}
