package com.dalralin.backup.server.web.rpc;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Accepts only a peer whose certificate holds the given public key (the key a cluster node registered
 * with), after the checks of its connection policy.
 */
public class PublicKeyTrustManager extends ConnectionPolicy {
	private final PublicKey publicKey;

	public PublicKeyTrustManager(int checks, PublicKey publicKey) {
		// Server and client chains get the same checks.
		super(checks, checks);
		this.publicKey = publicKey;
	}

	@Override
	protected void check(X509Certificate[] chain, int checks) throws CertificateException {
		super.check(chain, checks);
		// super.check has already rejected an empty chain, so chain[0] exists and is the peer's
		// own certificate. A null key rejects every peer.
		if (publicKey == null || !publicKey.equals(chain[0].getPublicKey())) {
			throw new CertificateException("Certificate " + chain[0].getSubjectX500Principal()
					+ " does not hold the peer's public key");
		}
	}
}
