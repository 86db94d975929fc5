/*
 * Keeps a user's name, e-mail address, password and eight one-bit rights and states in a single
 * int, and hands database work to a UserPeer that every constructor creates through the protected
 * one. Each rights setter goes through setFlag, which changes one bit with Util.setBits and then
 * calls setModified(true), and each getter tests one bit with Util.getBits. New users get a
 * freshly generated UUID, while the protected constructor takes an existing one.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

/**
 * A user of the web interface and APIs: name, e-mail address, password and rights, the rights kept
 * as bits of one flags field.
 */
public class BaseUser extends BaseObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant is a distinct power of two, so each right owns its own bit of flags and
	 * several can be combined with OR.
	 */
	public static final int ENABLED = 1;
	public static final int SUPER_USER = 2;
	public static final int CAN_CHANGE_PASSWORD = 4;
	public static final int MUST_CHANGE_PASSWORD = 8;
	public static final int CAN_ADD_USER = 16;
	public static final int CAN_ADD_HOST = 32;
	public static final int HAS_LOGGED_IN = 64;
	public static final int TASK_HISTORY_REFRESH_ENABLED = 128;

	public UserPeer peer;
	protected UUID userID;
	protected String username;
	protected String emailAddress;
	protected String password;
	protected int flags;

	/**
	 * Sets only the peer and the id. Name, address and password stay null and flags stays 0 until
	 * they are filled in.
	 */
	protected BaseUser(UUID userID) {
		this.peer = new UserPeer();
		this.userID = userID;
	}

	public BaseUser(String username, String emailAddress, String password, int flags) {
		// Every public construction draws a new id from UUIDGenerator.
		this(new UUIDGenerator().generate());
		this.username = username;
		this.emailAddress = emailAddress;
		this.password = password;
		this.flags = flags;
	}

	public BaseUser(String username, String emailAddress, String password, boolean enabled,
			boolean canChangePassword, boolean mustChangePassword, boolean superUser, boolean canAddUser,
			boolean canAddHost) {
		// Starts from flags 0 and lets the six setters below add their bits one at a time.
		// HAS_LOGGED_IN and TASK_HISTORY_REFRESH_ENABLED stay clear, because no argument reaches
		// them.
		this(username, emailAddress, password, 0);
		setEnabled(enabled);
		setCanChangePassword(canChangePassword);
		setMustChangePassword(mustChangePassword);
		setIsSuperUser(superUser);
		setCanAddUser(canAddUser);
		setCanAddHost(canAddHost);
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	@Override
	public String toString() {
		// A user built by the protected constructor and not yet filled in prints as "null ("
		// followed by the id.
		return username + " (" + userID + ")";
	}

	/**
	 * All flag setters share this, so each bit change also marks the object modified.
	 */
	private void setFlag(int mask, boolean on) {
		this.flags = Util.setBits(flags, on, mask);
		setModified(true);
	}

	public UUID getUserID() {
		return userID;
	}

	/**
	 * Unlike the other setters, this one does not call setModified.
	 */
	protected void setUserID(UUID userID) {
		this.userID = userID;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		setModified(true);
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
		setModified(true);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
		setModified(true);
	}

	public boolean isEnabled() {
		return Util.getBits(flags, ENABLED);
	}

	public void setEnabled(boolean enabled) {
		setFlag(ENABLED, enabled);
	}

	public boolean isSuperUser() {
		return Util.getBits(flags, SUPER_USER);
	}

	public void setIsSuperUser(boolean superUser) {
		setFlag(SUPER_USER, superUser);
	}

	public boolean getCanChangePassword() {
		return Util.getBits(flags, CAN_CHANGE_PASSWORD);
	}

	public void setCanChangePassword(boolean can) {
		setFlag(CAN_CHANGE_PASSWORD, can);
	}

	public boolean getMustChangePassword() {
		return Util.getBits(flags, MUST_CHANGE_PASSWORD);
	}

	public void setMustChangePassword(boolean must) {
		setFlag(MUST_CHANGE_PASSWORD, must);
	}

	public boolean getCanAddUser() {
		return Util.getBits(flags, CAN_ADD_USER);
	}

	public void setCanAddUser(boolean can) {
		setFlag(CAN_ADD_USER, can);
	}

	public boolean getCanAddHost() {
		return Util.getBits(flags, CAN_ADD_HOST);
	}

	public void setCanAddHost(boolean can) {
		setFlag(CAN_ADD_HOST, can);
	}

	/**
	 * This class has no setter for this bit. Within this class it is set only through the flags
	 * passed to the four-argument constructor.
	 */
	public boolean getHasLoggedIn() {
		return Util.getBits(flags, HAS_LOGGED_IN);
	}

	public boolean getTaskHistoryRefreshEnabled() {
		return Util.getBits(flags, TASK_HISTORY_REFRESH_ENABLED);
	}

	public void setTaskHistoryRefreshEnabled(boolean enabled) {
		setFlag(TASK_HISTORY_REFRESH_ENABLED, enabled);
	}
}
