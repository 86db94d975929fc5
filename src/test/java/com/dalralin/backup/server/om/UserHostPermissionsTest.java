/*
 * Checks that setting full control grants or clears the whole permission set, and that admin and
 * quota rights on their own do not count as full control.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserHostPermissionsTest {
	@Test
	public void fullControlFollowsItsArgument() {
		UserHostPermissions perms = new UserHostPermissions(null, null);
		perms.setFullControl(true);
		assertEquals(0x1E, perms.getPermissions());
		assertTrue(perms.getFullControl());
		perms.setFullControl(false);
		// Clearing full control leaves no permissions at all, not just the bits that full control
		// set.
		assertEquals(BaseUserHostPermissions.NO_PERMISSIONS, perms.getPermissions());
		assertFalse(perms.getFullControl() || perms.hasPermissions());
		// admin and quota rights alone are not full control
		perms.setAdmin(true);
		perms.setCanChangeQuota(true);
		assertFalse(perms.getFullControl());
	}
}
