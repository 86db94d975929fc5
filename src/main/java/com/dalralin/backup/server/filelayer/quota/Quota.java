package com.dalralin.backup.server.filelayer.quota;

import java.io.Serializable;
import java.text.DecimalFormat;

/** A limit in bytes on the disk space of a resource; -1 means no limit. */
public class Quota implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

	private final long quota;

	public Quota(long quota) {
		this.quota = quota;
	}

	public long getQuota() {
		return quota;
	}

	public boolean isUnlimited() {
		// Any negative value means unlimited, not only -1.
		return quota < 0L;
	}

	/** A byte count in the largest binary unit that keeps it at 1 or more, e.g. "1.5 MB". */
	public static String getFriendlyString(long bytes) {
		return format(bytes, "");
	}

	/** The limit in friendly form. */
	public String getFriendlyDiskString() {
		return toString();
	}

	public static String getFriendlyDiskString(long bytes) {
		return getFriendlyString(bytes);
	}

	/** A transfer rate in bytes per second, e.g. "1.5 MB/s". */
	public static String getFriendlyBPSString(double bytesPerSecond) {
		return format(bytesPerSecond, "/s");
	}

	private static String format(double value, String suffix) {
		int unit = 0;
		double shown = Math.abs(value);
		// Divides by 1024 until the value is below 1024 or the unit is EB. Example: 1572864 gives
		// 1.5 MB.
		while (shown >= 1024.0D && unit < UNITS.length - 1) {
			shown /= 1024.0D;
			unit++;
		}
		// Bytes are shown whole and larger units with up to two decimals, keeping the sign.
		// DecimalFormat uses the default locale's separator.
		String number = new DecimalFormat(unit == 0 ? "0" : "0.##").format(value < 0 ? -shown : shown);
		return number + " " + UNITS[unit] + suffix;
	}

	@Override
	public String toString() {
		return isUnlimited() ? "unlimited" : getFriendlyString(quota);
	}
}
