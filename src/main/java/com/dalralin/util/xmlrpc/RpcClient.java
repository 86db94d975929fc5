package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcHttpClientConfig;

/**
 * An XML-RPC client with a description (named in failures) and a choice of persistent HTTP connections.
 */
public class RpcClient extends XmlRpcClient {
	private String description;
	/**
	 * Persistent connections stay on unless turned off.
	 */
	private boolean keepAlive = true;

	public String getDescription() {
		// With no description, the server URL names the client ("null" if none is set). Other
		// config types give null.
		if (description == null && getClientConfig() instanceof XmlRpcHttpClientConfig) {
			return String.valueOf(((XmlRpcHttpClientConfig) getClientConfig()).getServerURL());
		}
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}
}
