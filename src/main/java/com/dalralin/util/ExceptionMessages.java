package com.dalralin.util;

/**
 * Readable one-line descriptions of exceptions for logs and error pages.
 */
public final class ExceptionMessages {
	private ExceptionMessages() {
	}

	/**
	 * The message of the throwable followed by the messages of its causes that add something,
	 * separated by ": ". A throwable without a message is named by its class.
	 */
	public static String describe(Throwable t) {
		if (t == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		String previous = null;
		// The walk ends at a null cause or at a throwable that is its own cause.
		for (Throwable cur = t; cur != null; cur = cur.getCause() == cur ? null : cur.getCause()) {
			String text = cur.getMessage();
			if (text == null || text.trim().length() == 0) {
				text = cur.getClass().getSimpleName();
			}
			// a wrapper made with new X(cause) repeats the cause's toString()
			if (previous != null && previous.contains(text)) {
				// previous stays at the last text kept. Example: an outer message
				// "java.io.IOException: disk full" hides its cause's "disk full".
				continue;
			}
			if (sb.length() > 0) {
				sb.append(": ");
			}
			sb.append(text);
			previous = text;
		}
		return sb.toString();
	}

	public static String format(Throwable t) {
		return describe(t);
	}

	public static String summarize(Throwable t) {
		return describe(t);
	}

	public static String toMessage(Throwable t) {
		return describe(t);
	}

	public static String getMessage(Throwable t) {
		return describe(t);
	}
}
