/*
 * Removes a disabled user's permissions on a volume, with the database clients replaced through
 * reflection on PeerClientFactory's static field. The fake lookup always returns a permissions
 * object, and each delete is recorded. The test expects a true result and exactly one delete.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.client.PeerClient;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.om.client.PeerClientImpl;
import com.dalralin.backup.server.om.client.UserVolumePermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserVolumePermissionsPeerClientImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UserTest {
	@Test
	public void aDisabledUsersVolumePermissionIsDeleted() throws Exception {
		// disabled, no super user
		final User user = new User("operator", "op@example.com", "secret1", false, false, false, false, false, false);
		final Volume volume = new Volume(null, "volume");
		final List<BaseObject> deleted = new ArrayList<BaseObject>();
		Field instance = PeerClientFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new PeerClientFactory() {
			public UserVolumePermissionsPeerClient getUserVolumePermissionsPeerClient() {
				return new UserVolumePermissionsPeerClientImpl() {
					public UserVolumePermissions doGetByUserVolume(User u, Volume v) {
						return new UserVolumePermissions(u, v);
					}
				};
			}

			public PeerClient getPeerClient() {
				return new PeerClientImpl() {
					// Recording the object and returning 1 reports one deleted row back to the
					// caller.
					public int doDelete(BaseObject object) {
						deleted.add(object);
						return 1;
					}
				};
			}
		});
		try {
			assertTrue(user.removePermissionsOnVolume(volume));
			assertEquals(1, deleted.size());
		} finally {
			// Clears the fake factory so later tests in the same JVM do not use it.
			instance.set(null, null);
		}
	}
}
