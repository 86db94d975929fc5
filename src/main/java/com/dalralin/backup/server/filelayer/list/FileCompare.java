package com.dalralin.backup.server.filelayer.list;

import java.util.Comparator;

/** Orders file-list entries for display: directories first, then by name, ignoring case. */
public class FileCompare implements Comparator {
	public int compare(Object a, Object b) {
		ListFile left = (ListFile) a;
		ListFile right = (ListFile) b;
		if (left.isDirectory() != right.isDirectory()) {
			return left.isDirectory() ? -1 : 1;
		}
		// A missing name sorts as empty, ahead of named entries of the same kind.
		String l = left.getName() != null ? left.getName() : "";
		String r = right.getName() != null ? right.getName() : "";
		int c = l.compareToIgnoreCase(r);
		// Names equal but for case fall back to a case-sensitive order, so distinct names never
		// compare as 0.
		return c != 0 ? c : l.compareTo(r);
	}
}
