package com.dalralin.backup.server.task.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules GetPartitionsListTask applies to the agent's partition list.
 */
public class GetPartitionsListDataTest {

	@Test
	public void partitionLiesOnTheDiskNamedBeforeIt() {
		GetPartitionsListData disk = new GetPartitionsListData("/dev/sda", "/dev/sda", null, true, true, true,
				1024L * 1024L, 2, 8, 0, 0);
		GetPartitionsListData part = new GetPartitionsListData("/dev/sda1", "/dev/sda", null, false, true, true,
				4096L, 131, 8, 1, 0);
		assertNull(disk.getParentDiskPath());
		assertEquals("/dev/sda", part.getParentDiskPath());
	}

	@Test
	public void enabledOnlyWhenRequestedAndValidated() {
		assertTrue(new GetPartitionsListData("a", null, null, false, true, true, 0, 1, 0, 0, 0).isEnabled());
		assertFalse(new GetPartitionsListData("a", null, null, false, false, true, 0, 1, 0, 0, 0).isEnabled());
		assertFalse(new GetPartitionsListData("a", null, null, false, true, false, 0, 1, 0, 0, 0).isEnabled());
	}

	@Test
	public void onlyWindowsPartitionsAreMountedAtTheirPath() {
		GetPartitionsListData windows = new GetPartitionsListData("C:", "disk0", null, false, true, true, 0, 7, 0, 0, 1);
		GetPartitionsListData linux = new GetPartitionsListData("/dev/sda1", "/dev/sda", null, false, true, true, 0, 131,
				0, 0, 0);
		assertEquals("C:", windows.getMountPoint());
		assertTrue(windows.isMounted());
		assertNull(linux.getMountPoint());
		assertFalse(linux.isMounted());
	}
}
