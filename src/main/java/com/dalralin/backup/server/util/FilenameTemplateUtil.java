package com.dalralin.backup.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Names an archive file from a template and a date: %Y is the year, %y its
 * last two digits, %m the month, %d the day, %H the hour, %M the minute, %S
 * the second and %% a percent sign; all else is kept as it is.
 */
public class FilenameTemplateUtil {

	private static final String CODES = "YymdHMS";

	private static final String[] PATTERNS = { "yyyy", "yy", "MM", "dd", "HH", "mm", "ss" };

	public static String format(String template, Date date) {
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < template.length(); i++) {
			char c = template.charAt(i);
			// The index in CODES of the character after this one, or -1 at the end of the
			// template.
			int code = i + 1 < template.length() ? CODES.indexOf(template.charAt(i + 1)) : -1;
			// Ordinary characters and a trailing '%' are copied as they are.
			if (c != '%' || i + 1 == template.length()) {
				name.append(c);
			} else if (code >= 0) {
				// Each code is formatted on its own in the default time zone; i++ skips the code
				// letter.
				name.append(new SimpleDateFormat(PATTERNS[code]).format(date));
				i++;
			} else if (template.charAt(i + 1) == '%') {
				name.append('%');
				i++;
			} else {
				// An unknown code keeps its '%', and its letter is copied on the next pass, so
				// "%x" stays "%x".
				name.append(c);
			}
		}
		return name.toString();
	}
}
