package com.dalralin.backup.server.web.mysql.tree;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.mysql.ActionUrlBuilder;
import com.dalralin.util.web.util.xml.TreeItem;

/**
 *  The base of the MySQL backup trees of a user and host: reads and builds the identifiers of the
 *  tree's nodes (see ActionUrlBuilder) and holds the attributes and images of its items.
 */
public class StateIdentifierParser {
	public static boolean flag;

	/** An item that can be opened. */
	public static final TreeItem.Attribute attrEnabled = new TreeItem.Attribute("child", "1");
	/** An item with nothing under it. */
	public static final TreeItem.Attribute attrDisabled = new TreeItem.Attribute("child", "0");
	/** An item that cannot be selected for a restore. */
	public static final TreeItem.Attribute attrLeaf = new TreeItem.Attribute("nocheckbox", "1");
	/** The item of the current recovery point. */
	public static final TreeItem.Attribute attrHighlight = new TreeItem.Attribute("style", "font-weight:bold");
	public static final String imageHost = "host.gif";
	public static final String imageSet = "set.gif";
	public static final String imageSetRoot = "database.gif";
	public static final String imageInstance = "instance.gif";
	public static final String imageIncremental = "incremental.gif";
	public static final String imageIncrementalGroup = "table.gif";

	protected User user;
	protected Host host;

	public StateIdentifierParser(User user, Host host) {
		this.user = user;
		this.host = host;
	}

	/**
	 *  Reads a node identifier.
	 *
	 *  @throws IllegalArgumentException if it does not have the five parts or a number part is not one
	 */
	public static ActionUrlBuilder parse(String identifier) {
		// A null identifier gives no parts and so fails the count check. The limit -1 keeps empty
		// trailing parts, so "a:1:2:3:" has five parts and fails on the empty number rather than
		// on the count.
		String[] parts = identifier == null ? new String[0]
				: identifier.split(String.valueOf(ActionUrlBuilder.SEPARATOR), -1);
		if (parts.length != 5) {
			throw new IllegalArgumentException("Not a MySQL tree node identifier: " + identifier);
		}
		ActionUrlBuilder id = new ActionUrlBuilder();
		try {
			// Each number part must parse as a long, and may be negative (-1 stands for none).
			id.setParams(parts[0], Long.parseLong(parts[1]), Long.parseLong(parts[2]), Long.parseLong(parts[3]),
					Long.parseLong(parts[4]));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a MySQL tree node identifier: " + identifier, e);
		}
		return id;
	}

	/**
	 * Each Long is unboxed, so a null argument throws NullPointerException.
	 */
	protected String buildUrl(Long setId, String instanceId, Long subIndex, Long databaseIndex, Long tableIndex) {
		ActionUrlBuilder id = new ActionUrlBuilder();
		id.setParams(instanceId, setId.longValue(), subIndex.longValue(), databaseIndex.longValue(),
				tableIndex.longValue());
		return id.getUrl();
	}
}
