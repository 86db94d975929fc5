package com.dalralin.backup.server.keycheck;

import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyManager;
import com.dalralin.util.key.PooledLicenseFeatureList;

import java.util.Date;

/**
 * The trial period of a trial key: it lasts the given number of days from the day the key was
 * issued, and a warning is given in its last hours. During the trial the licence features come from
 * the trial's feature list (or the key); after it, there are none. A key that is not a trial key
 * passes this check.
 */
public class TrialCheck {
	private static final long HOUR_MS = 60L * 60 * 1000;
	private static final long DAY_MS = 24 * HOUR_MS;

	private final KeyManager keyManager;
	private final int warningHours;
	private final int days;
	private final String name;
	private PooledLicenseFeatureList features;
	/** The end of the trial (ms since 1970), or -1 when the key is not a trial key. */
	private long trialEnd = -1;

	public TrialCheck(KeyManager keyManager, int warningHours, int days, String name) {
		this.keyManager = keyManager;
		this.warningHours = warningHours;
		this.days = days;
		this.name = name;
	}

	public void init() {
		refresh();
	}

	/** Reads the trial state from the key again. */
	public synchronized void refresh() {
		// For example, 30 days gives issue time + 2592000000 ms. -1 marks a key that is not a
		// trial key and cannot clash with a real end.
		this.trialEnd = this.keyManager.isTrialMode() ? this.keyManager.getIssueTime() + this.days * DAY_MS : -1;
	}

	public synchronized boolean isValid() {
		// A key that is not a trial key is always valid.
		return this.trialEnd < 0 || System.currentTimeMillis() < this.trialEnd;
	}

	/** A message on a trial that has ended or ends within the warning hours, else null. */
	public synchronized String getMessage() {
		if (this.trialEnd < 0) {
			return null;
		}
		long now = System.currentTimeMillis();
		if (now >= this.trialEnd) {
			return this.name + ": the trial period ended on " + new Date(this.trialEnd);
		}
		// With 24 warning hours, the warning starts 86400000 ms before the end.
		if (now >= this.trialEnd - this.warningHours * HOUR_MS) {
			return this.name + ": the trial period ends on " + new Date(this.trialEnd);
		}
		return null;
	}

	public synchronized void setFeatures(PooledLicenseFeatureList features) {
		// Null makes getFeature fall back to the key's own features.
		this.features = features;
	}

	/** A feature of the trial while the trial lasts, else null. */
	public synchronized Feature getFeature(long featureId) {
		if (!isValid()) {
			return null;
		}
		// The trial's feature list wins over the key once it is set.
		return this.features != null ? this.features.getFeature(featureId) : this.keyManager.getFeature(featureId);
	}
}
