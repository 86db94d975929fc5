package com.dalralin.util;

/**
 * Product features switched by system properties, read at each call.
 */
public final class FeatureFlags {
	/** Accept only licence keys of the standard product (on by default). */
	public static final String KEY_CHECK_PROPERTY = "backup.feature.keyCheck";
	/** Accept only licence keys of the volume product (off by default). */
	public static final String VOLUME_CHECK_PROPERTY = "backup.feature.volumeCheck";
	/** Offer the extended server settings (off by default). */
	public static final String EXTENDED_PROPERTY = "backup.feature.extended";

	private FeatureFlags() {
	}

	private static boolean flag(String property, boolean byDefault) {
		// An unset property gives the default; any value other than "true" (in any case) reads as
		// false, even for the key check.
		return Boolean.parseBoolean(System.getProperty(property, Boolean.toString(byDefault)));
	}

	public static boolean isKeyCheckEnabled() {
		return flag(KEY_CHECK_PROPERTY, true);
	}

	public static boolean isVolumeCheckEnabled() {
		return flag(VOLUME_CHECK_PROPERTY, false);
	}

	/**
	 * Answers for EXTENDED_PROPERTY only.
	 */
	public static boolean isEnabled() {
		return flag(EXTENDED_PROPERTY, false);
	}
}
