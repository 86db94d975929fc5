/*
 * Keeps a static registry from category name to PropertyConfig, filled once when the class loads
 * according to the server's role and a feature flag. Lookups by category pass through to the
 * registered config. A null or unknown category yields an empty list, an OMNotFoundException or an
 * entry in the errors table, depending on the call. initProperties calls one method by name,
 * through reflection, on the registered configs, and can first clear all stored option values.
 */
package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ExtendedServerPropertyConfig;
import com.dalralin.backup.server.LicensePropertyConfig;
import com.dalralin.backup.server.ServerPropertyConfig;
import com.dalralin.backup.server.cluster.client.ClusterAuthPropertyConfig;
import com.dalralin.backup.server.cron.CronPropertyConfig;
import com.dalralin.backup.server.filelayer.FileLayerPropertyConfig;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.web.ConfigKeys;
import com.dalralin.backup.server.web.WebDefaultsConfig;
import com.dalralin.backup.server.web.WebOptionsConfig;
import com.dalralin.backup.server.web.WebPropertyConfig;
import com.dalralin.backup.server.web.WebSettingsConfig;
import com.dalralin.backup.server.web.WebStorageConfig;
import com.dalralin.util.FeatureFlags;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertyConfigurator {
	private static final String[] STRINGS = new String[] { decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode("") };

	private static Logger logger = Logger.getLogger(PropertyConfigurator.class
			.getName());

	/**
	 * Filled only in the static block and then only read, so it carries no locking beyond
	 * Hashtable's own.
	 */
	private static final Hashtable propertyConfigHashtable = new Hashtable();

	static {
		// Web categories exist on standalone, member and manager servers.
		if ((BUServer.isStandaloneServer()) || (BUServer.isClusterMember())
				|| (BUServer.isClusterManager())) {
			propertyConfigHashtable.put(decode(""), new WebPropertyConfig());
			propertyConfigHashtable.put(decode(""), new WebOptionsConfig());
			propertyConfigHashtable.put(decode(""), new WebSettingsConfig());
			propertyConfigHashtable.put(decode(""), new ConfigKeys());
			propertyConfigHashtable.put(decode(""), new WebDefaultsConfig());
		}
		if ((BUServer.isStandaloneServer()) || (BUServer.isClusterMember())
				|| (BUServer.isClusterStandby())) {
			// Cron is registered on standalone and standby servers only, since members are
			// excluded here and managers never enter this block.
			if (!BUServer.isClusterMember())
				propertyConfigHashtable.put(decode(""),
						new CronPropertyConfig());
			// File layer and storage categories exist on standalone servers and members only.
			if ((BUServer.isStandaloneServer()) || (BUServer.isClusterMember())) {
				propertyConfigHashtable.put(decode(""),
						new FileLayerPropertyConfig());
				propertyConfigHashtable.put(decode(""),
						new WebStorageConfig());
			}
		}
		if ((BUServer.isStandaloneServer()) || (BUServer.isClusterMember())
				|| (BUServer.isClusterStandby()))
			propertyConfigHashtable.put(decode(""),
					new LicensePropertyConfig());
		if (BUServer.isClusterMember()) {
			propertyConfigHashtable.put(decode(""),
					new ClusterAuthPropertyConfig());
		}
		// The server category is present in every role; a put with an existing key would replace
		// the earlier config.
		propertyConfigHashtable.put(decode(""), new ServerPropertyConfig());
		if (FeatureFlags.isEnabled()) {
			propertyConfigHashtable.put(decode(""),
					new ExtendedServerPropertyConfig());
		}
	}

	public static Object[] getAvailableCategories() {
		// Returns a new array of category names in natural String order.
		Object[] keySetObjects = propertyConfigHashtable.keySet().toArray();
		Arrays.sort(keySetObjects);
		return keySetObjects;
	}

	public static PropertyConfig getPropertyConfig(String categoryName) {
		return (PropertyConfig) propertyConfigHashtable.get(categoryName);
	}

	public static Collection getConfigOptions(String categoryName) {
		if ((null != categoryName)
				&& (propertyConfigHashtable.containsKey(categoryName)))
			return ((PropertyConfig) propertyConfigHashtable.get(categoryName))
					.getConfigOptions();
		else {
			// Callers get a new, empty list instead of null.
			return new ArrayList();
		}

	}

	/**
	 * Throws when the category is null or unknown, or when the category has no option of that
	 * name.
	 */
	public static ConfigOption getConfigOption(String categoryName,
			String optionName) throws OMNotFoundException {
		ConfigOption co = null;
		if ((null != categoryName)
				&& (propertyConfigHashtable.containsKey(categoryName))) {
			co = ((PropertyConfig) propertyConfigHashtable.get(categoryName))
					.getConfigOption(optionName);
		}
		if (null == co) {
			throw Peer.getOMNFE();
		}
		return co;
	}

	public static void applyProperties(String categoryName,
			Properties properties, Hashtable errors) {
		if ((null != categoryName)
				&& (propertyConfigHashtable.containsKey(categoryName))) {
			((PropertyConfig) propertyConfigHashtable.get(categoryName))
					.applyProperties(properties, errors);
			if (PropertyConfig.spinCount == 0)
				return;
		}
		// Reached for a null or unknown category; the message includes the name as given, so a
		// null name appears as "null".
		errors.put(STRINGS[3], "" + categoryName + STRINGS[4]);
	}

	public static void initProperties() {
		if (System.getProperties().containsKey(STRINGS[1])) {
			// Clearing the stored values first means each initConfigOption call then finds no
			// stored entry and falls back to its default.
			ConfigOptionProperties.getInstance().removeAll();
			logger.warn(STRINGS[2]);
		}

		// With null arguments and parameter types, reflection looks up and invokes a no-argument
		// method.
		callMethodOnAll(STRINGS[0], null, null);
	}

	private static void callMethodOnAll(String methodName, Object[] args,
			Class[] argClasses) {
		boolean spin = PropertyConfig.spinCount != 0;

		// Categories are visited in the Hashtable's own enumeration order, which is unspecified,
		// so no category may depend on another being initialised first.
		for (Enumeration e = propertyConfigHashtable.keys(); e
				.hasMoreElements();) {
			callMethodOnCategory((String) e.nextElement(), methodName, args,
					argClasses);
			if (spin)
				break;
		}
	}

	private static void callMethodOnCategory(String categoryName,
			String methodName, Object[] args, Class[] argClasses) {
		Method method = null;
		PropertyConfig pc = (PropertyConfig) propertyConfigHashtable
				.get(categoryName);
		if (logger.isDebugEnabled())
			logger.debug(STRINGS[11] + methodName + STRINGS[10]
					+ categoryName + STRINGS[9]);
		if (null != pc)
			try {
				// getDeclaredMethod sees only methods declared by the concrete class, not
				// inherited ones. A class that does not declare the method raises
				// NoSuchMethodException, which is caught below.
				method = pc.getClass().getDeclaredMethod(methodName,
						argClasses);
				method.invoke(pc, args);
			} catch (Exception e) {
				// Reflection failures are logged only when debug logging is enabled; otherwise
				// they pass silently.
				if (logger.isDebugEnabled())
					logger.error(STRINGS[8] + methodName + STRINGS[5]
							+ pc.getClass().getName(), e);
			}
		else
			if (logger.isDebugEnabled())
				logger.error(STRINGS[7] + categoryName + STRINGS[6]);
	}

	// Strings are stored XOR-encoded; a single-character string is masked once more.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x5c;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 35;
				break;
			case 1:
				key = 118;
				break;
			case 2:
				key = 73;
				break;
			case 3:
				key = 51;
				break;
			default:
				key = 92;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
