// Stands in for org.apache.xmlrpc.client.XmlRpcSunHttpsTransportFactory (not in Apache XML-RPC 3.1.3): HTTPS transports over java.net with a given SSL socket factory.
package org.apache.xmlrpc.client;

import com.dalralin.util.xmlrpc.HttpsTransportSettings;
import com.dalralin.util.xmlrpc.RpcClient;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.xmlrpc.XmlRpcRequest;

public class XmlRpcSunHttpsTransportFactory extends XmlRpcTransportFactoryImpl {
	private final HttpsTransportSettings settings;
	private final SSLSocketFactory socketFactory;

	public XmlRpcSunHttpsTransportFactory(XmlRpcClient client, HttpsTransportSettings settings,
			SSLSocketFactory socketFactory) {
		super(client);
		this.settings = settings;
		this.socketFactory = socketFactory;
	}

	public XmlRpcTransport getTransport() {
		return new XmlRpcSunHttpTransport(getClient()) {
			@Override
			protected URLConnection newURLConnection(URL url) throws IOException {
				URLConnection connection = super.newURLConnection(url);
				if (connection instanceof HttpsURLConnection) {
					HttpsURLConnection https = (HttpsURLConnection) connection;
					https.setSSLSocketFactory(socketFactory);
					https.setHostnameVerifier(settings.getHostnameVerifier());
				}
				return connection;
			}

			@Override
			protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
				super.initHttpHeaders(request);
				if (getClient() instanceof RpcClient && !((RpcClient) getClient()).isKeepAlive()) {
					setRequestHeader("Connection", "close");
				}
			}
		};
	}
}
