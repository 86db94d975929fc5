package com.dalralin.backup.server.om;

/**
 * An administrator's right to manage another user.
 */
public class UserUserPermissions extends BaseUserUserPermissions {
	private static final long serialVersionUID = 1L;

	/**
	 * The managed user comes first and the administrator second.
	 */
	public UserUserPermissions(User user, User admin) {
		super(user, admin);
	}
}
