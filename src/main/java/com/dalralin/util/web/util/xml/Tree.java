package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *  A browser tree document: the items under the node of the given id. toString() gives the XML.
 */
public class Tree implements TreeItemContainer, Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final List<TreeItem> items = new ArrayList<TreeItem>();

	public Tree(String id) {
		this.id = id;
	}

	public void addChild(TreeItem item) {
		items.add(item);
	}

	@Override
	public String toString() {
		// The declaration must come before the root element; items follow in the order they were
		// added.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<tree id=\"").append(TreeItem.escape(id)).append("\">");
		TreeItem.appendItems(sb, items);
		return sb.append("</tree>").toString();
	}
}
