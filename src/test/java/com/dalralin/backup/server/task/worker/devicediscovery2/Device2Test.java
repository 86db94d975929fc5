/*
 * Checks that a new device with no mount points is not mounted, and that it counts as mounted once
 * one mount point is set.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class Device2Test {

	@Test
	public void aDeviceIsMountedOnlyWithAMountPoint() {
		Device2 device = new Device2();
		assertFalse(device.isMounted().booleanValue());
		device.setUnixFSMountPoints(Collections.singletonList("/home"));
		assertTrue(device.isMounted().booleanValue());
	}
}
