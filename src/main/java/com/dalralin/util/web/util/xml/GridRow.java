/*
 * Holds one grid row and writes it as a row element: the escaped id, then the user data entries,
 * then one cell element per added cell, each in the order added.
 */
package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *  A row of a grid document: an id, user data and cells (already escaped by the caller).
 */
public class GridRow implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	/**
	 * Insertion order fixes the output order; a repeated name replaces the value but keeps its
	 * first position.
	 */
	private final Map<String, String> userData = new LinkedHashMap<String, String>();
	private final List<String> cells = new ArrayList<String>();

	public GridRow(String id) {
		this.id = id;
	}

	public void addUserData(String name, String value) {
		userData.put(name, value);
	}

	public void addUserData(String name, long value) {
		userData.put(name, Long.toString(value));
	}

	public void addCell(String value) {
		// A null cell becomes an empty cell element instead of the text null.
		cells.add(value == null ? "" : value);
	}

	public void addCell(long value) {
		cells.add(Long.toString(value));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<row id=\"").append(TreeItem.escape(id)).append("\">");
		TreeItem.appendUserData(sb, userData);
		for (String cell : cells) {
			sb.append("<cell>").append(cell).append("</cell>");
		}
		return sb.append("</row>").toString();
	}
}
