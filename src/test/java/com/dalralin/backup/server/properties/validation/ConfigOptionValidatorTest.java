/*
 * Builds a ConfigOption with a type and bounds, then asks it to validate raw values and display
 * values; the type selects the validator, which getValidator also looks up by type code. Cases
 * cover numbers within bounds, address lists, host names, memory sizes with a unit suffix, fixed
 * value lists, a certificate and an unknown type. After each check the option holds an error
 * message only if the value was refused.
 */
package com.dalralin.backup.server.properties.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.util.InvalidArgumentException;

import org.junit.Test;

/** The validation of option values, through {@link ConfigOption}. */
public class ConfigOptionValidatorTest {
	private static ConfigOption option(int type, long min, long max) throws InvalidArgumentException {
		ConfigOption option = new ConfigOption("option", null, "description", "category", min, max);
		option.setConfigOptionType(type);
		return option;
	}

	@Test
	public void numbersMustBeWholeAndWithinTheBounds() throws Exception {
		ConfigOption option = option(ConfigOption.NUMBER_TYPE, 1, 100);
		// The upper bound itself is accepted.
		assertTrue(option.isValidValue("100"));
		assertNull(option.getErrorMessage());
		assertFalse(option.isValidValue("101"));
		assertNotNull(option.getErrorMessage());
		assertFalse(option.isValidDisplayValue("ten"));
		// The optional number type accepts an empty value.
		assertTrue(option(ConfigOption.OPTIONAL_NUMBER_TYPE, 1, 100).isValidValue(""));
	}

	@Test
	public void addressesAndNamesFollowTheirSyntax() throws Exception {
		assertTrue(option(ConfigOption.IP_ADDRESS_TYPE, 0, 0).isValidValue("192.0.2.10"));
		// An octet of 300 is out of range, so the whole value is refused.
		assertFalse(option(ConfigOption.IP_ADDRESS_TYPE, 0, 0).isValidValue("192.0.2.300"));
		// Several addresses may be given, separated by a comma and a space.
		assertTrue(option(ConfigOption.MULTIPLE_IP_ADDRESS_TYPE, 0, 0).isValidValue("192.0.2.1, 198.51.100.2"));
		assertTrue(option(ConfigOption.HOST_NAME_TYPE, 0, 0).isValidValue("backup-1.example.com"));
		// A leading hyphen and an underscore both break host-name syntax.
		assertFalse(option(ConfigOption.HOST_NAME_TYPE, 0, 0).isValidValue("-bad_name"));
	}

	@Test
	public void memoryIsShownInItsLargestUnitAndStoredInBytes() throws Exception {
		ConfigOption option = option(ConfigOption.MEMORY_TYPE, 0, 1L << 40);
		assertTrue(option.isValidDisplayValue("512M"));
		option.setDisplayValue("512M");
		// 512M is stored as 512 << 20 = 536870912 bytes, and shown again as 512M, its largest
		// whole unit.
		assertEquals(Long.toString(512L << 20), option.getValue());
		assertEquals("512M", option.getDisplayValue());
		assertFalse(option.isValidDisplayValue("lots"));
	}

	@Test
	public void predefinedValuesAreTheOnlyOnesAccepted() throws Exception {
		ConfigOption option = option(ConfigOption.DEFAULT_RESULTS_PER_PAGE_TYPE, 0, 0);
		// The option offers exactly the validator's list of allowed values.
		assertEquals(DefaultResultsPerPageConfigOptionValidator.VALID_RESULTS_PER_PAGE_VALUES.length,
				option.getPossibleDisplayValues().length);
		assertTrue(option.isValidValue("20"));
		// 21 is not in the allowed list, so it is refused even though it is a number.
		assertFalse(option.isValidValue("21"));
		assertTrue(option(ConfigOption.LOGGER_LEVEL_TYPE, 0, 0).isValidValue("warn"));
		assertFalse(option(ConfigOption.BOOLEAN_TYPE, 0, 0).isValidValue("maybe"));
	}

	@Test
	public void aCertificateThatDoesNotParseIsRefused() throws Exception {
		ConfigOption option = option(ConfigOption.CERTIFICATE_TYPE, 0, 0);
		// PEM markers around text that is not a certificate are not enough, and a blank value is
		// refused too.
		assertFalse(option.isValidValue("-----BEGIN CERTIFICATE-----\nnot a certificate\n-----END CERTIFICATE-----"));
		assertFalse(option.isValidValue(" "));
	}

	@Test(expected = InvalidArgumentException.class)
	public void anUnknownTypeHasNoValidator() throws Exception {
		// Type code 99 has no validator, so the lookup throws InvalidArgumentException.
		ConfigOptionValidator.getValidator(99);
	}
}
