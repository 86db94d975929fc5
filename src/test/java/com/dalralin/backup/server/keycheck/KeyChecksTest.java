/*
 * Builds KeyManager stubs that report a trial flag, an issue time and features by id, and runs
 * TrialCheck and ExpiryCheck on them after init. A trial one hour old must be valid with no
 * message. At two days it must be valid with a message, and at eight days invalid, with its
 * features withheld. An expiry day is a count of whole days since the epoch: a day three days back
 * is expired and active, today is expired but not yet active, and a later day or no day is
 * neither.
 */
package com.dalralin.backup.server.keycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyManager;

import org.junit.Test;

/**
 * The trial and expiry checks on keys whose dates are made here (the key manager reports them; no
 * key file is involved).
 */
public class KeyChecksTest {
	/**
	 * Milliseconds, the same unit as System.currentTimeMillis; DAY is 24 of these.
	 */
	private static final long HOUR = 60L * 60 * 1000;
	private static final long DAY = 24 * HOUR;
	private static final int EXPIRY_ID = 1008;
	private static final long LIMIT_ID = 3974883046L;

	/** What a key with these contents reports. */
	private static KeyManager key(final boolean trial, final long issued, final Long expiryDay) {
		// The anonymous subclass overrides only the three methods the checks read, so no key file
		// is loaded.
		return new KeyManager(null) {
			public boolean isTrialMode() {
				return trial;
			}

			public long getIssueTime() {
				return issued;
			}

			public Feature getFeature(long id) {
				if (id == EXPIRY_ID) {
					// With no expiry day the stub reports no expiry feature at all.
					return expiryDay == null ? null : new Feature(id, expiryDay.longValue());
				}
				// Every stub reports the limit feature with value 5, so an ended trial that
				// returns null for it is withholding it.
				return id == LIMIT_ID ? new Feature(id, 5) : null;
			}
		};
	}

	private static TrialCheck trial(long issuedAgo) {
		// The issue time lies issuedAgo milliseconds before now, so the test controls the trial's
		// age.
		TrialCheck check = new TrialCheck(key(true, System.currentTimeMillis() - issuedAgo, null), 144, 7, "trial");
		check.init();
		return check;
	}

	private static ExpiryCheck expiry(Long expiryDay) {
		ExpiryCheck check = new ExpiryCheck(key(false, 0, expiryDay), 1, EXPIRY_ID, "expiry");
		check.init();
		return check;
	}

	@Test
	public void trialLastsItsDaysWarnsInItsLastHoursAndThenHasNoFeatures() {
		TrialCheck fresh = trial(HOUR);
		assertTrue(fresh.isValid());
		assertNull(fresh.getMessage());
		assertEquals(5, fresh.getFeature(LIMIT_ID).getValue());

		TrialCheck ending = trial(2 * DAY);
		assertTrue(ending.isValid());
		assertNotNull(ending.getMessage());

		TrialCheck ended = trial(8 * DAY);
		assertFalse(ended.isValid());
		assertNotNull(ended.getMessage());
		assertNull(ended.getFeature(LIMIT_ID));

		// A key that is not a trial is valid and gives no message, even with issue time zero.
		TrialCheck notATrial = new TrialCheck(key(false, 0, null), 144, 7, "trial");
		notATrial.init();
		assertTrue(notATrial.isValid());
		assertNull(notATrial.getMessage());
	}

	@Test
	public void expiryDateExpiresTheKeyAndIsInForceAfterTheGraceDays() {
		// Integer division gives the number of whole days since the epoch, the same day count that
		// the stub's expiry feature carries.
		long today = System.currentTimeMillis() / DAY;

		ExpiryCheck longAgo = expiry(Long.valueOf(today - 3));
		assertTrue(longAgo.hasExpired());
		assertTrue(longAgo.isActive());
		// The expiry date is the start of the expiry day in milliseconds: the day number times
		// DAY.
		assertEquals((today - 3) * DAY, longAgo.getExpiryDate().getTime());

		// An expiry day of today already counts as expired but not yet active, so the grace period
		// has begun.
		ExpiryCheck inGrace = expiry(Long.valueOf(today));
		assertTrue(inGrace.hasExpired());
		assertFalse(inGrace.isActive());

		ExpiryCheck later = expiry(Long.valueOf(today + 2));
		assertFalse(later.hasExpired());
		assertFalse(later.isActive());

		ExpiryCheck none = expiry(null);
		assertFalse(none.hasExpired());
		assertFalse(none.isActive());
		assertNull(none.getExpiryDate());
	}
}
