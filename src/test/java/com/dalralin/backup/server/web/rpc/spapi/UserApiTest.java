/*
 * Checks that a user without the change-password right is refused when setting a password and
 * keeps the old one, and that once the right is granted the change succeeds and returns an empty
 * string. The peer client factory is replaced through reflection by one that returns the same user
 * for every look-up and saves nothing. The finally block sets the factory back to null, so the
 * replacement is not seen by later tests.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClient;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.om.client.PeerClientImpl;
import com.dalralin.backup.server.om.client.UserPeerClient;
import com.dalralin.backup.server.om.client.UserPeerClientImpl;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.lang.reflect.Field;

import org.junit.Test;

public class UserApiTest {
	@Test
	public void ownPasswordChangeNeedsTheRightAndGivesNoPasswordBack() throws Exception {
		// enabled, may not change the password, need not, no super user, may add no users or hosts
		final User operator = new User("operator", "op@example.com", "secret1", true, false, false, false, false, false);
		Field instance = PeerClientFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new PeerClientFactory() {
			public UserPeerClient getUserPeerClient() {
				return new UserPeerClientImpl() {
					// Both look-ups return the same user object, so changes made through the API
					// show on operator.
					public User doGetByUsername(String username) {
						return operator;
					}

					public User doGetByPK(UUID userID) {
						return operator;
					}
				};
			}

			public PeerClient getPeerClient() {
				return new PeerClientImpl() {
					public BaseObject doSave(BaseObject object) {
						return object;
					}
				};
			}
		});
		try {
			UserApi api = new UserApi();
			api.loadUser("operator");
			// A freshly made id; the look-up by key returns the same user whatever id is passed.
			String id = new UUID().toString();
			try {
				api.setPassword(id, "changed1");
				fail("the password was changed without the right");
			} catch (ServerException expected) {
			}
			// The refused call left the old password in place.
			assertTrue(operator.authorize("secret1"));

			operator.setCanChangePassword(true);
			// The reply is empty, so no password is sent back.
			assertEquals("", api.setPassword(id, "changed1"));
			assertTrue(operator.authorize("changed1"));
		} finally {
			instance.set(null, null);
		}
	}
}
