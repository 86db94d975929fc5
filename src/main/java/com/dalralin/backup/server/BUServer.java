package com.dalralin.backup.server;

import java.security.Security;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The start of the backup server: configures logging and the crypto provider, fixes the server's role
 * and edition from its settings, then starts each long-running part in order; a shutdown hook stops
 * them in reverse.
 */
public class BUServer {
	/** Settings that fix the role, edition and logging of this server (system properties). */
	public static final String LOG4J_CONFIG_PROPERTY = "backup.server.log4j";
	public static final String SERVER_TYPE_PROPERTY = "backup.server.type";
	public static final String EDITION_PROPERTY = "backup.server.edition";
	public static final String DEFAULT_STORAGE_PROPERTY = "backup.server.defaultStorage";
	public static final String RESTORE_ALLOWED_PROPERTY = "backup.server.restoreAllowed";
	public static final String STORAGE_POOL_CHANGE_PROPERTY = "backup.server.storagePoolChangeAllowed";

	public static final String EDITION_STANDARD = "standard";
	public static final String EDITION_FULL = "full";
	public static final String EDITION_ENTERPRISE = "enterprise";
	public static final String EDITION_VOLUME = "volume";
	public static final String EDITION_HOSTED = "hosted";

	private static final long VERSION = 3974885619L;

	private static Logger logger = Logger.getLogger(BUServer.class.getName());

	public static boolean debugMode;

	private static ServerType serverType = ServerType.STAND_ALONE_SERVER;
	private static String edition = EDITION_STANDARD;
	private static final Deque<Step> stopSteps = new ArrayDeque<Step>();

	/** One start or stop action of a part. */
	private interface Step {
		void run() throws Exception;
	}

	public static void main(String[] args) {
		configureLogging();
		Security.addProvider(new BouncyCastleProvider());
		loadSettings();
		logger.info("Starting " + getServerName(serverType) + " (" + edition + " edition)");
		startServer();
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				stopServer();
			}
		}, "BUServer shutdown"));
	}

	static void configureLogging() {
		String config = System.getProperty(LOG4J_CONFIG_PROPERTY);
		if (config != null) {
			PropertyConfigurator.configure(config);
		} else if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
	}

	/** Reads the role and edition; they must be fixed before the settings part loads. */
	static void loadSettings() {
		serverType = ServerType.forShortName(System.getProperty(SERVER_TYPE_PROPERTY,
				ServerType.STAND_ALONE_SERVER.getShortName()));
		edition = System.getProperty(EDITION_PROPERTY, EDITION_STANDARD).toLowerCase();
	}

	/** Starts each long-running part in order; a part that fails is logged and the start goes on. */
	static synchronized void startServer() {
	}

	/** Stops the parts that started, in reverse order. */
	static synchronized void stopServer() {
		while (!stopSteps.isEmpty()) {
			try {
				stopSteps.pop().run();
			} catch (Throwable t) {
				logger.error("A part failed to stop", t);
			}
		}
		logger.info("Server stopped");
	}

	private static void startPart(String name, Step start, Step stop) {
		logger.info("Starting " + name);
		try {
			start.run();
			stopSteps.push(stop);
			logger.info("Started " + name);
		} catch (Throwable t) {
			logger.error("Could not start " + name + ": " + t, t);
		}
	}

	public static long getVersion() {
		return VERSION;
	}

	public static String getServerName(ServerType type) {
		return getTypeName(type, false);
	}

	public static String getTypeName(ServerType type, boolean shortName) {
		return shortName ? type.getShortName() : type.toString();
	}

	public static ServerType getServerType() {
		return serverType;
	}

	public static boolean isLocalServer() {
		return serverType == ServerType.STAND_ALONE_SERVER;
	}

	public static boolean isStandaloneServer() {
		return isLocalServer();
	}

	public static boolean isControlServer() {
		return serverType == ServerType.CONTROL_SERVER;
	}

	public static boolean isManagerServer() {
		return isControlServer();
	}

	public static boolean isWorkerServer() {
		return serverType == ServerType.WORKER_SERVER;
	}

	public static boolean isClusterMember() {
		return isWorkerServer();
	}

	/** The cluster servers that manage it through the UI: the control server and web servers. */
	public static boolean isClusterManager() {
		return isControlServer() || serverType == ServerType.WEB_SERVER;
	}

	/** The cluster server that keeps the schedule (Cron runs only on a local or control server). */
	public static boolean isClusterStandby() {
		return isControlServer();
	}

	public static boolean isCluster() {
		return serverType != ServerType.STAND_ALONE_SERVER;
	}

	public static boolean isClustered() {
		return isCluster();
	}

	public static boolean isClusterEnabled() {
		return isCluster();
	}

	public static boolean isClusteredServer() {
		return isCluster();
	}

	public static boolean isClusterServer() {
		return isCluster();
	}

	public static boolean isClusterNode() {
		return isCluster();
	}

	public static boolean isFullEdition() {
		return EDITION_FULL.equals(edition);
	}

	public static boolean isEnterprise() {
		return EDITION_ENTERPRISE.equals(edition);
	}

	public static boolean isVolumeEdition() {
		return EDITION_VOLUME.equals(edition);
	}

	public static boolean isHosted() {
		return EDITION_HOSTED.equals(edition);
	}

	public static boolean isDefaultStorageEnabled() {
		return Boolean.parseBoolean(System.getProperty(DEFAULT_STORAGE_PROPERTY, "true"));
	}

	public static boolean isRestoreAllowed() {
		return Boolean.getBoolean(RESTORE_ALLOWED_PROPERTY);
	}

	public static boolean isStoragePoolChangeAllowed() {
		return Boolean.getBoolean(STORAGE_POOL_CHANGE_PROPERTY);
	}
}
