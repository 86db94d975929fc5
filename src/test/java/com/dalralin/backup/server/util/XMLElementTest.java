/*
 * Checks that a value with double quotes still gives an attribute string that begins with its
 * name.
 */
package com.dalralin.backup.server.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XMLElementTest {
	@Test
	public void attributeWithAQuoteKeepsItsName() {
		String attribute = XMLElement.createAttributeString("title", "say \"hi\"");
		assertTrue(attribute, attribute.startsWith("title="));
	}
}
