/*
 * Checks that recycle clears the MySQL instance name to null and the recovery point id to -1, so a
 * reused screen carries no values from its last request.
 */
package com.dalralin.backup.server.web.screens.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BackupObjectScreenTest {
	@Test
	public void recycledScreenKeepsNoMySQLObjectOfTheLastRequest() throws Exception {
		BackupObjectScreen screen = new BackupObjectScreen() {
			public String getName() {
				return "test";
			}
		};
		screen.setMysqlInstanceName("a6f3b1de-0c1d-4b8e-9a53-1f2e3d4c5b6a");
		screen.setMysqlIncrementalId(12L);

		screen.recycle();

		assertNull(screen.getMysqlInstanceName());
		assertEquals(-1L, screen.getMysqlIncrementalId());
	}
}
