package com.dalralin.util.key;

import java.util.Base64;

/**
 * The text form of licence data that is sent by hand (an offline activation request):
 * Base64 in lines of 76 characters.
 */
public final class KeyEncoder {
	private KeyEncoder() {
	}

	public static String encode(byte[] data) {
		// The MIME encoder breaks lines with CRLF and adds none after the last line.
		return Base64.getMimeEncoder().encodeToString(data);
	}
}
