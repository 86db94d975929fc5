package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserHostPermissionsTest {
	@Test
	public void newPermissionsGrantAdminOnly() {
		UserHostPermissions perms = new UserHostPermissions(null, null);
		assertEquals(BaseUserHostPermissions.ADMIN, perms.getPermissions());
		assertTrue(perms.getAdmin() && perms.hasPermissions());
		assertFalse(perms.getRestore() || perms.getBackup() || perms.getCanChangeQuota() || perms.getFullControl());
	}

	@Test
	public void singleRightsSetAndClearTheirOwnBit() {
		UserHostPermissions perms = new UserHostPermissions(null, null, BaseUserHostPermissions.NO_PERMISSIONS);
		assertFalse(perms.hasPermissions());
		perms.setRestore(true);
		perms.setBackup(true);
		assertEquals(BaseUserHostPermissions.RESTORE | BaseUserHostPermissions.BACKUP, perms.getPermissions());
		perms.setRestore(false);
		assertEquals(BaseUserHostPermissions.BACKUP, perms.getPermissions());
		assertTrue(perms.hasPermissions());
	}

	@Test
	public void fullControlFollowsItsArgument() {
		UserHostPermissions perms = new UserHostPermissions(null, null);
		perms.setFullControl(true);
		assertEquals(0x1E, perms.getPermissions());
		assertTrue(perms.getFullControl());
		perms.setFullControl(false);
		assertEquals(BaseUserHostPermissions.NO_PERMISSIONS, perms.getPermissions());
		assertFalse(perms.getFullControl() || perms.hasPermissions());
	}
}
