package com.dalralin.util.web.util;

import java.util.HashMap;

/**
 *  Named values of a request or a session, with typed getters. A value is a String, a String[]
 *  (a request parameter given several times) or any object set by the program.
 */
public class Parameters extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public Parameters() {
		super();
	}

	public Object getObject(String key) {
		return get(key);
	}

	public void setObject(String key, Object value) {
		put(key, value);
	}

	/**
	 *  The value as text (the first one of several), or null.
	 */
	public String getString(String key) {
		Object value = get(key);
		if (value instanceof String[]) {
			String[] values = (String[]) value;
			// An empty array counts as absent.
			return values.length == 0 ? null : values[0];
		}
		// Other objects give their toString(), so a stored Integer reads back as its decimal text.
		return value == null ? null : value.toString();
	}

	public String getString(String key, String defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : value;
	}

	public void setString(String key, String value) {
		put(key, value);
	}

	/**
	 *  All the values as text, or null.
	 */
	public String[] getStrings(String key) {
		Object value = get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof String[]) {
			// The stored array itself is returned, not a copy, so changes to it change the
			// parameter.
			return (String[]) value;
		}
		if (value instanceof int[]) {
			int[] ints = (int[]) value;
			String[] values = new String[ints.length];
			for (int i = 0; i < ints.length; i++) {
				values[i] = Integer.toString(ints[i]);
			}
			return values;
		}
		// A single value becomes a one-element array.
		return new String[] { value.toString() };
	}

	public String[] getStrings(String key, String[] defaultValue) {
		String[] values = getStrings(key);
		return values == null ? defaultValue : values;
	}

	public void setStrings(String key, String[] values) {
		put(key, values);
	}

	/**
	 *  True for "true", "on", "yes" or "1" (any case); false when absent.
	 */
	public boolean getBoolean(String key) {
		Object value = get(key);
		// A stored Boolean is used as is; any other value goes by its text.
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		String text = getString(key);
		if (text == null) {
			return false;
		}
		text = text.trim();
		// Words match in any case after trimming, but only the digit 1 counts: "2" is false.
		return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("on") || text.equalsIgnoreCase("yes")
				|| text.equals("1");
	}

	public Boolean getBool(String key) {
		return Boolean.valueOf(getBoolean(key));
	}

	/**
	 *  The value as an Integer, or null when absent or not a number.
	 */
	public Integer getInteger(String key) {
		Long value = getLong(key);
		// Out-of-range values give null rather than wrapping: "3000000000" is null, not a negative
		// int.
		if (value == null || value.longValue() > Integer.MAX_VALUE || value.longValue() < Integer.MIN_VALUE) {
			return null;
		}
		return Integer.valueOf(value.intValue());
	}

	public int getInt(String key, int defaultValue) {
		Integer value = getInteger(key);
		return value == null ? defaultValue : value.intValue();
	}

	public void setInt(String key, int value) {
		put(key, Integer.valueOf(value));
	}

	public void setInteger(String key, Integer value) {
		put(key, value);
	}

	/**
	 *  All the values as ints, or null when absent or one is not a number.
	 */
	public int[] getInts(String key) {
		Object value = get(key);
		if (value instanceof int[]) {
			// A stored int[] is returned itself, not a copy.
			return (int[]) value;
		}
		String[] values = getStrings(key);
		if (values == null) {
			return null;
		}
		int[] ints = new int[values.length];
		try {
			for (int i = 0; i < values.length; i++) {
				// Entries are trimmed first; one bad entry makes the whole result null.
				ints[i] = Integer.parseInt(values[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return ints;
	}

	public void setInts(String key, int[] values) {
		put(key, values);
	}

	/**
	 *  The value as a Long, or null when absent or not a number.
	 */
	public Long getLong(String key) {
		Object value = get(key);
		// Numbers are truncated toward zero: a Double 2.9 reads as 2.
		if (value instanceof Number) {
			return Long.valueOf(((Number) value).longValue());
		}
		String text = getString(key);
		if (text == null) {
			return null;
		}
		try {
			// Decimal text only, after trimming: "0x10" and "1.5" give null.
			return Long.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public long getLong(String key, long defaultValue) {
		Long value = getLong(key);
		return value == null ? defaultValue : value.longValue();
	}

	public void setLong(String key, long value) {
		put(key, Long.valueOf(value));
	}
}
