package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.CertificateUtils;
import com.dalralin.util.ServerException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

/**
 * An XML-RPC server of this node on its own Jetty server, with its SSL key in a key store. As it stands
 * it serves the cluster RPC (ClusterRpcServlet, every path) over SSL on port 8083, where the other nodes'
 * ServerRpcClients connect; a subclass (the service-provider API server) chooses its own servlet and
 * listeners.
 */
public class KeyStoreLocations {
	public static final int CLUSTER_RPC_SSL_PORT = 8083;
	/** The JDK setting of the key store password, beside the key store setting CertificateUtils reads. */
	public static final String KEY_STORE_PASSWORD_PROPERTY = "javax.net.ssl.keyStorePassword";

	private static Logger logger = Logger.getLogger(KeyStoreLocations.class.getName());

	private final String keystorePath;
	private HttpServer server;

	public KeyStoreLocations(String keystorePath) {
		this.keystorePath = keystorePath;
	}

	/** The key store of this server's SSL key, which its RPC clients also present. */
	public static String getDefaultKeyStorePath() {
		return CertificateUtils.getKeyStore();
	}

	protected ServletHandler createServletHandler() {
		ServletHandler servletHandler = new ServletHandler();
		servletHandler.addServlet(ClusterRpcServlet.class.getSimpleName(), "/*", ClusterRpcServlet.class.getName());
		return servletHandler;
	}

	protected SocketListener createHttpListener() {
		// No plain HTTP listener by default. A subclass returns one to also serve without SSL.
		return null;
	}

	protected SslListener createSslListener() {
		// Servers this side connects to are checked for signatures, and connecting clients only
		// for dates. Clients are not required to present a certificate.
		return buildSslListener(CLUSTER_RPC_SSL_PORT, keystorePath, new ConnectionPolicy(
				ConnectionPolicy.CHECK_SIGNATURES, ConnectionPolicy.CHECK_DATES), false);
	}

	protected SocketListener buildHttpListener(int port) {
		SocketListener listener = new SocketListener();
		listener.setPort(port);
		return listener;
	}

	/** An SSL listener with the key of the key store, accepting peers by the connection policy. */
	protected SslListener buildSslListener(int port, final String keystore, final ConnectionPolicy policy,
			boolean needClientAuth) {
		SslListener listener = new SslListener() {
			@Override
			protected SSLServerSocketFactory createFactory() throws Exception {
				// The password comes from the JDK property, and an unset property means an empty
				// one. The same password opens the store and its keys.
				char[] password = System.getProperty(KEY_STORE_PASSWORD_PROPERTY, "").toCharArray();
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				InputStream in = new FileInputStream(keystore);
				try {
					keyStore.load(in, password);
				} finally {
					in.close();
				}
				// The key managers present the key of this store to peers.
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keyStore, password);
				SSLContext context = SSLContext.getInstance("TLS");
				// The connection policy decides which peer chains are accepted.
				context.init(keyManagers.getKeyManagers(), new TrustManager[] { policy }, new SecureRandom());
				return context.getServerSocketFactory();
			}
		};
		listener.setPort(port);
		listener.setKeystore(keystore);
		listener.setNeedClientAuth(needClientAuth);
		return listener;
	}

	/** Builds the listeners and the servlet context, and starts them. */
	public synchronized void start() throws ServerException {
		// A second start while a server is running does nothing.
		if (server != null) {
			return;
		}
		HttpServer httpServer = new HttpServer();
		try {
			SocketListener httpListener = createHttpListener();
			if (httpListener != null) {
				httpServer.addListener(httpListener);
			}
			SslListener sslListener = createSslListener();
			if (sslListener != null) {
				httpServer.addListener(sslListener);
			}
			HttpContext context = httpServer.addContext("/");
			context.addHandler(createServletHandler());
			httpServer.start();
		} catch (Exception e) {
			// The half-started server is stopped so its listeners release their ports before the
			// failure is reported.
			stop(httpServer);
			throw new ServerException("Could not start " + getClass().getSimpleName(), e);
		}
		// server is set only after a full start, so after a failure stop() finds nothing and
		// start() can be tried again.
		server = httpServer;
		logger.info("Started " + getClass().getSimpleName());
	}

	public synchronized void stop() {
		if (server != null) {
			stop(server);
			server = null;
		}
	}

	private void stop(HttpServer httpServer) {
		try {
			httpServer.stop();
		} catch (InterruptedException e) {
			// Restores the interrupt status, which the thrown InterruptedException cleared.
			Thread.currentThread().interrupt();
		}
	}
}
