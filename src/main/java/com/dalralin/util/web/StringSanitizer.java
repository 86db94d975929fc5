package com.dalralin.util.web;

/**
 *  Makes text safe to show in an HTML page.
 */
public class StringSanitizer {

	/**
	 *  Drops the control characters (other than tab, line feed and carriage return)
	 *  and the markup characters of a text; null stays null.
	 */
	public static String sanitizeForHtmlOutput(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// DEL counts as a control character too. For example "a<b>" plus a bell character plus
			// "c" becomes "abc"; all other characters pass unchanged.
			if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == 0x7f || c == '<' || c == '>') {
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
