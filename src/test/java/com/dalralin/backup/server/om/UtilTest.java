/*
 * Checks the bit helpers of Util and that enableAllScheduleFrequencies clears the frequency flags
 * of a Volume while leaving its other flags alone.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {
	@Test
	public void getBitsNeedsEveryBitOfTheMask() {
		// 0x16 is 10110 and contains both bits of the mask 0x06 (00110). 0x12 is 10010 and lacks
		// bit 2, so it fails.
		assertTrue(Util.getBits(0x16, 0x06));
		assertFalse(Util.getBits(0x12, 0x06));
		assertFalse(Util.getBits(0, 1));
	}

	@Test
	public void setBitsSetsOrClearsOnlyTheMask() {
		// 0x11 | 0x0E = 0x1F when setting, and 0x1F & ~0x0E = 0x11 when clearing, leaving the bits
		// outside the mask alone.
		assertEquals(0x1F, Util.setBits(0x11, true, 0x0E));
		assertEquals(0x11, Util.setBits(0x1F, false, 0x0E));
	}

	@Test
	public void enableAllScheduleFrequenciesClearsEveryForbiddingFlag() {
		Volume volume = new Volume(new StoragePool("pool"), "volume");
		volume.setControlPanelModuleEnabled(true);
		volume.setAllowMinutelyFrequency(false);
		volume.setAllowWeeklyFrequency(false);
		volume.setAllowMonthlyFrequency(false);
		assertFalse(volume.isScheduleFrequencyAllowed(1));
		assertTrue(volume.isScheduleFrequencyAllowed(3));

		volume.enableAllScheduleFrequencies();

		// All five frequencies are allowed again, and the control-panel flag set earlier is
		// untouched.
		assertEquals(5, volume.getAllowedScheduleFrequenciesAsArray().length);
		assertTrue(volume.isControlPanelModuleEnabled());
	}
}
