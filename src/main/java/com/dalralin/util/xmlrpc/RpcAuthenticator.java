/*
 * Lets the XML-RPC server's authentication hook decide from the user name and password, a decision
 * that subclasses make.
 */
package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.AbstractReflectiveHandlerMapping.AuthenticationHandler;

/**
 * Authorizes each XML-RPC request by the HTTP basic credentials it was sent with.
 */
public abstract class RpcAuthenticator implements AuthenticationHandler {

	public boolean isAuthorized(XmlRpcRequest request) throws XmlRpcException {
		// The cast expects the request to have come over HTTP; any other config type throws
		// ClassCastException.
		XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
		return isAuthorized(config.getBasicUserName(), config.getBasicPassword());
	}

	public abstract boolean isAuthorized(String username, String password) throws XmlRpcException;
}
