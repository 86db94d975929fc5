/*
 * Checks the typed getters of Parameters over values stored as text and values set by the program.
 * Text is trimmed before it is parsed, a missing or unparseable value gives null or the given
 * default, and several values under one name give the first to getString and all of them to
 * getInts.
 */
package com.dalralin.util.web.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParametersTest {

	@Test
	public void typedGettersReadRequestText() {
		Parameters p = new Parameters();
		p.setString("n", " 42 ");
		p.setStrings("many", new String[] { "7", "8" });
		// getBoolean is true for "On" and false for other words such as abc.
		p.setString("on", "On");
		p.setString("word", "abc");

		assertEquals(Integer.valueOf(42), p.getInteger("n"));
		assertEquals(42, p.getInt("n", -1));
		assertEquals(Long.valueOf(42L), p.getLong("n"));
		assertEquals("7", p.getString("many"));
		assertArrayEquals(new int[] { 7, 8 }, p.getInts("many"));
		assertTrue(p.getBoolean("on"));
		assertEquals(Boolean.TRUE, p.getBool("on"));
		assertFalse(p.getBoolean("word"));
	}

	@Test
	public void absentOrMalformedValuesGiveTheDefaults() {
		Parameters p = new Parameters();
		p.setString("word", "abc");
		// 99999999999 is larger than Integer.MAX_VALUE, so getInteger gives null while getLong
		// still reads it.
		p.setString("big", "99999999999");

		assertNull(p.getString("none"));
		assertEquals("d", p.getString("none", "d"));
		assertEquals(-1, p.getInt("word", -1));
		assertNull(p.getInteger("big"));
		assertEquals(99999999999L, p.getLong("big", -1L));
		assertEquals(-5L, p.getLong("none", -5L));
		assertNull(p.getInts("word"));
		assertArrayEquals(new String[] { "x" }, p.getStrings("none", new String[] { "x" }));
		assertFalse(p.getBoolean("none"));
	}

	@Test
	public void valuesSetByTheProgramKeepTheirType() {
		Parameters p = new Parameters();
		// Values set by the program are read back through the same conversions: ints come back as
		// strings, a long as an Integer and a Boolean object as true.
		p.setInts("ints", new int[] { 1, -1 });
		p.setLong("id", 12L);
		p.setObject("flag", Boolean.TRUE);

		assertArrayEquals(new String[] { "1", "-1" }, p.getStrings("ints"));
		assertEquals(Integer.valueOf(12), p.getInteger("id"));
		assertTrue(p.getBoolean("flag"));
		assertTrue(p.containsKey("id"));
		p.remove("id");
		assertNull(p.getLong("id"));
	}
}
