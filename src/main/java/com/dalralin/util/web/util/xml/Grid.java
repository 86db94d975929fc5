/*
 * Builds a grid document by collecting rows and writing them in the order added, between an XML
 * declaration and a rows element. Each row supplies its own element text.
 */
package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *  A grid document: its rows in order. toString() gives the XML.
 */
public class Grid implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<GridRow> rows = new ArrayList<GridRow>();

	public void addRow(GridRow row) {
		rows.add(row);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
		for (GridRow row : rows) {
			sb.append(row.toString());
		}
		return sb.append("</rows>").toString();
	}
}
