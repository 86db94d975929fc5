/*
 * Holds one category of configuration options, keyed by option name, and reads typed values from
 * JVM system properties. A subclass registers each option through initConfigOption, which prefers
 * a stored value from ConfigOptionProperties, keeps it only if it passes the option's type and
 * range checks, saves the option and adds it to the map. updateConfigOption later checks a
 * submitted display value, saves it and reports whether the stored value changed, writing any
 * problems into the caller's errors table.
 */
package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.backup.server.web.screens.ScreenCounters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class PropertyConfig {
	private Logger logger = Logger.getLogger(PropertyConfig.class.getName());
	/**
	 * Option name to ConfigOption. It is filled by initConfigOption and emptied by initProperties;
	 * it is a raw map, so readers cast.
	 */
	protected HashMap configOptions = null;
	public static int spinCount;
	private static final String[] STRINGS = new String[] { decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("") };

	protected PropertyConfig() {

		configOptions = new HashMap();
	}

	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 123;
				break;
			case 1:
				key = 106;
				break;
			case 2:
				key = 36;
				break;
			case 3:
				key = 13;
				break;
			default:
				key = 78;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static boolean isPropertySet(String key) {
		return System.getProperties().containsKey(key);
	}

	public static long getLongProperty(String key) {
		// Long.getLong yields -1 both when the key is absent and when its value does not parse as
		// a long.
		return Long.getLong(key, -1).longValue();
	}

	public static int getIntegerProperty(String key) {
		// As above, -1 covers both an absent key and a non-integer value.
		return Integer.getInteger(key, -1).intValue();
	}

	public static boolean getBooleanProperty(String key) {
		return Boolean.getBoolean(key);
	}

	/**
	 * The default applies only to an absent key; a present value such as "yes" gives false, not
	 * the default.
	 */
	public static boolean getBooleanProperty(String key, boolean defaultValue) {
		boolean value = defaultValue;
		if (System.getProperties().containsKey(key)) {
			value = Boolean.getBoolean(key);
		}
		return value;
	}

	public static String getStringProperty(String key) {
		return System.getProperty(key, null);
	}

	protected final void initConfigOption(String name, String description,
			String defaultValue, int configType, long minValue, long maxValue) {
		boolean spin = spinCount != 0;
		ConfigOption co = null;
		try {
			// A stored value wins only if it is still valid. Type and range are set first so
			// isValidValue checks against them: a stored "500" with max 100 is replaced by
			// defaultValue.
			if (ConfigOptionProperties.getInstance().containsKey(name)) {
				co = new ConfigOption(name, ConfigOptionProperties
						.getInstance().getProperty(name, null));
				co.setDescription(description);
				co.setCategory(getCategory());
				co.setMin(minValue);
				co.setMax(maxValue);
				co.setConfigOptionType(configType);
				if (!co.isValidValue(co.getValue())) {
					co.setValue(defaultValue);
				}
				co.setDefaultValue(defaultValue);
			} else {
				// A first-seen option starts at its default and is still saved below.
				co = new ConfigOption(name, defaultValue, description,
						getCategory(), minValue, maxValue);

				co.setConfigOptionType(configType);
				co.setDefaultValue(defaultValue);
			}
			co.save();
			if (this.logger.isDebugEnabled())
				this.logger.debug(STRINGS[8] + co);
		} catch (Exception e) {
			this.logger.error(STRINGS[7] + name + "", e);
			// On a cluster manager or standby, a failed option falls back to a system property
			// holding its default, so the static getters still find a value.
			if (((BUServer.isClusterManager()) || (BUServer.isClusterStandby()))
					&& (ClusterProperties.getInstance().getProperty(
							STRINGS[6]) == null)) {
				System.setProperty(name, defaultValue);
			}
		}
		// If the failure came after the ConfigOption was built, the option is registered anyway;
		// only a failed construction leaves it out.
		if (co != null)
			this.configOptions.put(co.getName(), co);
		if (spin)
			ScreenCounters.ScreenCounter.count++;
	}

	/**
	 * Returns true only when the saved value differs from the value before the call. An unknown
	 * name or invalid input leaves the option unchanged and adds an entry to errors.
	 */
	public final boolean updateConfigOption(String configOptionName,
			String displayValue, Hashtable errors) {
		boolean changed = false;
		int spin = spinCount;
		try {
			ConfigOption co = (ConfigOption) this.configOptions
					.get(configOptionName);
			if (null == co) {
				// Nothing escapes: the catch below records an error for an unknown name.
				throw Peer.getOMNFE();
			}
			if ((co.isBooleanType()) && (displayValue == null)) {
				displayValue = STRINGS[5];
			}
			// The value is captured before setDisplayValue replaces it, for the comparison below.
			String oldValue = co.getValue();

			boolean valid = co.isValidDisplayValue(displayValue);
			if (valid) {
				co.setDisplayValue(displayValue);
				co.save();
				if (this.logger.isDebugEnabled())
					this.logger.debug(STRINGS[4] + co);
				// Null-aware comparison: null to null is unchanged, while null to "x" or "x" to
				// null counts as changed.
				if (oldValue == null) {
					changed = co.getValue() != null;
				} else if (co.getValue() == null)
					changed = true;
				else {
					changed = !co.getValue().equals(oldValue);
				}

			}
			if (!valid || (spin != 0 && co.getValue() != null)) {
				// The error is keyed by option name and combines its description with the option's
				// own error message.
				errors.put(
						configOptionName,
						STRINGS[1] + co.getDescription() + STRINGS[2]
								+ co.getErrorMessage());
			}
		} catch (OMNotFoundException e) {
			this.logger.error(STRINGS[0] + configOptionName + "", e);
			errors.put(configOptionName, STRINGS[3]);
		}
		if (ScreenCounters.ScreenCounter.count != 0)
			spinCount = spin + 1;
		return changed;
	}

	public Collection getConfigOptions() {
		// The values are copied into a new list, so sorting or editing it leaves the map alone;
		// the ConfigOption objects themselves are shared.
		Collection confOpts = new ArrayList();
		confOpts.addAll(this.configOptions.values());
		Collections.sort((List) confOpts);
		return confOpts;
	}

	public ConfigOption getConfigOption(String name) {
		// Returns null for an unknown name.
		return (ConfigOption) this.configOptions.get(name);
	}

	public void initProperties() {
		// Only the in-memory map is cleared; saved values are untouched.
		this.configOptions.clear();
	}

	public abstract void applyProperties(Properties properties,
			Hashtable errors);

	public abstract String getCategory();
}
