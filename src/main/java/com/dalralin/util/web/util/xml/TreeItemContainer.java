package com.dalralin.util.web.util.xml;

/**
 *  A node of a browser tree document that holds tree items.
 */
public interface TreeItemContainer {
	/**
	 * Both Tree and TreeItem take children, so items are added the same way at any depth.
	 */
	void addChild(TreeItem item);
}
