/*
 * Runs real XML-RPC calls to a small Values handler through two servlets on one server, to see how
 * RecordsTypeFactory treats values with the extensions off and on. ValuesServlet installs
 * RecordsTypeFactory on the server side and maps the handler name Values to the Values class;
 * ExtensionsServlet differs only in turning the extensions on. startServer mounts the two under
 * /off/ and /on/ on an HTTP-only KeyStoreLocations, taking freePort and client from
 * ClusterRpcServletTest. With the extensions on, a Records list comes back equal and keeps its
 * total; with them off, long values come back as Double and Records cannot be sent.
 */
package com.dalralin.backup.server.web.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.om.Records;
import com.dalralin.util.xmlrpc.RpcHandlerMapping;
import com.dalralin.util.xmlrpc.RpcServlet;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

/** RecordsTypeFactory on both ends of real XML-RPC calls, with the extensions off (/off) and on (/on). */
public class RecordsTypeFactoryTest {
	private static KeyStoreLocations server;
	private static int port;

	/**
	 * Each method returns what it was given, or a long, so a test sees how the type of a value
	 * survives the round trip.
	 */
	public static class Values {
		public Records records(Records records) {
			return records;
		}

		public double number(double number) {
			return number;
		}

		public long length(String text) {
			return text.length();
		}
	}

	public static class ValuesServlet extends RpcServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected TypeFactory newTypeFactory(XmlRpcServletServer server) {
			// The server uses the same type factory as the clients built by
			// ClusterRpcServletTest.client, so both ends read and write Records the same way.
			return new RecordsTypeFactory(server);
		}

		@Override
		protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
			RpcHandlerMapping mapping = new RpcHandlerMapping();
			// Calls name a method as Values.<method>, for example Values.records.
			mapping.registerHandler("Values", Values.class);
			return mapping;
		}
	}

	public static class ExtensionsServlet extends ValuesServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean isEnabledForExtensions() {
			return true;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		port = ClusterRpcServletTest.freePort();
		server = new KeyStoreLocations(null) {
			@Override
			protected ServletHandler createServletHandler() {
				ServletHandler handler = new ServletHandler();
				// Servlets are registered by class name and created by the servlet container, so
				// both must be public static classes with no-argument constructors.
				handler.addServlet("off", "/off/*", ValuesServlet.class.getName());
				handler.addServlet("on", "/on/*", ExtensionsServlet.class.getName());
				return handler;
			}

			@Override
			protected SocketListener createHttpListener() {
				return buildHttpListener(port);
			}

			@Override
			protected SslListener createSslListener() {
				return null;
			}
		};
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void recordsTravelWholeWithTheExtensionsOn() throws Exception {
		Records<String> records = new Records<String>();
		records.add("host1");
		records.add("host2");
		// A total of 7, unlike the list's size of two, shows that the total travels apart from the
		// elements.
		records.setTotalRecordsAvailable(7);
		Object back = ClusterRpcServletTest.client(port, "/on/", "", true).execute("Values.records",
				new Object[] { records });
		assertTrue(back instanceof Records);
		assertEquals(records, back);
		assertEquals(7, ((Records) back).getTotalRecordsAvailable());
	}

	@Test
	public void withTheExtensionsOffLongsGoAsDoublesAndRecordsAreRefused() throws Exception {
		Object length = ClusterRpcServletTest.client(port, "/off/", "", false).execute("Values.length",
				new Object[] { "abcd" });
		// Values.length returns a long, which without the extensions reaches the client as a
		// Double: "abcd" gives 4.0.
		assertEquals(Double.valueOf(4), length);
		Object number = ClusterRpcServletTest.client(port, "/off/", "", false).execute("Values.number",
				new Object[] { Long.valueOf(5000000000L) });
		assertEquals(Double.valueOf(5000000000L), number);
		try {
			ClusterRpcServletTest.client(port, "/off/", "", false).execute("Values.records",
					new Object[] { new Records<String>() });
			fail("Records were sent without the extensions");
		} catch (XmlRpcException e) {
			// refused by the client's type factory
		}
	}
}
