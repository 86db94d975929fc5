/*
 * Accepts a multi-line option value only if it passes the parent's multi-line checks with the same
 * bounds and then parses as a certificate through CertificateUtils. If parsing throws
 * CertificateException, the validator sets a fixed error message and returns false.
 */
package com.dalralin.backup.server.properties.validation;

import com.dalralin.util.CertificateUtils;

import java.security.cert.CertificateException;

public class X509CertificateConfigOptionValidator extends MultiLineConfigOptionValidator {
	private static final long serialVersionUID = 1L;

	private static final String invalidCertificateMessage = decode("");

	@Override
	public boolean isValidValue(final String value, final long min, final long max) {
		// If the parent rejects the value, this returns false without trying to parse it and
		// without setting this class's message.
		if (!super.isValidValue(value, min, max))
			return false;

		try {
			CertificateUtils.parseCertificate(value);
			return true;
		} catch (CertificateException e) {
		}

		setErrorMessage(invalidCertificateMessage);
		return false;
	}

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 7;
				break;
			case 1:
				key = 46;
				break;
			case 2:
				key = 106;
				break;
			case 3:
				key = 56;
				break;
			default:
				key = 99;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
