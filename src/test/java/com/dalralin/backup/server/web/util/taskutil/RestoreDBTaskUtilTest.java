/*
 * Checks that when the first state list is absent and the second is empty, loading and checking
 * the states gives an empty array of first state ids.
 */
package com.dalralin.backup.server.web.util.taskutil;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.om.User;

import java.util.HashMap;

import org.junit.Test;

public class RestoreDBTaskUtilTest {
	@Test
	public void statesOfARequestWithOnlyOneStateList() throws Exception {
		User user = new User("operator", "op@example.com", "secret", 0);
		RestoreDBTaskUtil util = new RestoreDBTaskUtil("restore", user, null, null,
				ArchiveFilesTaskUtilTest.context(new HashMap<String, String>(), user));
		// validateStateLists lets one of the two lists be absent
		util.oneStateList = null;
		util.twoStateList = "";

		util.loadStateIDs();
		util.setCheckedStates();

		// An absent list gives an empty array, not null.
		assertEquals(0, util.oneStateIDs.length);
	}
}
