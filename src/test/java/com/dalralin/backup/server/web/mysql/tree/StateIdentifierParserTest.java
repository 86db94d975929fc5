/*
 * Checks that the identifier ActionUrlBuilder.getUrl builds from an instance, set, sub index,
 * database index and table index parses back through StateIdentifierParser. The round trip is
 * tested both directly and on the id of a table item that MySQLBackupTree adds to a Tree.
 * Malformed identifiers must raise IllegalArgumentException: null, empty, four or six
 * colon-separated parts, a non-numeric part, or an empty last part.
 */
package com.dalralin.backup.server.web.mysql.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.web.mysql.ActionUrlBuilder;
import com.dalralin.util.web.util.xml.Tree;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class StateIdentifierParserTest {

	@Test
	public void identifierOfATableReadsBack() {
		ActionUrlBuilder id = new ActionUrlBuilder();
		id.setParams("0b0c6e1e-8d2f-4b51-9a8a-1c2d3e4f5a6b", 4L, 77L, 2L, 9L);
		ActionUrlBuilder read = StateIdentifierParser.parse(id.getUrl());

		assertEquals("0b0c6e1e-8d2f-4b51-9a8a-1c2d3e4f5a6b", read.getInstanceId());
		assertEquals(4L, read.getSetId());
		assertEquals(77L, read.getSubIndex());
		assertEquals(2L, read.getDatabaseIndex());
		assertEquals(9L, read.getTableIndex());
	}

	@Test
	public void tableNodeOfTheXmlTreeCarriesItsIdentifier() throws Exception {
		ActionUrlBuilder parent = new ActionUrlBuilder();
		// The parent carries table index -1; the added node takes database 2 and table 9 from
		// addXmlNode's arguments.
		parent.setParams("inst", 4L, 77L, 2L, -1L);
		Tree tree = new Tree(parent.getUrl());
		new MySQLBackupTree(null, null).addXmlNode(parent, tree, Long.valueOf(2L), Long.valueOf(9L), "orders", false, 1);

		Element item = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(tree.toString().getBytes(StandardCharsets.UTF_8)))
				.getElementsByTagName("item").item(0);
		ActionUrlBuilder read = StateIdentifierParser.parse(item.getAttribute("id"));
		assertEquals("inst", read.getInstanceId());
		assertEquals(77L, read.getSubIndex());
		assertEquals(2L, read.getDatabaseIndex());
		assertEquals(9L, read.getTableIndex());
		// The node's text is the table name given to addXmlNode.
		assertEquals("orders", item.getAttribute("text"));
		// child "0": the table item has nothing below it to expand.
		assertEquals("0", item.getAttribute("child"));
		assertEquals(StateIdentifierParser.imageIncrementalGroup, item.getAttribute("im0"));
	}

	@Test
	public void malformedIdentifiersAreRefused() {
		String[] bad = { null, "", "i:1:2:3", "i:1:2:3:4:5", "i:1:x:3:4", "i:1:2:3:" };
		for (String id : bad) {
			try {
				StateIdentifierParser.parse(id);
				fail("accepted " + id);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
