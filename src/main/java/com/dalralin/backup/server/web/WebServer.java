/*
 * Builds and runs the embedded Jetty HTTP server. start() first initialises the Velocity template
 * engine, then opens an SSL listener, a plain HTTP listener or both from system properties, and
 * mounts three contexts that share one request log: one for the servlet, one serving static files
 * with expiry handling, and a root context that forwards paths. After a successful start() the
 * object is published in the static instance field. The protected restart and apply methods later
 * push changed PropertyConfig values into the live listeners, session handler and request log.
 * Property names, paths and messages come from the strings table, which the static initialiser
 * fills before any other member can run.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.RuntimeEnvironment;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.web.handler.ErrorHandler;
import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;
import com.dalralin.util.CertificateUtils;
import com.dalralin.util.web.ConfigurableExpiryHandler;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.VelocityLogger;

import java.io.File;
import java.security.SecureRandom;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.app.Velocity;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.http.NCSARequestLog;
import org.mortbay.jetty.servlet.HashSessionManager;
import org.mortbay.jetty.servlet.ServletHandler;

public class WebServer {

	private static Logger log = Logger.getLogger(WebServer.class.getName());

	/**
	 * Table of property names, paths, messages and handler keys, filled at class load; each use
	 * refers to an entry by index, so reordering entries changes behaviour wherever those indices
	 * appear.
	 */
	private static final String[] strings;
	public static final String serverName;
	public static final String dataDirName;
	public static final boolean enabledFlag = true;
	public static final boolean disabledFlag = false;
	public static final String defaultPrefix = "";
	public static final String servletPath;
	public static final String servletClassName = R1Servlet.class.getName();
	public static final String velocityLoggerClassName = VelocityLogger.class.getName();
	/**
	 * 52428800 = 50 × 1024 × 1024, i.e. 50 MiB; start() publishes it as a system property in
	 * decimal form.
	 */
	public static final Long maxUploadSize = 52428800L;
	public static final String velocityLogPath;
	public static final String emptyPath = "";
	public static final String velocityTemplatePath;
	/**
	 * Passed unchanged to every SSL listener, both the one made in start() and any made by
	 * restartSslConnector().
	 */
	public static final String[] cipherSuites;

	/**
	 * Static and so null until start() reaches its last line; a start() that fails leaves it as it
	 * was.
	 */
	public static WebServer instance;

	// decodes the string table when the class is loaded
	static {
		// Each value runs its literal through xorChars and then xorToString; no entry depends on
		// another, so their order here does not matter.
		servletPath = xorToString(xorChars(""));
		dataDirName = xorToString(xorChars(""));
		velocityLogPath = xorToString(xorChars(""));
		serverName = xorToString(xorChars(""));
		velocityTemplatePath = xorToString(xorChars(""));

		strings = new String[59];
		strings[0] = xorToString(xorChars(""));
		strings[1] = xorToString(xorChars(""));
		strings[2] = xorToString(xorChars(""));
		strings[3] = xorToString(xorChars(""));
		strings[4] = xorToString(xorChars(""));
		strings[5] = xorToString(xorChars(""));
		strings[6] = xorToString(xorChars(""));
		strings[7] = xorToString(xorChars(""));
		strings[8] = xorToString(xorChars(""));
		strings[9] = xorToString(xorChars(""));
		strings[10] = xorToString(xorChars(""));
		strings[11] = xorToString(xorChars(""));
		strings[12] = xorToString(xorChars(""));
		strings[13] = xorToString(xorChars(""));
		strings[14] = xorToString(xorChars(""));
		strings[15] = xorToString(xorChars(""));
		strings[16] = xorToString(xorChars(""));
		strings[17] = xorToString(xorChars(""));
		strings[18] = xorToString(xorChars(""));
		strings[19] = xorToString(xorChars(""));
		strings[20] = xorToString(xorChars(""));
		strings[21] = xorToString(xorChars(""));
		strings[22] = xorToString(xorChars(""));
		strings[23] = xorToString(xorChars(""));
		strings[24] = xorToString(xorChars(""));
		strings[25] = xorToString(xorChars(""));
		strings[26] = xorToString(xorChars(""));
		strings[27] = xorToString(xorChars(""));
		strings[28] = xorToString(xorChars(""));
		strings[29] = xorToString(xorChars(""));
		strings[30] = xorToString(xorChars(""));
		strings[31] = xorToString(xorChars(""));
		strings[32] = xorToString(xorChars(""));
		strings[33] = xorToString(xorChars(""));
		strings[34] = xorToString(xorChars(""));
		strings[35] = xorToString(xorChars(""));
		strings[36] = xorToString(xorChars(""));
		strings[37] = xorToString(xorChars(""));
		strings[38] = xorToString(xorChars(""));
		strings[39] = xorToString(xorChars(""));
		strings[40] = xorToString(xorChars(""));
		strings[41] = xorToString(xorChars(""));
		strings[42] = xorToString(xorChars(""));
		strings[43] = xorToString(xorChars(""));
		strings[44] = xorToString(xorChars(""));
		strings[45] = xorToString(xorChars(""));
		strings[46] = xorToString(xorChars(""));
		strings[47] = xorToString(xorChars(""));
		strings[48] = xorToString(xorChars(""));
		strings[49] = xorToString(xorChars(""));
		strings[50] = xorToString(xorChars(""));
		strings[51] = xorToString(xorChars(""));
		strings[52] = xorToString(xorChars(""));
		strings[53] = xorToString(xorChars(""));
		strings[54] = xorToString(xorChars(""));
		strings[55] = xorToString(xorChars(""));
		strings[56] = xorToString(xorChars(""));
		strings[57] = xorToString(xorChars(""));
		strings[58] = xorToString(xorChars(""));

		cipherSuites = new String[5];
		cipherSuites[0] = xorToString(xorChars(""));
		cipherSuites[1] = xorToString(xorChars(""));
		cipherSuites[2] = xorToString(xorChars(""));
		cipherSuites[3] = xorToString(xorChars(""));
		cipherSuites[4] = xorToString(xorChars(""));
	}

	private HttpServer server;
	private SocketListener httpConnector;
	private ServletHandler servletHandler;
	private NCSARequestLog requestLog;
	private SslListener sslConnector;

	/**
	 * Configures the process-wide Velocity runtime from the constants above. The settings under
	 * strings[51] and strings[52] take strings[53] and strings[20] in development mode with
	 * WebFlags.mode equal to 0, and the reverse values in every other case. Velocity.init must run
	 * before any template is rendered, which is why start() calls this before anything else.
	 */
	public void initVelocity() throws Exception {
		Properties properties = new Properties();
		properties.setProperty(strings[50], strings[48]);
		properties.setProperty(strings[46], velocityLoggerClassName);
		properties.setProperty(strings[45], velocityTemplatePath);
		properties.setProperty(strings[54], emptyPath);
		properties.setProperty(strings[49], velocityLogPath);
		properties.setProperty(strings[47], emptyPath);
		if (RuntimeEnvironment.isDevelopmentMode()) {
			properties.setProperty(strings[51], strings[53]);
			properties.setProperty(strings[52], strings[20]);
			if (0 != WebFlags.mode) {
				properties.setProperty(strings[51], strings[20]);
				properties.setProperty(strings[52], strings[53]);
			}
		} else {
			properties.setProperty(strings[51], strings[20]);
			properties.setProperty(strings[52], strings[53]);
		}
		Velocity.init(properties);
	}

	public void start() throws WebException {
		int mode = WebFlags.mode;

		Boolean.getBoolean(strings[31]);
		try {
			initVelocity();
		} catch (Exception e) {
			throw new WebException(strings[44], e);
		}
		// Stored as a system property, so the value is the string "52428800".
		System.setProperty(strings[42], maxUploadSize.toString());

		// -1 marks an unset port; only the HTTP branch below replaces it, with 80.
		int serverHttpPort = Integer.getInteger(strings[8], -1);
		int serverHttpsPort = Integer.getInteger(strings[35], -1);

		// These come from system properties, not PropertyConfig; the defaults go straight to
		// millisecond setters, giving 10 ms idle time and 500 ms low-resource persist time.
		int connectionTimeout = Integer.getInteger(strings[3], 10);
		int connMaxBusyTime = Integer.getInteger(strings[4], 500);
		// Under the servlet convention, the -1 default means sessions never expire.
		int serverSessionTimeout = Integer.getInteger(strings[0], -1);

		boolean usingCookies = Boolean.getBoolean(strings[31]);
		boolean sslEnabled = Boolean.getBoolean(strings[40]);
		boolean httpEnabled = Boolean.getBoolean(strings[7]);

		server = new HttpServer();

		// With SSL on, the listener gets the same timeouts as plain HTTP plus keystore settings,
		// and it is added to the server before start() is called.
		if (sslEnabled) {
			sslConnector = new SslListener();
			sslConnector.setPort(serverHttpsPort);
			sslConnector.setMaxIdleTimeMs(connectionTimeout);
			sslConnector.setLowResourcePersistTimeMs(connMaxBusyTime);
			sslConnector.setKeyPassword(strings[2]);
			sslConnector.setKeystore(CertificateUtils.getKeystore());
			sslConnector.setKeystoreType(strings[1]);
			sslConnector.setPassword(strings[2]);

			sslConnector.setPoolName(strings[38]);
			sslConnector.setCipherSuites(cipherSuites);
			server.addListener(sslConnector);
			log.info(strings[13] + serverHttpsPort);
			if (0 != mode) {
				ScreenCounter.counter++;
				log.info(strings[37]);
			}
		} else {
			log.info(strings[37]);
		}

		// Plain HTTP opens when it is enabled or when SSL is off, so the server always has at
		// least one listener: ssl=false, http=false still gives HTTP only; ssl=true, http=false
		// gives SSL only; both true gives both.
		if (httpEnabled || !sslEnabled) {

			// default to port 80 if the property is not available and
			// ssl is disabled
			if (!httpEnabled) {
				// Only reached when SSL is off and HTTP is not enabled; the port is read again,
				// this time defaulting to 80.
				serverHttpPort = Integer.getInteger(strings[8], 80);
				log.warn(strings[23] + serverHttpPort);
			}

			httpConnector = new SocketListener();
			httpConnector.setPort(serverHttpPort);
			httpConnector.setMaxIdleTimeMs(connectionTimeout);
			httpConnector.setLowResourcePersistTimeMs(connMaxBusyTime);
			httpConnector.setPoolName(strings[6]);
			server.addListener(httpConnector);
			log.info(strings[26] + serverHttpPort);
			if (0 != mode) {
				log.info(strings[33]);
			}
		} else {
			log.info(strings[33]);
		}

		// One log object is shared by the servlet and media contexts, so applyRequestLogRetainDays
		// changes retention for both.
		requestLog = new NCSARequestLog();
		requestLog.setFilename(System.getProperty(strings[14]) + File.separator + dataDirName);
		requestLog.setRetainDays(PropertyConfig.getIntegerProperty(strings[27]));

		// context serving the servlet
		HttpContext servletContext = server.addContext(strings[25]);
		// Session ids come from a SecureRandom-backed hash session manager.
		servletHandler = new ServletHandler();
		servletHandler.setSessionManager(new HashSessionManager(new SecureRandom()));
		servletHandler.setSessionInactiveInterval(serverSessionTimeout);
		servletHandler.setUsingCookies(usingCookies);
		servletContext.addHandler(servletHandler);

		// Servlets are created when the handler starts rather than on their first request.
		servletHandler.setAutoInitializeServlets(true);
		servletHandler.addServlet(servletPath, strings[30], servletClassName);

		// Added after the servlet handler so that any request it leaves unhandled in this context
		// ends with a 404.
		servletContext.addHandler(new org.mortbay.http.handler.NotFoundHandler());
		// The ErrorHandler is stored as a context attribute under the key strings[34]; the media
		// context uses the same key.
		servletContext.setAttribute(strings[34], new ErrorHandler());
		servletContext.setRequestLog(requestLog);

		// context with expiry handling
		HttpContext mediaContext = server.addContext(strings[19]);
		// Static files are served from the directory named by the system property strings[16].
		mediaContext.setResourceBase(System.getProperty(strings[16]));
		// Added before the resource handler, so it sees each request first.
		ConfigurableExpiryHandler expiryHandler = new ConfigurableExpiryHandler(new String[] { strings[22], strings[24] });
		mediaContext.addHandler(expiryHandler);
		org.mortbay.http.handler.ResourceHandler resourceHandler = new org.mortbay.http.handler.ResourceHandler();
		// Directory listings are refused, so a request for a directory falls through to the
		// trailing NotFoundHandler.
		resourceHandler.setDirAllowed(false);
		mediaContext.addHandler(resourceHandler);
		mediaContext.addHandler(new org.mortbay.http.handler.NotFoundHandler());
		mediaContext.setAttribute(strings[34], new ErrorHandler());
		mediaContext.setRequestLog(requestLog);

		// context on the empty path
		HttpContext context = new HttpContext();
		context.setContextPath("");
		org.mortbay.http.handler.ForwardHandler forwardHandler = new org.mortbay.http.handler.ForwardHandler();
		forwardHandler.addForward(strings[15], strings[12]);
		forwardHandler.addForward(strings[39], strings[12]);
		forwardHandler.addForward(strings[21], strings[32]);
		forwardHandler.addForward(strings[36], strings[32]);
		forwardHandler.addForward(strings[41], strings[29]);
		forwardHandler.addForward(strings[30], strings[18]);
		// A bare root request is forwarded to strings[18], the same target used for strings[30].
		forwardHandler.setRootForward(strings[18]);
		forwardHandler.setHandleQueries(true);
		context.addHandler(forwardHandler);
		server.addContext(context);

		System.setProperty(strings[17], strings[20]);
		try {
			// On failure the error is logged, then wrapped for the caller, and instance is not
			// set.
			server.start();
		} catch (Exception e) {
			log.error(strings[43], e);
			throw new WebException(strings[28], e);
		}
		instance = this;
	}

	/**
	 * Does nothing if start() never created the server; an exception from stopping is caught here
	 * and not passed on.
	 */
	public void stop() {
		if (server != null) {
			try {
				server.stop();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Reconciles the HTTP listener with the current settings. Example: a listener on 8080,
	 * property 8081, enabled: a new listener on 8081 starts, then the 8080 one is stopped and
	 * removed, and the field points at the new one. With the port unchanged and HTTP enabled,
	 * nothing happens.
	 */
	protected void restartHttpConnector() throws Exception {
		SocketListener newConnector = null;
		// The port comes from PropertyConfig, while the enabled flag comes from a system property.
		int port = PropertyConfig.getIntegerProperty(strings[8]);
		boolean enabled = Boolean.getBoolean(strings[7]);
		boolean needsRestart = true;

		if ((httpConnector != null) && (port == httpConnector.getPort())) {
			needsRestart = false;
		}

		// The new listener is started and added before the old one is removed, so for a moment
		// both ports accept connections.
		if (needsRestart && enabled) {
			log.warn(strings[11] + port);
			newConnector = new SocketListener();
			newConnector.setPoolName(strings[6]);
			newConnector.setPort(port);
			newConnector.setMaxIdleTimeMs(PropertyConfig.getIntegerProperty(strings[3]));
			newConnector.setLowResourcePersistTimeMs(PropertyConfig.getIntegerProperty(strings[4]));
			newConnector.start();
			server.addListener(newConnector);
			log.warn(strings[10] + newConnector.getPort());
		}

		if (!enabled)
			log.warn(strings[9]);

		// When disabled, the old listener is removed even if its port is unchanged, and the field
		// becomes null because no new listener was made.
		if (needsRestart || !enabled) {
			if (httpConnector != null) {
				try {
					// An interrupted stop is ignored, so removal and the field update still
					// happen.
					httpConnector.stop();
				} catch (InterruptedException ex) {
				}
				server.removeListener(httpConnector);
				log.warn(strings[5] + httpConnector.getPort());
			}
			httpConnector = newConnector;
		}

	}

	/**
	 * Follows the same rules as restartHttpConnector, applied to the SSL listener and the SSL
	 * enabled flag.
	 */
	protected void restartSslConnector() throws Exception {

		SslListener newConnector = null;
		int port = PropertyConfig.getIntegerProperty(strings[35]);
		boolean enabled = Boolean.getBoolean(strings[40]);
		boolean needsRestart = true;
		if ((sslConnector != null) && (port == sslConnector.getPort())) {
			needsRestart = false;
		}
		if (needsRestart && enabled) {
			log.warn(strings[58] + port);
			newConnector = new SslListener();
			newConnector.setPoolName(strings[38]);
			newConnector.setPort(port);

			configureSslConnector(newConnector);

			newConnector.start();
			server.addListener(newConnector);
			log.warn(strings[55] + newConnector.getPort());

		}
		if (!enabled)
			log.warn(strings[56]);
		if (needsRestart || !enabled) {
			if (sslConnector != null) {
				try {
					sslConnector.stop();
				} catch (InterruptedException ex) {
				}
				server.removeListener(sslConnector);
				log.warn(strings[57] + sslConnector.getPort());
			}
			sslConnector = newConnector;
		}

	}

	/**
	 * Applies timeouts read from PropertyConfig, the keystore settings and the cipher suites; the
	 * caller sets port and pool name.
	 */
	private void configureSslConnector(SslListener sslConnector) {
		sslConnector.setMaxIdleTimeMs(PropertyConfig.getIntegerProperty(strings[3]));
		sslConnector.setLowResourcePersistTimeMs(PropertyConfig.getIntegerProperty(strings[4]));
		sslConnector.setKeyPassword(strings[2]);
		sslConnector.setKeystore(CertificateUtils.getKeystore());
		sslConnector.setKeystoreType(strings[1]);
		sslConnector.setPassword(strings[2]);
		sslConnector.setCipherSuites(cipherSuites);
	}

	/**
	 * Needs a live HTTP listener; after an SSL-only start or a disable, httpConnector is null and
	 * this throws NullPointerException.
	 */
	protected void applyHttpConnectorSettings() {
		int connTimeout = PropertyConfig.getIntegerProperty(strings[3]);
		httpConnector.setMaxIdleTimeMs(connTimeout);
		int connBusyTime = PropertyConfig.getIntegerProperty(strings[4]);
		httpConnector.setLowResourcePersistTimeMs(connBusyTime);
	}

	/**
	 * servletHandler is only assigned in start(), so this must run after it.
	 */
	protected void applySessionTimeout() {
		int sessionTimeout = PropertyConfig.getIntegerProperty(strings[0]);
		servletHandler.setSessionInactiveInterval(sessionTimeout);
	}

	protected void applyUsingCookies() {
		boolean usingCookies = PropertyConfig.getBooleanProperty(strings[31]);
		servletHandler.setUsingCookies(usingCookies);
	}

	protected void applyRequestLogRetainDays() {
		int retainDays = PropertyConfig.getIntegerProperty(strings[27]);
		requestLog.setRetainDays(retainDays);
	}

	/**
	 * Changes only one-character input: its first char is XORed with 0x4a. Empty and longer input
	 * comes back unchanged, and the loop body runs at most once because both of its paths break.
	 */
	private static char[] xorChars(String string) {
		char[] result = string.toCharArray();
		while (result.length < 2) {
			if (result.length == 0)
				break;
			result[0] ^= 0x4a;
			break;
		}

		return result;
	}

	/**
	 * XORs each char in place with a key chosen by index mod 5 (0x55, 0x40, 0x47, 0x55, 0x4a); for
	 * example index 7 gives 7 % 5 = 2, so it uses 0x47. The result is interned, so equal entries
	 * share one String instance.
	 */
	private static String xorToString(char[] carray) {
		int row = 0;
		char[] crow = carray;

		while (row < crow.length) {
			crow[row] = (char) (crow[row] ^ (row % 5 == 0 ? 0x55
					: row % 5 == 1 ? 0x40 : row % 5 == 2 ? 0x47
							: row % 5 == 3 ? 0x55 : 0x4a));
			row++;
		}
		return new String(crow).intern();
	}

}
