/*
 * Checks how Errortable gathers form errors by field: a second error for a field is joined to the
 * first with "; ", putAll adds the entries of another Hashtable, and toString lists one field per
 * line in the order the fields were first added.
 */
package com.dalralin.util.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class ErrortableTest {

	@Test
	public void errorsOfAFieldAreKeptTogetherAndListed() {
		Errortable errors = new Errortable();
		assertTrue(errors.isEmpty());
		errors.addError("host", "No host given");
		errors.addError("set", "No such disk safe");
		errors.addError("host", "Host is disabled");
		Hashtable<String, String> more = new Hashtable<String, String>();
		more.put("mac", "No network interface");
		errors.putAll(more);

		assertEquals(3, errors.size());
		assertEquals("No host given; Host is disabled", errors.get("host"));
		assertEquals("host: No host given; Host is disabled\nset: No such disk safe\nmac: No network interface",
				errors.toString());
	}
}
