package com.dalralin.backup.server.util;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.nat.NativeDisk;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Contains information about a disk partition.
 */
public class NativeDiskInfo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;
	private String path          = unknownText;
	private String device        = unknownText;
	private long capacityBytes   = UNKNOWN_VALUE;
	private long usageBytes      = UNKNOWN_VALUE;
	private long freeBytes       = UNKNOWN_VALUE;
	private int type             = UNKNOWN_VALUE;
	/** Returned instead of UNKNOWN_VALUE when the value can't be found. */
	private static final String unknownText;
	/** A value is unknown. */
	public static int UNKNOWN_VALUE = -1;
	 static
	  {char[] decoded;
	  // Decodes the text constant with a repeating five-value XOR key.
	  decoded = "".toCharArray();
	    for (int p = 0; p < decoded.length; ++p)
	        decoded[p] =
	          (char)(decoded[p] ^ (((p % 5) == 0 ) ?  113:  ((p % 5) == 1 ) ?  116:  ((p % 5) == 2 ) ?  38:  ((p % 5) == 3 ) ?  97:  35));
	  unknownText = new String(decoded).intern();
	             }
	public NativeDiskInfo() {}
	
	public NativeDiskInfo(String path, String device, long capacityBytes, long usageBytes, long freeBytes, int type) {
		this.path = path;
		this.device = device;
		this.capacityBytes = capacityBytes;
		this.usageBytes = usageBytes;
		this.freeBytes = freeBytes;
		this.type = type;
	}

	public NativeDiskInfo(NativeDisk nd) {
		if (nd != null) {
			this.path = nd.getPath();
			this.device = nd.getDevice();
			this.capacityBytes = nd.getCapacityBytes();
			this.usageBytes = nd.getUsageBytes();
			this.freeBytes = nd.getFreeBytes();
			this.type = nd.getType();
		}
	}
	
	/** Returns the number of bytes in this partition. */
	public long getCapacityBytes() { return capacityBytes; }
	public void setCapacityBytes(long capacityBytes) { this.capacityBytes = capacityBytes; }
	
	/** Returns the number of bytes used in this partition. */
	public long getUsageBytes() { return usageBytes; }
	public void setUsageBytes(long usageBytes) { this.usageBytes = usageBytes; }
	
	/** Returns the name of the device that is mounted on this partition. */
	public String getDevice() { return device; }
	public void setDevice(String device) { this.device = device; }
	
	/** Returns the number of bytes left on this partition. */
	public long getFreeBytes() { return freeBytes; }
	public void setFreeBytes(long freeBytes) { this.freeBytes = freeBytes; }
	
	/** Returns the path on which this device is mounted. */
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	
	/** Returns the type of partition. (Values defined in NativeDisk.) */
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	
	/** Returns the size of the disk partition in a friendly format. */
	public String getCapacityString() {
		if (capacityBytes==UNKNOWN_VALUE) return unknownText;
		return Quota.getFriendlyString(capacityBytes);
	}
	
	/** Returns the space used on this disk partition in a friendly format. */
	public String getUsageString() {
		if (getUsageBytes()==UNKNOWN_VALUE) return unknownText;
		return Quota.getFriendlyString(getUsageBytes());
	}
	
	/** Returns the ratio of the space used on the partition to its capacity. */
	public double getUtilization() {
		if ((capacityBytes==0) || (capacityBytes==UNKNOWN_VALUE)) return -1.0D;
		return (double) getUsageBytes() / capacityBytes;
	}
	
	/** Returns the ratio of the space used on the partition to its capacity. */
	public String getUtilizationString() {
		if ((capacityBytes==UNKNOWN_VALUE) || (getUsageBytes()==UNKNOWN_VALUE)) return unknownText;
		DiskUtil du = new DiskUtil();
		return du.getUtilizationString(capacityBytes, getUsageBytes());
	}

	/** Returns the free space on the disk partition in a friendly format. */
	public String getFreeSpaceString() {
		if (freeBytes==UNKNOWN_VALUE) return unknownText;
		return Quota.getFriendlyString(freeBytes);
	}
	
	/** 
	 * Escapes the device name so that it can be embedded into a javascript 
	 * string. 
	 */
	public String getEscapedDevice() {
		if (device != null) {
			return StringEscapeUtils.escapeJavaScript(device);
		}
		return unknownText;
	}
	
	/** 
	 * Escapes the path so that it can be embedded into a javascript 
	 * string. 
	 */
	public String getEscapedPath() {
		if (path != null) {
			return StringEscapeUtils.escapeJavaScript(path);
		}
		return unknownText;
	}
}
