package com.dalralin.backup.server.web.browser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 *  The key of a node of the file browser: the disk safe, the date of the recovery points shown
 *  (empty for none), the device, the recovery point, the inode of the file or directory and the
 *  inode of the directory node shown (-1 where none; an inode of -1 is the file system's root).
 *  The parts are joined by '|', the texts URL-encoded.
 */
public class IncrementalDeviceSpec {
	private static final String SEPARATOR = "|";
	private static final String ENCODING = "UTF-8";

	/**
	 * A spec never set gives the key "-1|||-1|-1|-1".
	 */
	private long setID = -1L;
	private String date = "";
	private String device = "";
	private long incrementalID = -1L;
	private long inodeId = -1L;
	private long nodeId = -1L;

	public void setLocation(long setID, String device, long incrementalID, long inodeId, long nodeId) {
		setDatedLocation(setID, "", device, incrementalID, inodeId, nodeId);
	}

	public void setDatedLocation(long setID, String date, String device, long incrementalID, long inodeId,
			long nodeId) {
		this.setID = setID;
		this.date = date;
		this.device = device;
		this.incrementalID = incrementalID;
		this.inodeId = inodeId;
		this.nodeId = nodeId;
	}

	public String toKey() {
		// setLocation(5, "/dev/sda1", 12, 34, 34) gives "5||%2Fdev%2Fsda1|12|34|34". Encoding
		// turns any '|' in a text into %7C, so only separators remain.
		return setID + SEPARATOR + encode(date) + SEPARATOR + encode(device) + SEPARATOR + incrementalID + SEPARATOR
				+ inodeId + SEPARATOR + nodeId;
	}

	/**
	 *  Reads a key.
	 *
	 *  @throws IllegalArgumentException if it does not have the six parts or a number part is not one
	 */
	public static IncrementalDeviceSpec parse(String key) {
		// The backslash makes '|' literal in the regex, and limit -1 keeps empty trailing parts. A
		// null key gives no parts and fails the count.
		String[] parts = key == null ? new String[0] : key.split("\\" + SEPARATOR, -1);
		if (parts.length != 6) {
			throw new IllegalArgumentException("Not a file browser key: " + key);
		}
		IncrementalDeviceSpec spec = new IncrementalDeviceSpec();
		try {
			spec.setDatedLocation(Long.parseLong(parts[0]), decode(parts[1]), decode(parts[2]),
					Long.parseLong(parts[3]), Long.parseLong(parts[4]), Long.parseLong(parts[5]));
		} catch (NumberFormatException e) {
			// Only number errors are wrapped. decode throws IllegalArgumentException itself for a
			// bad % escape.
			throw new IllegalArgumentException("Not a file browser key: " + key, e);
		}
		return spec;
	}

	/**
	 *  The inode of the file or directory that a key names.
	 */
	public static Long parseId(String key) {
		return Long.valueOf(parse(key).getInodeId());
	}

	private static String encode(String text) {
		try {
			// Null encodes as empty, so it parses back as "", not null.
			return URLEncoder.encode(text == null ? "" : text, ENCODING);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not expected.
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getSetID() {
		return setID;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDevice() {
		return device;
	}

	public long getIncrementalID() {
		return incrementalID;
	}

	public long getInodeId() {
		return inodeId;
	}

	public long getNodeId() {
		return nodeId;
	}
}
