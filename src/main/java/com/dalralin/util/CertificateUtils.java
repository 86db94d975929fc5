package com.dalralin.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The server's SSL key store and X.509 certificate parsing.
 */
public final class CertificateUtils {
	private CertificateUtils() {
	}

	/**
	 * Path of the key store holding the server's SSL key: the JDK's javax.net.ssl.keyStore setting,
	 * or the keytool default (.keystore in the user's home directory).
	 */
	public static String getKeystore() {
		String path = System.getProperty("javax.net.ssl.keyStore");
		// An empty property counts as unset, so the key store falls back to .keystore in the home
		// directory.
		if (path == null || path.length() == 0) {
			path = new File(System.getProperty("user.home"), ".keystore").getPath();
		}
		return path;
	}

	public static String getKeyStore() {
		return getKeystore();
	}

	/** Parses a PEM (or Base64/DER) X.509 certificate. */
	public static X509Certificate parseCertificate(String text) throws CertificateException {
		if (text == null || text.trim().length() == 0) {
			throw new CertificateException("No certificate text");
		}
		// Trimming keeps blank lines and spaces before the BEGIN line from reaching the parser;
		// characters outside ASCII turn into '?'.
		byte[] bytes = text.trim().getBytes(StandardCharsets.US_ASCII);
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(bytes));
	}
}
