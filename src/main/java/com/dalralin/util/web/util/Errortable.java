package com.dalralin.util.web.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  The errors of a request, by the name of the field each one concerns.
 */
public class Errortable extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;

	/**
	 *  Adds an error; a second error on the same field is appended to the first.
	 */
	public void addError(String field, String message) {
		String old = get(field);
		// Putting an existing key keeps its place in the LinkedHashMap, so fields stay in
		// first-error order; two errors read "first; second".
		put(field, old == null ? message : old + "; " + message);
	}

	/**
	 *  Lists the errors, one "field: message" a line.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Iterator<Map.Entry<String, String>> it = entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			sb.append(e.getKey()).append(": ").append(e.getValue());
			// No newline follows the last entry; an empty table gives an empty string.
			if (it.hasNext()) {
				sb.append('\n');
			}
		}
		return sb.toString();
	}
}
