/*
 * Decides whether a configuration value is acceptable and converts memory sizes between bytes and
 * a unit form. getValidator picks a subclass or this class for an option type and stamps the type
 * on it afterwards. isValidValue and isValidDisplayValue then branch on that type and report
 * failures through check, which stores the reason in errorMessage. Callers should read
 * getErrorMessage right after a validation call, because the next call overwrites it.
 */
package com.dalralin.backup.server.properties.validation;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.util.InvalidArgumentException;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Checks the values of a configuration option by its type and converts between the stored value
 * and the value shown and entered in the web interface. Numeric bounds apply when min < max.
 */
public class ConfigOptionValidator implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String[] BOOLEAN_VALUES = { "true", "false" };
	private static final String[] LOG_LEVELS = { "ALL", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF" };
	/**
	 * The index of each entry is its power of 1024: index 0 is plain bytes, index 2 ("M") is
	 * 1024^2.
	 */
	private static final String[] MEMORY_UNITS = { "", "K", "M", "G", "T" };
	private static final String IP_ADDRESS = "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	private static final Pattern IP_ADDRESS_PATTERN = Pattern.compile(IP_ADDRESS);
	private static final Pattern IP_ADDRESS_LIST_PATTERN = Pattern.compile(IP_ADDRESS + "([\\s,]+" + IP_ADDRESS
			+ ")*");
	/**
	 * The lookahead limits the whole name to 1 to 253 characters. Each dot-separated label has 1
	 * to 63 letters, digits or hyphens and neither starts nor ends with a hyphen. Labels may be
	 * all digits, so a dotted IPv4 address also matches.
	 */
	private static final Pattern HOST_NAME_PATTERN = Pattern
			.compile("(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");
	/**
	 * Digits, optional spaces, an optional unit letter and an optional B, ignoring case, so "512
	 * mb", "4G" and "100" all match.
	 */
	private static final Pattern MEMORY_PATTERN = Pattern.compile("(\\d+)\\s*([KMGT]?)B?", Pattern.CASE_INSENSITIVE);

	/**
	 * Left at 0 by the constructor and set only by getValidator, so a validator created any other
	 * way has no real type.
	 */
	private int configOptionType;
	/**
	 * Holds the reason for the last failure recorded through check, or null after a pass recorded
	 * through check.
	 */
	private String errorMessage;

	protected ConfigOptionValidator() {
	}

	/** The validator for an option type of {@link ConfigOption}. */
	public static ConfigOptionValidator getValidator(int configOptionType) throws InvalidArgumentException {
		ConfigOptionValidator validator;
		// Both log-level option types share one predefined list, and the types in the long case
		// group share this class, which handles them by type in isValidValue.
		switch (configOptionType) {
		case ConfigOption.SYSLOG_FACILITY_TYPE:
			validator = new SyslogFacilityConfigOptionValidator();
			break;
		case ConfigOption.LOGGER_LEVEL_TYPE:
		case ConfigOption.LOG_MSG_FILTER_LEVEL:
			validator = new PredefinedStringConfigOptionValidator(LOG_LEVELS);
			break;
		case ConfigOption.PRIVATE_KEY_TYPE:
			validator = new MultiLineConfigOptionValidator();
			break;
		case ConfigOption.CERTIFICATE_TYPE:
			validator = new X509CertificateConfigOptionValidator();
			break;
		case ConfigOption.DEFAULT_RESULTS_PER_PAGE_TYPE:
			validator = new DefaultResultsPerPageConfigOptionValidator();
			break;
		case ConfigOption.BOOLEAN_TYPE:
		case ConfigOption.STRING_TYPE:
		case ConfigOption.NUMBER_TYPE:
		case ConfigOption.DOUBLE_TYPE:
		case ConfigOption.OPTIONAL_NUMBER_TYPE:
		case ConfigOption.OPTIONAL_STRING_TYPE:
		case ConfigOption.MEMORY_TYPE:
		case ConfigOption.IP_ADDRESS_TYPE:
		case ConfigOption.HOST_NAME_TYPE:
		case ConfigOption.LOGO_TYPE:
		case ConfigOption.MULTIPLE_IP_ADDRESS_TYPE:
			validator = new ConfigOptionValidator();
			break;
		default:
			throw new InvalidArgumentException("Unknown configuration option type " + configOptionType);
		}
		// The type is set after the switch, so subclasses need no type argument in their
		// constructors.
		validator.configOptionType = configOptionType;
		return validator;
	}

	public int getConfigOptionType() {
		return configOptionType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/** Checks a stored value; on failure the reason is kept as the error message. */
	public boolean isValidValue(String value, long min, long max) {
		// A null value is treated as the empty string, and surrounding whitespace is ignored for
		// every type.
		String v = value == null ? "" : value.trim();
		switch (getConfigOptionType()) {
		case ConfigOption.BOOLEAN_TYPE:
			return check(v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false"), "must be true or false");
		case ConfigOption.OPTIONAL_STRING_TYPE:
			// Returns without calling check, as the empty case of OPTIONAL_NUMBER_TYPE also does,
			// so errorMessage keeps whatever the previous validation left in it.
			return true;
		case ConfigOption.OPTIONAL_NUMBER_TYPE:
			return v.length() == 0 || isValidNumber(v, min, max);
		case ConfigOption.NUMBER_TYPE:
		case ConfigOption.LOGO_TYPE:
		case ConfigOption.MEMORY_TYPE:
			// Memory values are checked in bytes here, so their bounds are in bytes too.
			return isValidNumber(v, min, max);
		case ConfigOption.DOUBLE_TYPE:
			try {
				double d = Double.parseDouble(v);
				// Bounds are inclusive and are ignored when min >= max. With min 0 and max 0, for
				// example, any number passes.
				return check(min >= max || (d >= min && d <= max), "must be between " + min + " and " + max);
			} catch (NumberFormatException e) {
				return check(false, "must be a number");
			}
		case ConfigOption.IP_ADDRESS_TYPE:
			return check(IP_ADDRESS_PATTERN.matcher(v).matches(), "must be an IP address");
		case ConfigOption.MULTIPLE_IP_ADDRESS_TYPE:
			return check(IP_ADDRESS_LIST_PATTERN.matcher(v).matches(), "must be a list of IP addresses");
		case ConfigOption.HOST_NAME_TYPE:
			return check(HOST_NAME_PATTERN.matcher(v).matches(), "must be a host name or IP address");
		default:
			// STRING_TYPE and any other type that reaches here only need a non-blank value.
			return check(v.length() > 0, "must not be empty");
		}
	}

	private boolean isValidNumber(String v, long min, long max) {
		try {
			long n = Long.parseLong(v);
			// Long.parseLong rejects fractions and out-of-range digits, so "1.5" fails as not a
			// whole number. With min 1 and max 100, "0" fails with the range message.
			return check(min >= max || (n >= min && n <= max), "must be between " + min + " and " + max);
		} catch (NumberFormatException e) {
			return check(false, "must be a whole number");
		}
	}

	/**
	 * Records the outcome and returns it, so each branch can return the result of check directly.
	 */
	protected final boolean check(boolean valid, String message) {
		setErrorMessage(valid ? null : message);
		return valid;
	}

	public boolean isValidDisplayValue(String displayValue, long min, long max) {
		// For a memory option an unparseable entry converts to null, which would otherwise be
		// checked as empty and produce only the whole-number message.
		String stored = displayValueToStoredValue(displayValue);
		if (stored == null && displayValue != null && displayValue.trim().length() > 0) {
			return check(false, "is not a valid amount of memory");
		}
		// Bounds apply to the converted stored value, so "2K" is checked as 2048.
		return isValidValue(stored, min, max);
	}

	/** A memory size in bytes is shown in the largest unit (K, M, G, T) that divides it. */
	public String storedValueToDisplayValue(String value) {
		// Non-memory types and null pass through unchanged.
		if (getConfigOptionType() != ConfigOption.MEMORY_TYPE || value == null) {
			return value;
		}
		try {
			long bytes = Long.parseLong(value.trim());
			int unit = 0;
			// Dividing stops at the first remainder or at "T". For example 3145728 becomes 3072
			// and then 3, giving "3M", while 1536 stays "1536". The bytes != 0 test keeps 0 as "0"
			// instead of running on to "0T".
			while (bytes != 0 && bytes % 1024 == 0 && unit < MEMORY_UNITS.length - 1) {
				bytes /= 1024;
				unit++;
			}
			return bytes + MEMORY_UNITS[unit];
		} catch (NumberFormatException e) {
			// A stored value that is not a number is shown as it is.
			return value;
		}
	}

	/** A memory size entered with a unit (K, M, G, T; an optional B) is stored in bytes; null if it is none. */
	public String displayValueToStoredValue(String displayValue) {
		if (getConfigOptionType() != ConfigOption.MEMORY_TYPE || displayValue == null) {
			return displayValue;
		}
		java.util.regex.Matcher m = MEMORY_PATTERN.matcher(displayValue.trim());
		if (!m.matches()) {
			return null;
		}
		long bytes = Long.parseLong(m.group(1));
		String unit = m.group(2).toUpperCase();
		// Multiplies by 1024 once per step until the unit's index is reached, so "2G" is
		// multiplied three times and becomes 2147483648. An empty unit skips the loop and leaves
		// plain bytes.
		for (int i = 1; i < MEMORY_UNITS.length && unit.length() > 0; i++) {
			bytes *= 1024;
			if (MEMORY_UNITS[i].equals(unit)) {
				break;
			}
		}
		return Long.toString(bytes);
	}

	/** The values a user can choose from, or null when the value is typed in. */
	public String[] getPossibleDisplayValues() {
		// The array is cloned so that a caller cannot alter the shared constant. Every other type
		// returns null and is typed in.
		return getConfigOptionType() == ConfigOption.BOOLEAN_TYPE ? BOOLEAN_VALUES.clone() : null;
	}
}
