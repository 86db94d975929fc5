package com.dalralin.backup.server.om;

/**
 * The rights of a user on a host.
 */
public class UserHostPermissions extends BaseUserHostPermissions {
	private static final long serialVersionUID = 1L;

	public UserHostPermissions(User user, Host host) {
		super(user, host);
	}

	public UserHostPermissions(User user, Host host, int permissions) {
		super(user, host, permissions);
	}

	/** True when any right is granted. */
	public boolean hasPermissions() {
		// Any value other than NO_PERMISSIONS counts, whatever its bits are.
		return permissions != NO_PERMISSIONS;
	}
}
