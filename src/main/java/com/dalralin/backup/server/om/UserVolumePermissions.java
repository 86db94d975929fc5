package com.dalralin.backup.server.om;

/**
 * A user's right to use a volume.
 */
public class UserVolumePermissions extends BaseUserVolumePermissions {
	private static final long serialVersionUID = 1L;

	/**
	 * The user comes first and the volume second.
	 */
	public UserVolumePermissions(User user, Volume volume) {
		super(user, volume);
	}
}
