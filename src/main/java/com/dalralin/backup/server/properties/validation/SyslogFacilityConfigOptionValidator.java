/*
 * Supplies the fixed list of syslog facility names that a predefined-string option validator
 * offers, and tags that validator with the syslog facility option type. The default and each list
 * entry are built once, at class load, by the private decode routine, and the default also appears
 * as one entry in the list.
 */
package com.dalralin.backup.server.properties.validation;

import com.dalralin.backup.server.properties.ConfigOption;

public class SyslogFacilityConfigOptionValidator extends PredefinedStringConfigOptionValidator {
	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_FACILITY = decode("");

	public static final String[] FACILITIES = new String[] { decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), DEFAULT_FACILITY, decode(""),
			decode("") };

	@Override
	public int getConfigOptionType() {
		return ConfigOption.SYSLOG_FACILITY_TYPE;
	}

	/**
	 * Query the pertinent variable
	 * 
	 * @return String[] a String array containing all the possible display
	 *         values.
	 */
	@Override
	public String[] getPossibleDisplayValues() {
		// Returns the static array itself, so any write into the returned array changes the list
		// for every caller.
		return FACILITIES;
	}

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// A one-character input is XORed with this extra constant first, so its only character
		// gets two keys in total.
		if (chars.length == 1) {
			chars[0] ^= 0x3e;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each character's key is picked by its index modulo 5, so the key pattern repeats
			// every five characters.
			switch (i % 5) {
			case 0:
				key = 69;
				break;
			case 1:
				key = 80;
				break;
			case 2:
				key = 3;
				break;
			case 3:
				key = 6;
				break;
			default:
				key = 62;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

}
