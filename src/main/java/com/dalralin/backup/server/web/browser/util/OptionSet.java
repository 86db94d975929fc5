/*
 * Holds the options of one tree in an EnumSet that starts empty: add records an option, contains
 * tests one, and containsAny reports whether at least one of several is set.
 */
package com.dalralin.backup.server.web.browser.util;

import java.io.Serializable;
import java.util.EnumSet;

/**
 *  The options of a file browser tree. The flags start as false.
 */
public class OptionSet implements Serializable {
	private static final long serialVersionUID = 1L;
	public static boolean shortCircuit;
	public static boolean flag;

	private final EnumSet<FileBrowserTreeOption> options = EnumSet.noneOf(FileBrowserTreeOption.class);

	public void add(FileBrowserTreeOption option) {
		options.add(option);
	}

	public boolean contains(FileBrowserTreeOption option) {
		return options.contains(option);
	}

	/**
	 * Stops at the first match; an empty argument gives false.
	 */
	public boolean containsAny(EnumSet<FileBrowserTreeOption> any) {
		for (FileBrowserTreeOption option : any) {
			if (options.contains(option)) {
				return true;
			}
		}
		return false;
	}
}
