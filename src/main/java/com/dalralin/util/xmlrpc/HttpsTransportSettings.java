package com.dalralin.util.xmlrpc;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Settings of the HTTPS connections an XML-RPC client opens. The peer is authenticated by the trust
 * manager of the client's socket factory (a connection policy or a pinned public key), not by the host
 * name in its certificate, so the host name check accepts every name.
 */
public class HttpsTransportSettings {
	/**
	 * Every host name passes, so the peer is checked only by the trust manager described above.
	 */
	private HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	public HostnameVerifier getHostnameVerifier() {
		return hostnameVerifier;
	}
}
