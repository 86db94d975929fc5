package com.dalralin.backup.server.web.rpc;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Decides which certificate chains an SSL connection accepts: one set of checks for the certificates of
 * servers this side connects to, one for the certificates of clients that connect to this side.
 */
public class ConnectionPolicy implements X509TrustManager {
	/** Every certificate of the chain must be within its validity dates. */
	public static final int CHECK_DATES = 2;
	/** Every certificate must be signed by the next one, and the last must be self-signed. */
	public static final int CHECK_SIGNATURES = 4;

	private final int serverChecks;
	private final int clientChecks;

	/**
	 * Each argument is CHECK_ flags combined with '|'. With 0, a chain passes as long as it is not
	 * empty.
	 */
	public ConnectionPolicy(int serverChecks, int clientChecks) {
		this.serverChecks = serverChecks;
		this.clientChecks = clientChecks;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain, clientChecks);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain, serverChecks);
	}

	public X509Certificate[] getAcceptedIssuers() {
		// Names no issuers to the peer. Acceptance is decided only by check.
		return new X509Certificate[0];
	}

	protected void check(X509Certificate[] chain, int checks) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException("No certificate");
		}
		for (int i = 0; i < chain.length; i++) {
			if ((checks & CHECK_DATES) != 0) {
				// Validity is checked against the current time.
				chain[i].checkValidity();
			}
			if ((checks & CHECK_SIGNATURES) != 0) {
				// Each certificate is verified with the key of the next one. The last is verified
				// with its own key, so a chain of one certificate must be self-signed.
				X509Certificate issuer = i + 1 < chain.length ? chain[i + 1] : chain[i];
				try {
					chain[i].verify(issuer.getPublicKey());
				} catch (GeneralSecurityException e) {
					throw new CertificateException("Certificate " + chain[i].getSubjectX500Principal()
							+ " is not signed by " + issuer.getSubjectX500Principal(), e);
				}
			}
		}
	}
}
