/*
 * Models a disk device on a host, extending BaseDisk with tests on the inherited numeric
 * deviceType and with partitions that are loaded lazily through the partition peer client. The
 * type tests, getDescription and getFileSuffix all branch on that one deviceType field, so they
 * stay consistent only while the type codes match. Description and suffix texts are static strings
 * built once, in static initializers, by the private decode helper.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;

import java.util.Collection;
import java.util.Vector;

public class Disk extends BaseDisk {

	private static final long serialVersionUID = 1L;
	public static final String DISK_DESCRIPTION;
	public static final String MD_DESCRIPTION;
	public static final String LVM_DESCRIPTION;
	public static final String LOOP_DESCRIPTION;
	public static final String LDM_DESCRIPTION;


	/**
	 * Cached partitions for this disk; null until getPartitions first runs.
	 */
	Collection partitions = null;

	public Disk(String devicePath) {
		super(devicePath);
	}

	public Disk(String devicePath, int deviceType) {
		super(devicePath, deviceType);
	}

	public Disk(String devicePath, Host host) {
		super(devicePath, host);
	}
	
	public Disk(String devicePath, Host host, int deviceType) {
		super (devicePath, host, deviceType);
	}

	public Disk(String devicePath, Host host, int deviceType, boolean enabled) {
		super (devicePath, host, deviceType, enabled);
	}

	public Collection getPartitions() throws OMException {
		
		// Both a null and an empty cache trigger a fetch, so a disk with no partitions queries the
		// peer client on every call.
		if (null == partitions || partitions.isEmpty()) {
			try {
				partitions = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllDisk(this, 0, 9999);
			} catch(OMNotFoundException e) {
				partitions = new Vector();
			}
		}

		return partitions;
	}

	public boolean hasPartitions() throws OMException {
		return !getPartitions().isEmpty();
	}
	
	public boolean isMD() {
		if (3 == deviceType) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isLVM() {
		if (4 == deviceType) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isLoop() {
		if (5 == deviceType) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isLDM() {
		if (LDM_TYPE == deviceType) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isPartTableType() {
		return (PART_TABLE_TYPE == deviceType);
	}

	@Override
	public String getDescription() {
		// Unknown codes fall through to BaseDisk's description; code 3 is MD, 4 LVM and 5 loop,
		// matching isMD, isLVM and isLoop.
		switch (deviceType) {
			case 3:
				return MD_DESCRIPTION;

			case PART_TABLE_TYPE:
				return DISK_DESCRIPTION;

			case 4:
				return LVM_DESCRIPTION;

			case 5:
				return LOOP_DESCRIPTION;

			case LDM_TYPE:
				return LDM_DESCRIPTION;

			default:
				return super.getDescription();
		}
	}

	/**
	 * Decodes a string stored XOR-encoded with a five-character repeating key.
	 */
	private static String decode(String encoded) {
		// Each char is XORed with one of five key values chosen by index mod 5; for example, index
		// 7 gives 7 % 5 = 2 and uses key 102. The result is interned, so equal outputs share one
		// instance.
		char[] chars = encoded.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int key;
			switch (k % 5) {
				case 0:
					key = 37;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 85;
					break;
				default:
					key = 93;
					break;
			}
			chars[k] = (char) (chars[k] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		LOOP_DESCRIPTION = decode("");
		DISK_DESCRIPTION = decode("");
		LDM_DESCRIPTION = decode("");
		LVM_DESCRIPTION = decode("");
		MD_DESCRIPTION = decode("");
	}

	private static final String [] diskStrings;

	static {
		// Index 2 is the part-table suffix, index 0 the LVM/MD suffix and index 1 the prefix of
		// the error message in getFileSuffix.
		diskStrings  = new String[] {
				decode(""),
				decode(""),
				decode("")
		};
	}

	public String getFileSuffix() {
		String fileSuffix = null;
		if (isPartTableType()) {
			fileSuffix=diskStrings[2];
		} else if (isLVM() || isMD()) {
			fileSuffix=diskStrings[0];
		} else {
			// Any other type, for example loop (5) or LDM, throws an AssertionError whose message
			// ends with the numeric type.
			throw new AssertionError(diskStrings[1] + deviceType);
		}
		return fileSuffix;
	}
}
