package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 *  An item of a browser tree document: an id, a label (already escaped by the caller), an image,
 *  attributes, user data and child items. toString() gives its XML element.
 */
public class TreeItem implements TreeItemContainer, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 *  An attribute of an item element.
	 */
	public static class Attribute implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String name;
		private final String value;

		public Attribute(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	private final String id;
	private final String label;
	private String image;
	/**
	 * Insertion order is kept, and a replaced attribute keeps the place of the one it replaced.
	 */
	private final Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
	private final Map<String, String> userData = new LinkedHashMap<String, String>();
	private final List<TreeItem> children = new ArrayList<TreeItem>();

	public TreeItem(String id, String label) {
		this.id = id;
		this.label = label;
	}

	/**
	 *  Sets the image of the item in each of its states.
	 */
	public void setImageAttribute(String image) {
		this.image = image;
	}

	/**
	 *  Adds an attribute; a later one of the same name replaces the earlier.
	 */
	public void addAttribute(Attribute attribute) {
		attributes.put(attribute.name, attribute);
	}

	public void addUserData(String name, String value) {
		userData.put(name, value);
	}

	public void addUserData(String name, long value) {
		userData.put(name, Long.toString(value));
	}

	public void addChild(TreeItem item) {
		children.add(item);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	static String escape(String s) {
		// Null becomes an empty string, so a missing id, image or value is written as nothing, not
		// as the text "null".
		return StringEscapeUtils.escapeXml(s == null ? "" : s);
	}

	static void appendUserData(StringBuilder sb, Map<String, String> userData) {
		for (Map.Entry<String, String> e : userData.entrySet()) {
			sb.append("<userdata name=\"").append(escape(e.getKey())).append("\">").append(escape(e.getValue()))
					.append("</userdata>");
		}
	}

	static void appendItems(StringBuilder sb, List<TreeItem> items) {
		for (TreeItem item : items) {
			sb.append(item.toString());
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A null label gives an empty text attribute. The label is appended without escaping.
		sb.append("<item id=\"").append(escape(id)).append("\" text=\"").append(label == null ? "" : label).append('"');
		if (image != null) {
			// The same escaped image is written as im0, im1 and im2, one for each state of the
			// item.
			sb.append(" im0=\"").append(escape(image)).append("\" im1=\"").append(escape(image)).append("\" im2=\"")
					.append(escape(image)).append('"');
		}
		for (Attribute a : attributes.values()) {
			// Only the value is escaped; the name is written as given.
			sb.append(' ').append(a.name).append("=\"").append(escape(a.value)).append('"');
		}
		sb.append('>');
		// User data come before the child items, and both come inside this item's element.
		appendUserData(sb, userData);
		appendItems(sb, children);
		return sb.append("</item>").toString();
	}
}
