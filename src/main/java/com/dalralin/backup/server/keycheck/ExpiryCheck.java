package com.dalralin.backup.server.keycheck;

import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyManager;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The expiry date of the licence key: the value of the expiry feature, in days since 1970-01-01 (UTC).
 * The key has expired from that date on; the expiry is in force (the licence stops) once the given
 * number of grace days has passed too. A key without the feature does not expire.
 */
public class ExpiryCheck {
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private static Logger logger = Logger.getLogger(ExpiryCheck.class.getName());

	private final KeyManager keyManager;
	private final int graceDays;
	private final long featureId;
	private final String name;
	private Date expiryDate;

	public ExpiryCheck(KeyManager keyManager, int graceDays, int featureId, String name) {
		this.keyManager = keyManager;
		this.graceDays = graceDays;
		this.featureId = featureId;
		this.name = name;
	}

	public void init() {
		refresh();
	}

	/** Reads the expiry date from the key again. */
	public synchronized void refresh() {
		Feature feature = this.keyManager.getFeature(this.featureId);
		// The feature value is days since 1970; for example, 19000 becomes 19000 * 86400000 ms,
		// midnight UTC of that day.
		this.expiryDate = (feature == null) ? null : new Date(feature.getValue() * DAY_MS);
		// The warning is logged only when the expiry is in force, not during the grace days.
		if (isActive()) {
			logger.warn(this.name + ": the licence key expired on " + this.expiryDate);
		}
	}

	public synchronized boolean hasExpired() {
		// Expired from the first millisecond of the expiry day, whatever the grace days.
		return this.expiryDate != null && System.currentTimeMillis() >= this.expiryDate.getTime();
	}

	/** The expiry is in force: the expiry date and the grace days have passed. */
	public synchronized boolean isActive() {
		// With 7 grace days, the expiry is in force 7 * 86400000 ms after the expiry date.
		return this.expiryDate != null
				&& System.currentTimeMillis() >= this.expiryDate.getTime() + this.graceDays * DAY_MS;
	}

	/** The expiry date, or null if the key does not expire. */
	public synchronized Date getExpiryDate() {
		// A copy, so callers cannot change the stored date.
		return this.expiryDate == null ? null : new Date(this.expiryDate.getTime());
	}
}
