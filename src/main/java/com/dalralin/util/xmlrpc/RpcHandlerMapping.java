package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;

/**
 * Maps "handlerName.method" to the public methods of the handler classes; the handler name is usually
 * the name of the interface the clients call through.
 */
public class RpcHandlerMapping extends PropertyHandlerMapping {

	public void registerHandler(String handlerName, Class handlerClass) throws XmlRpcException {
		// The public methods of handlerClass become callable as handlerName.methodName.
		addHandler(handlerName, handlerClass);
	}
}
