/*
 * Builds the XML-RPC server for the service-provider API. Values are converted by
 * RecordsTypeFactory, and each handler class is registered under a name. The request-specific
 * processor factory creates a fresh handler for every call and, before any API method runs, binds
 * it to the HTTP basic-auth user name through loadUser.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.web.rpc.RecordsTypeFactory;
import com.dalralin.backup.server.web.rpc.UserAuthenticator;
import com.dalralin.util.ServerException;
import com.dalralin.util.xmlrpc.RpcExceptions;
import com.dalralin.util.xmlrpc.RpcHandlerMapping;
import com.dalralin.util.xmlrpc.RpcServlet;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory.RequestSpecificProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

/**
 * The service-provider API: HostApi, VolumeApi, DiskSafeApi, UserApi, MySQLInstanceApi and BackupTaskApi,
 * for super users (UserAuthenticator). Each request gets a new handler that acts as the request's user.
 */
public class RpcServiceProviderApiServlet extends RpcServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected TypeFactory newTypeFactory(XmlRpcServletServer server) {
		return new RecordsTypeFactory(server);
	}

	@Override
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
		RpcHandlerMapping handlerMapping = new RpcHandlerMapping();
		// Overriding getRequestProcessor hooks the moment the library creates a handler, so the
		// user can be loaded into that instance.
		handlerMapping.setRequestProcessorFactoryFactory(new RequestSpecificProcessorFactoryFactory() {
			@Override
			protected Object getRequestProcessor(Class handlerClass, XmlRpcRequest request) throws XmlRpcException {
				// The superclass call builds the new handler instance for this request.
				Object handler = super.getRequestProcessor(handlerClass, request);
				// The cast requires every registered class to extend BaseApi; registering any
				// other class would fail here with a ClassCastException.
				try {
					((BaseApi) handler).loadUser(((XmlRpcHttpRequestConfig) request.getConfig()).getBasicUserName());
				} catch (ServerException e) {
					// Turns the ServerException into an XML-RPC fault that keeps its class and
					// message, so the client sees why its user was refused.
					throw RpcExceptions.create(e.getClass(), e.getMessage(), e);
				}
				return handler;
			}
		});
		handlerMapping.registerHandler(HostApi.class.getSimpleName(), HostApi.class);
		handlerMapping.registerHandler(VolumeApi.class.getSimpleName(), VolumeApi.class);
		handlerMapping.registerHandler(DiskSafeApi.class.getSimpleName(), DiskSafeApi.class);
		handlerMapping.registerHandler(UserApi.class.getSimpleName(), UserApi.class);
		// These two handlers are registered under their HANDLER_NAME constants rather than their
		// simple class names, so clients call them by that name.
		handlerMapping.registerHandler(MySQLInstanceApi.HANDLER_NAME, MySQLInstanceApi.class);
		handlerMapping.registerHandler(BackupTaskApi.HANDLER_NAME, BackupTaskApi.class);
		handlerMapping.setAuthenticationHandler(new UserAuthenticator());
		return handlerMapping;
	}
}
