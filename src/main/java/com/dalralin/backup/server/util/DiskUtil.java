package com.dalralin.backup.server.util;

import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

/** Disk space figures: the utilization of a quota, and the file systems of this machine. */
public class DiskUtil {
	public DiskUtil() {
	}

	/** usage as a fraction of quota, or -1 when the quota is not positive. */
	public double getUtilization(long quota, long usage) {
		// A quota of 0 or less gives -1 instead of dividing by zero.
		if (quota <= 0L) {
			return -1.0D;
		}
		return (double) usage / quota;
	}

	/** usage as a percentage of quota, e.g. "42.5%"; "" when the quota is not positive. */
	public String getUtilizationString(long quota, long usage) {
		double utilization = getUtilization(quota, usage);
		if (utilization < 0.0D) {
			return "";
		}
		// At most one decimal: 0.4256 gives "42.6%", 0.5 gives "50%".
		return new DecimalFormat("0.#").format(utilization * 100.0D) + "%";
	}

	/** The mounted file systems of this machine. */
	public static Collection getNativeDiskInfoForAllDiskVolumes() throws ServerException, NativeException {
		NativeDisk[] disks = NativeDisk.getDisks();
		// Sized to the disk count, one entry per disk.
		Collection result = new ArrayList(disks.length);
		for (int i = 0; i < disks.length; i++) {
			result.add(new NativeDiskInfo(disks[i]));
		}
		return result;
	}

	/** The file system that holds the given path. */
	public static NativeDiskInfo getNativeDiskInfo(String path) throws ServerException, NativeException,
			VolumeNotFoundException {
		return new NativeDiskInfo(NativeDisk.getVolume(path));
	}
}
