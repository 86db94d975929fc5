/*
 * Builds the XML-RPC servlet server with a type factory and extension setting that subclasses
 * choose, then hands each POST to it. A ServletException wrapping an XmlRpcException is logged and
 * answered with HTTP 500; any other ServletException propagates.
 */
package com.dalralin.util.xmlrpc;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

/**
 * An XML-RPC servlet whose subclasses choose the type factory, the extensions and the reply sent when a
 * request fails outside the handlers (the handlers' own failures are sent as XML-RPC faults).
 */
public class RpcServlet extends XmlRpcServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(RpcServlet.class.getName());

	@Override
	protected XmlRpcServletServer newXmlRpcServer(ServletConfig config) throws XmlRpcException {
		XmlRpcServletServer server = super.newXmlRpcServer(config);
		// Both settings are applied after super builds the server, so these hooks replace the
		// defaults; the cast on the next line requires the config to be an XmlRpcServerConfigImpl.
		server.setTypeFactory(newTypeFactory(server));
		((XmlRpcServerConfigImpl) server.getConfig()).setEnabledForExtensions(isEnabledForExtensions());
		return server;
	}

	protected TypeFactory newTypeFactory(XmlRpcServletServer server) {
		return new TypeFactoryImpl(server);
	}

	/**
	 * Extensions stay off unless a subclass overrides this.
	 */
	protected boolean isEnabledForExtensions() {
		return false;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		try {
			getXmlRpcServletServer().execute(request, response);
		} catch (ServletException e) {
			if (!(e.getRootCause() instanceof XmlRpcException)) {
				throw e;
			}
			sendXmlRpcException(response, (XmlRpcException) e.getRootCause());
		}
	}

	protected void sendXmlRpcException(HttpServletResponse response, XmlRpcException exception) throws IOException {
		logger.error("XML-RPC request failed: " + exception.getMessage(), exception);
		// Once the response is committed its status is already sent and sendError would throw
		// IllegalStateException, so then only the log records the failure.
		if (!response.isCommitted()) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
		}
	}
}
