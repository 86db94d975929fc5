/*
 * Wraps an SSL socket factory so that its sockets get the chosen keep-alive setting. Each
 * createSocket overload passes its arguments unchanged to the wrapped factory and runs the result
 * through configure. The cipher suite lists come straight from the wrapped factory.
 */
package com.dalralin.util.web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket helpers.
 */
public final class SslSockets {
	private SslSockets() {
	}

	/**
	 * An SSL socket factory that sets TCP keep-alive on every socket it makes, so a peer that goes away
	 * during a long call is noticed.
	 */
	public static class SocketFactoryWrapper extends SSLSocketFactory {
		private final SSLSocketFactory factory;
		private final boolean keepAlive;

		public SocketFactoryWrapper(SSLSocketFactory factory, boolean keepAlive) {
			this.factory = factory;
			this.keepAlive = keepAlive;
		}

		/**
		 * Keep-alive is set whether keepAlive is true or false, so false turns it off explicitly
		 * instead of leaving the default. setKeepAlive can throw SocketException, an IOException,
		 * which reaches the caller.
		 */
		private Socket configure(Socket socket) throws IOException {
			socket.setKeepAlive(keepAlive);
			return socket;
		}

		@Override
		public Socket createSocket() throws IOException {
			return configure(factory.createSocket());
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			// This layered form wraps an already connected socket; autoClose decides whether
			// closing the SSL socket also closes that one, per the standard contract.
			return configure(factory.createSocket(socket, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return configure(factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return configure(factory.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return configure(factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
				throws IOException {
			return configure(factory.createSocket(address, port, localAddress, localPort));
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return factory.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return factory.getSupportedCipherSuites();
		}
	}
}
