/*
 * Builds Apache XML-RPC clients that reach cluster servers over HTTPS with client keys from a key
 * store, and wraps them in RpcHandler objects. createConfigWithTimeout supplies the URL,
 * credentials and timeout, createSocketFactoryFromKeyStoreWithFlag the TLS socket factory, and
 * createSslClientWithTimeout joins them with RecordsTypeFactory. One lazily built client is shared
 * through getSharedClient, guarded by the class lock together with keepAlive, while
 * createWebService and the createSecureService variants build a new client on each call.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.web.SslSockets.SocketFactoryWrapper;
import com.dalralin.util.xmlrpc.HttpsTransportSettings;
import com.dalralin.util.xmlrpc.RpcExceptions;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpsTransportFactory;

public class ServerRpcClients {

	/**
	 * Constants for URL parts, credentials, messages, a property name and algorithm names;
	 * assigned by the static block near the end of the class, so it is still null for any
	 * initializer that runs before that block.
	 */
	private static final String[] strings;

	private static Logger log = Logger.getLogger(ServerRpcClients.class.getName());
	public static final int SECONDS_PER_DAY = 86400;
	/**
	 * Always true; every config copies it, which lets RecordsTypeFactory send Records and Long
	 * values through the extension serializers.
	 */
	private static final boolean ENABLED_FLAG;
	static {
		ENABLED_FLAG = true;
	}

	/**
	 * Reply timeout in milliseconds, read as an integer system property with a default of 600000
	 * (ten minutes); Integer.getInteger falls back to the default when the property is missing or
	 * not a number. The property name is decoded inline because strings is still null when this
	 * initializer runs.
	 */
	private static final int DEFAULT_TIMEOUT_MS = Integer.getInteger(xorString(xorChars("")), 600000);

	/**
	 * Shared client behind getSharedClient, created on first use and touched only inside
	 * synchronized methods.
	 */
	private static com.dalralin.util.xmlrpc.RpcClient client = null;
	/**
	 * Applied on every getSharedClient call, so a value set before the client exists still takes
	 * effect.
	 */
	private static boolean keepAlive = true;
	public static boolean sharedConfig = false;

	public static URL buildUrl(String address, int port, String path, boolean secure) throws ServerException {
		URL url = null;
		try {
			url = new URL(strings[11] + (secure ? "" : "") + strings[10] + address + "" + port + path);
		} catch (MalformedURLException e) {
			throw new ServerException(strings[9], e);
		}
		return url;
	}

	public static XmlRpcClientConfigImpl createConfig(String address, int port, String path, boolean secure)
			throws ServerException {
		return createConfigWithTimeout(address, port, path, secure, DEFAULT_TIMEOUT_MS);
	}

	public static XmlRpcClientConfigImpl createConfigWithTimeout(String address, int port, String path, boolean secure,
			int timeoutMs) throws ServerException {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();

		config.setServerURL(buildUrl(address, port, path, secure));

		if (log.isDebugEnabled()) {
			log.info(strings[4] + config.getServerURL());
		}
		// Every config carries the same basic-auth user and password constants; strings[3] is also
		// the key store password in createSocketFactory and createDefaultKeyManagerFactory.
		config.setBasicUserName(strings[5]);
		config.setBasicPassword(strings[3]);
		config.setEnabledForExtensions(ENABLED_FLAG);
		if (timeoutMs < 0) {
			timeoutMs = 0;
		}
		config.setReplyTimeout(timeoutMs);

		return config;
	}

	public static com.dalralin.util.xmlrpc.RpcClient createClient(String address, int port, String path,
			TrustManager trustManager) throws ServerException {
		return createClientWithTimeout(address, port, path, DEFAULT_TIMEOUT_MS, trustManager);
	}

	public static com.dalralin.util.xmlrpc.RpcClient createClientWithTimeout(String address, int port, String path,
			int timeoutMs, TrustManager trustManager) throws ServerException {
		// Builds the TLS socket factory from the default key store with the given trust manager,
		// then continues as createSslClientWithTimeout.
		return createSslClientWithTimeout(address, port, path, timeoutMs, createSocketFactory(trustManager));
	}

	public static com.dalralin.util.xmlrpc.RpcClient createSslClient(String address, int port, String path,
			SSLSocketFactory sslSocketFactory) throws ServerException {
		return createSslClientWithTimeout(address, port, path, DEFAULT_TIMEOUT_MS, sslSocketFactory);
	}

	public static com.dalralin.util.xmlrpc.RpcClient createSslClientWithTimeout(String address, int port, String path,
			int timeoutMs, SSLSocketFactory sslSocketFactory) throws ServerException {
		// The config is always built with secure set to true; the type factory and the HTTPS
		// transport, which uses the caller's socket factory, are attached after setConfig.
		XmlRpcClientConfigImpl config = createConfigWithTimeout(address, port, path, true, timeoutMs);
		com.dalralin.util.xmlrpc.RpcClient client = new com.dalralin.util.xmlrpc.RpcClient();
		client.setConfig(config);
		client.setTypeFactory(new RecordsTypeFactory(client));
		client.setTransportFactory(
				new XmlRpcSunHttpsTransportFactory(client, new HttpsTransportSettings(), sslSocketFactory));

		return client;
	}

	public static synchronized com.dalralin.util.xmlrpc.RpcClient getSharedClient() throws ServerException {
		// The address is read from the cluster properties on every call, so a changed property is
		// picked up by the next call.
		String address = ClusterProperties.getInstance().getProperty(strings[1], null);
		if (address == null) {
			throw new ServerException(strings[2]);
		}

		String path = strings[0];
		// The first call builds the client with signature and date checks; later calls keep that
		// client and its socket factory but replace its config, refreshing only URL, credentials
		// and timeout.
		if (client == null) {
			client = createClient(address, KeyStoreLocations.CLUSTER_RPC_SSL_PORT, path, new ConnectionPolicy(ConnectionPolicy.CHECK_SIGNATURES, ConnectionPolicy.CHECK_DATES));
			client.setDescription(strings[2]);
			if (sharedConfig) {
				client.setConfig(createConfig(address, KeyStoreLocations.CLUSTER_RPC_SSL_PORT, path, true));
			}
		} else {
			client.setConfig(createConfig(address, KeyStoreLocations.CLUSTER_RPC_SSL_PORT, path, true));
		}
		client.setKeepAlive(keepAlive);
		return client;
	}

	/**
	 * Stores the flag for a client created later and pushes it to the shared client if one already
	 * exists.
	 */
	public static synchronized void setKeepAlive(boolean flag) {
		keepAlive = flag;
		if (client != null) {
			client.setKeepAlive(flag);
		}
	}

	public static SSLSocketFactory createSocketFactory(TrustManager trustManager) throws ServerException {
		String keyStoreLocation = KeyStoreLocations.getDefaultKeyStorePath();
		String pass = strings[3];

		return createSocketFactoryFromKeyStoreWithFlag(trustManager, keyStoreLocation, pass, true);
	}

	public static SSLSocketFactory createFlaggedSocketFactory(TrustManager trustManager, boolean flag)
			throws ServerException {
		String keyStoreLocation = KeyStoreLocations.getDefaultKeyStorePath();
		String pass = strings[3];

		return createSocketFactoryFromKeyStoreWithFlag(trustManager, keyStoreLocation, pass, flag);
	}

	public static SSLSocketFactory createSocketFactoryFromKeyStore(TrustManager trustManager, String keyStoreLocation,
			String pass) throws ServerException {
		return createSocketFactoryFromKeyStoreWithFlag(trustManager, keyStoreLocation, pass, true);
	}

	/**
	 * Creates a TLS context of type strings[15] from the key store's keys and the optional trust
	 * manager, then wraps its socket factory with flag. Any failure, such as a missing key store
	 * file or a wrong password, is rethrown as ServerException.
	 */
	public static SSLSocketFactory createSocketFactoryFromKeyStoreWithFlag(TrustManager trustManager,
			String keyStoreLocation, String pass, boolean flag) throws ServerException {
		try {
			SSLContext context = SSLContext.getInstance(strings[15]);
			TrustManager[] trustManagers = null;
			// A null trust manager leaves the array null, which SSLContext.init treats as a
			// request for the platform default trust managers.
			if (trustManager != null) {
				trustManagers = new TrustManager[] { trustManager };
			}
			KeyManagerFactory keyManagerFactory = createKeyManagerFactory(keyStoreLocation, pass);
			context.init(keyManagerFactory.getKeyManagers(), trustManagers, new SecureRandom());
			if (log.isDebugEnabled()) {
				SSLSessionContext sc = context.getServerSessionContext();
				log.debug(strings[13] + sc.getSessionTimeout());
			}

			return new SocketFactoryWrapper(context.getSocketFactory(), flag);
		} catch (Exception e) {
			throw new ServerException(strings[14], e);
		}
	}

	public static KeyManagerFactory createDefaultKeyManagerFactory() throws ServerException {
		return createKeyManagerFactory(KeyStoreLocations.getDefaultKeyStorePath(), strings[3]);
	}

	public static KeyManagerFactory createKeyManagerFactory(String keyStoreFileLocation, String password)
			throws ServerException {
		try {
			// One password both opens the key store and unlocks the keys inside it; store type and
			// key manager algorithm come from strings[6] and strings[8].
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(strings[8]);
			KeyStore keyStore = KeyStore.getInstance(strings[6]);
			File file = new File(keyStoreFileLocation);
			keyStore.load(new FileInputStream(file), password.toCharArray());
			keyManagerFactory.init(keyStore, password.toCharArray());
			return keyManagerFactory;
		} catch (Exception e) {
			throw new ServerException(strings[7], e);
		}
	}

	/**
	 * Each service method below wraps the shared client in an RpcHandler; they differ in the
	 * second handler argument and, where the declared exception differs, turn a ServerException
	 * from getSharedClient into that domain exception.
	 */
	public static com.dalralin.util.xmlrpc.RpcHandler createService() throws ServerException {
		return new com.dalralin.util.xmlrpc.RpcHandler(getSharedClient());
	}

	public static com.dalralin.util.xmlrpc.RpcHandler createOmService() throws OMException {
		try {
			return new com.dalralin.util.xmlrpc.RpcHandler(getSharedClient(), RpcExceptions.OM_EXCEPTION);
		} catch (ServerException e) {
			throw new OMException(e);
		}
	}

	public static com.dalralin.util.xmlrpc.RpcHandler createKeyService() throws KeyException {
		try {
			com.dalralin.util.xmlrpc.RpcHandler handler = new com.dalralin.util.xmlrpc.RpcHandler(getSharedClient(), 1);
			return handler;
		} catch (ServerException e) {
			throw new KeyException(e);
		}
	}

	public static com.dalralin.util.xmlrpc.RpcHandler createCronService() throws CronException {
		try {
			return new com.dalralin.util.xmlrpc.RpcHandler(getSharedClient(), RpcExceptions.CRON_EXCEPTION);
		} catch (ServerException e) {
			throw new CronException(e);
		}
	}

	public static com.dalralin.util.xmlrpc.RpcHandler createDefaultService() throws ServerException {
		return new com.dalralin.util.xmlrpc.RpcHandler(getSharedClient(), RpcExceptions.SERVER_EXCEPTION);
	}

	/**
	 * Builds a new, unshared client on fixed port 8082 whose ConnectionPolicy is given CHECK_DATES
	 * and 0.
	 */
	public static com.dalralin.util.xmlrpc.RpcHandler createWebService(String address) throws ServerException {
		return new com.dalralin.util.xmlrpc.RpcHandler(
				createClient(address, 8082, strings[12], new ConnectionPolicy(ConnectionPolicy.CHECK_DATES, 0)), RpcExceptions.WEB_SERVICE_EXCEPTION);
	}

	public static com.dalralin.util.xmlrpc.RpcHandler createSecureService(String address, PublicKey publicKey)
			throws ServerException {
		// Builds a new client per call whose trust manager is bound to the given public key;
		// createSecureServiceForKey below behaves identically.
		return new com.dalralin.util.xmlrpc.RpcHandler(
				createClient(address, KeyStoreLocations.CLUSTER_RPC_SSL_PORT, strings[0], new PublicKeyTrustManager(ConnectionPolicy.CHECK_DATES | ConnectionPolicy.CHECK_SIGNATURES, publicKey)), RpcExceptions.SERVER_EXCEPTION);
	}

	public static com.dalralin.util.xmlrpc.RpcHandler createSecureServiceForKey(String address, PublicKey publicKey)
			throws ServerException {
		return new com.dalralin.util.xmlrpc.RpcHandler(
				createClient(address, KeyStoreLocations.CLUSTER_RPC_SSL_PORT, strings[0], new PublicKeyTrustManager(ConnectionPolicy.CHECK_DATES | ConnectionPolicy.CHECK_SIGNATURES, publicKey)), RpcExceptions.SERVER_EXCEPTION);
	}

	static {
		strings = new String[] { xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
				xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
				xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
				xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
				xorString(xorChars("")) };
	}

	// First decoding step: single-character constants get their only char flipped.
	private static char[] xorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length >= 2) {
			return c;
		}
		if (c.length == 0) {
			return c;
		}
		c[0] = (char) (c[0] ^ 0x4c);
		return c;
	}

	// Second decoding step: XOR with a repeating five-value key.
	private static String xorString(char[] c) {
		// The mask cycles every five characters; e.g. index 7 gives 7 % 5 = 2, so mask 64. XOR
		// undoes itself, so the same key applied twice returns the input.
		for (int i = 0; i < c.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 56;
				break;
			case 1:
				mask = 81;
				break;
			case 2:
				mask = 64;
				break;
			case 3:
				mask = 34;
				break;
			default:
				mask = 76;
				break;
			}
			c[i] = (char) (c[i] ^ mask);
		}
		// intern returns the pooled canonical instance, so equal constants share one String
		// object.
		return new String(c).intern();
	}
}
