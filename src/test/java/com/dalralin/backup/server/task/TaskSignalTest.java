/*
 * Checks TaskSignal's three signals. Setting one clears the flags of the others, any set signal
 * makes checkInterrupt throw with its message, copyTo carries flag and message over, and reset
 * clears everything. The global signal is shared static state, so the @After method resets it
 * after every test; otherwise a stop set by one test would interrupt the next.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class TaskSignalTest {

	@After
	public void clearGlobal() {
		TaskSignal.getGlobalTaskSignal().reset();
	}

	@Test
	public void eachSignalSetsOnlyItsOwnStateAndInterrupts() {
		TaskSignal signal = new TaskSignal();
		assertFalse(signal.isSignalSet());
		signal.setSigStop("stop");
		assertTrue(signal.isStop() && signal.isSignalSet());
		assertFalse(signal.isKill() || signal.isQuotaExceeded());
		// Setting kill after stop turns stop off: only the latest signal's flag stays set.
		signal.setSigKill("kill");
		assertTrue(signal.isKill() && !signal.isStop());
		signal.setSigQuotaExceeded("full");
		assertTrue(signal.isQuotaExceeded() && !signal.isKill());
		try {
			signal.checkInterrupt();
			fail("a set signal did not interrupt");
		} catch (InterruptedException expected) {
			// The message is that of the latest signal, quota exceeded, not of the earlier stop or
			// kill.
			assertEquals("full", expected.getMessage());
		}
		TaskSignal copy = new TaskSignal();
		signal.copyTo(copy);
		assertTrue(copy.isQuotaExceeded());
		assertEquals("full", copy.getMessage());
		signal.reset();
		assertFalse(signal.isSignalSet() || signal.isQuotaExceeded());
		assertNull(signal.getMessage());
	}

	@Test
	public void theGlobalSignalInterruptsWithoutACheckedException() {
		// With the global signal clear, this returns without throwing.
		TaskSignal.checkGlobalInterrupt();
		TaskSignal.getGlobalTaskSignal().setSigStop("server stopping");
		try {
			TaskSignal.checkGlobalInterrupt();
			fail("the global signal did not interrupt");
		} catch (UncheckedInterruptedException expected) {
			// The global check throws an unchecked subclass, so callers need no throws clause.
			assertTrue(expected instanceof GlobalTaskSignalInterruptedException);
			assertEquals("server stopping", expected.getMessage());
		}
	}
}
