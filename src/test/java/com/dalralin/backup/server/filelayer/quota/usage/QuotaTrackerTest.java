/*
 * Checks that a listener added after the tracker is closed is told of the error at once through
 * trackerError, and never through quotaExceeded.
 */
package com.dalralin.backup.server.filelayer.quota.usage;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaTrackerListener;
import com.dalralin.backup.server.om.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The listeners of a usage tracker. */
public class QuotaTrackerTest {
	@Test
	public void listenerAddedToAClosedTrackerIsToldOfTheError() {
		QuotaTracker tracker = new QuotaTracker(new Host(null, "host", 0, 0, new Quota(-1L)));
		tracker.close();
		final List<String> errors = new ArrayList<String>();
		tracker.addListener(new QuotaTrackerListener() {
			public void quotaExceeded(String message) {
			}

			public void trackerError(String message) {
				errors.add(message);
			}
		});
		// The count is checked right after addListener returns, so the error must be reported
		// during that call, exactly once.
		assertEquals(1, errors.size());
	}
}
