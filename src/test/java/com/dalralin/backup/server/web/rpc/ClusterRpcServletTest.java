/*
 * Starts one plain-HTTP server for the whole class and checks calls made through RpcHandler
 * proxies against it. startServer builds a KeyStoreLocations whose listener factories give an HTTP
 * listener on a port found by freePort and no SSL listener, and stopServer stops it after the last
 * test. client puts together an RpcClient for a port, path, password and extensions flag, with
 * RecordsTypeFactory as its type factory; RecordsTypeFactoryTest reuses both freePort and client.
 * The tests check that the password the first test sends is answered, that a wrong one fails, and
 * that a call to a port with no server fails as the handler's chosen exception kind.
 */
package com.dalralin.backup.server.web.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.web.rpc.test.Echo;
import com.dalralin.util.xmlrpc.RpcClient;
import com.dalralin.util.xmlrpc.RpcExceptions;
import com.dalralin.util.xmlrpc.RpcHandler;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.ServerSocket;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;

/** The cluster RPC servlet served by KeyStoreLocations (plain HTTP here), called through RpcHandler proxies. */
public class ClusterRpcServletTest {
	private static KeyStoreLocations server;
	private static int port;

	/** A client method whose failures are object-model failures, like the PeerClient interfaces. */
	public interface Lookup {
		String find(String name) throws OMNotFoundException, OMException;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// The port is found before the server is built because the anonymous subclass's
		// createHttpListener reads this static field when the server starts.
		port = freePort();
		server = new KeyStoreLocations(null) {
			@Override
			protected SocketListener createHttpListener() {
				return buildHttpListener(port);
			}

			@Override
			protected SslListener createSslListener() {
				// No SSL listener is made, so the server listens only on the HTTP port, which the
				// client URLs reach with http.
				return null;
			}
		};
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// server can bind that port.
		ServerSocket socket = new ServerSocket(0);
		int free = socket.getLocalPort();
		socket.close();
		return free;
	}

	static RpcClient client(int port, String path, String password, boolean extensions) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://localhost:" + port + path));
		// the cluster credentials are hidden strings of the first commit, empty at run time
		config.setBasicUserName("");
		config.setBasicPassword(password);
		// The extensions flag is set on the client config; RecordsTypeFactoryTest uses false here
		// to see how values travel without the extensions.
		config.setEnabledForExtensions(extensions);
		RpcClient client = new RpcClient();
		client.setConfig(config);
		// The type factory is given the client, so every client built here reads and writes values
		// through RecordsTypeFactory.
		client.setTypeFactory(new RecordsTypeFactory(client));
		return client;
	}

	@Test
	public void echoIsAnsweredWithTheClusterCredentialsAndRefusedWithAWrongPassword() throws Exception {
		Echo echo = (Echo) new RpcHandler(client(port, "/", "", true)).getClient(Echo.class);
		assertEquals("hello node", echo.echo("hello node"));

		Echo intruder = (Echo) new RpcHandler(client(port, "/", "wrong", true)).getClient(Echo.class);
		try {
			intruder.echo("hello node");
			fail("a wrong password was accepted");
		} catch (UndeclaredThrowableException e) {
			assertTrue(e.getUndeclaredThrowable() instanceof XmlRpcException);
		}
	}

	@Test
	public void anUnreachableServerFailsAsTheHandlersFailureKindNotAsNotFound() throws Exception {
		// A new freePort has no server listening, so the call cannot connect; with
		// RpcExceptions.OM_EXCEPTION the handler reports this as an OMException rather than
		// OMNotFoundException, and the message names the method find.
		Lookup lookup = (Lookup) new RpcHandler(client(freePort(), "/", "", true), RpcExceptions.OM_EXCEPTION)
				.getClient(Lookup.class);
		try {
			lookup.find("host");
			fail("the call reached no server");
		} catch (OMException e) {
			assertTrue(e.getMessage().contains("find"));
		}
	}
}
