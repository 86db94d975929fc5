/*
 * Starts the backup server: main configures log4j, registers the Bouncy Castle provider, reads the
 * server role and edition from system properties, then calls startServer. startServer starts each
 * part in a fixed order through startPart. startPart pushes each part's stop step onto the shared
 * stopSteps stack before it runs the start step, so stopServer, run by the JVM shutdown hook,
 * undoes the parts last-in first-out. The role decides which parts start: the database and
 * scheduler only on a stand-alone or control server, the cluster monitor only on a control server,
 * and the cluster RPC server on any other role. The role and edition predicates read the static
 * fields that loadSettings sets, so until then they answer for a stand-alone standard server.
 */
package com.dalralin.backup.server;

import java.security.Security;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cron.CronManager;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.quota.usage.QuotaTrackerRegistry;
import com.dalralin.backup.server.om.DataEngine;
import com.dalralin.backup.server.task.log.TaskLogAppender;
import com.dalralin.backup.server.web.WebServer;
import com.dalralin.backup.server.web.rpc.KeyStoreLocations;
import com.dalralin.backup.server.web.rpc.spapi.RpcServiceProviderApiServer;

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

	/**
	 * The edition property is lowercased before it is compared with these, so "Enterprise" matches
	 * EDITION_ENTERPRISE; any other value makes isFullEdition, isEnterprise, isVolumeEdition and
	 * isHosted all false.
	 */
	public static final String EDITION_STANDARD = "standard";
	public static final String EDITION_FULL = "full";
	public static final String EDITION_ENTERPRISE = "enterprise";
	public static final String EDITION_VOLUME = "volume";
	public static final String EDITION_HOSTED = "hosted";

	private static final long VERSION = 3974885619L;
	/**
	 * Milliseconds that the cluster monitor's stop step waits for its thread to end.
	 */
	private static final int STOP_GRACE_MS = 5000;

	private static Logger logger = Logger.getLogger(BUServer.class.getName());

	/**
	 * Read by RuntimeEnvironment.isDebug and isDebugMode.
	 */
	public static boolean debugMode;

	/**
	 * Defaults that hold until loadSettings replaces them from the system properties.
	 */
	private static ServerType serverType = ServerType.STAND_ALONE_SERVER;
	private static String edition = EDITION_STANDARD;
	/**
	 * Stop steps of the started parts, newest on top; filled by startPart and emptied by
	 * stopServer, both under the class lock.
	 */
	private static final Deque<Step> stopSteps = new ArrayDeque<Step>();

	/** One start or stop action of a part. */
	private interface Step {
		void run() throws Exception;
	}

	/**
	 * Logging is configured first so that every later step can log, and the settings are read
	 * before startServer because its choice of parts depends on the role.
	 */
	public static void main(String[] args) {
		configureLogging();
		// addProvider appends Bouncy Castle at the end of the provider list, so it is the least
		// preferred provider; it returns -1 and changes nothing if the provider is already
		// installed.
		Security.addProvider(new BouncyCastleProvider());
		loadSettings();
		logger.info("Starting " + getServerName(serverType) + " (" + edition + " edition)");
		startServer();
		// The hook is added only after startServer returns, so stopServer never runs while the
		// start is still going on.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				stopServer();
			}
		}, "BUServer shutdown"));
	}

	/**
	 * A file named in backup.server.log4j is read with PropertyConfigurator; otherwise a console
	 * appender at INFO is added, but only when the root logger has no appender yet, so any
	 * existing configuration is kept.
	 */
	static void configureLogging() {
		String config = System.getProperty(LOG4J_CONFIG_PROPERTY);
		if (config != null) {
			PropertyConfigurator.configure(config);
		} else if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
	}

	/** Reads the role and edition; they must be fixed before the settings part loads. */
	static void loadSettings() {
		// The short name is matched ignoring case, e.g. -Dbackup.server.type=Worker gives
		// WORKER_SERVER; an unknown name throws IllegalArgumentException, which main does not
		// catch, so the server stops before any part has started.
		serverType = ServerType.forShortName(System.getProperty(SERVER_TYPE_PROPERTY,
				ServerType.STAND_ALONE_SERVER.getShortName()));
		// Lowercasing here makes each edition check case-insensitive.
		edition = System.getProperty(EDITION_PROPERTY, EDITION_STANDARD).toLowerCase();
	}

	/** Starts each long-running part in order; a part that fails is logged and the start goes on. */
	static synchronized void startServer() {
		// If checkLockFile throws, DataEngine.start is skipped, but DataEngine.stop still runs at
		// shutdown because startPart pushes the stop step first.
		if (isLocalServer() || isControlServer()) {
			startPart("database", new Step() {
				public void run() throws Exception {
					DataEngine.checkLockFile();
					DataEngine.start();
				}
			}, new Step() {
				public void run() {
					DataEngine.stop();
				}
			});
		}
		// The settings have no stop step, and this part must come after loadSettings (see its
		// comment).
		startPart("settings", new Step() {
			public void run() {
				com.dalralin.backup.server.properties.PropertyConfigurator.initProperties();
			}
		}, null);
		// The appender is created outside the steps, so the same instance that was added is the
		// one the stop step removes.
		final TaskLogAppender taskLog = new TaskLogAppender();
		startPart("task log", new Step() {
			public void run() {
				Logger.getRootLogger().addAppender(taskLog);
			}
		}, new Step() {
			public void run() {
				Logger.getRootLogger().removeAppender(taskLog);
			}
		});
		startPart("licence checker", new Step() {
			public void run() {
				LicenseChecker.getInstance();
			}
		}, new Step() {
			public void run() {
				LicenseChecker.shutdown();
			}
		});
		if (isControlServer()) {
			startPart("cluster monitor", new Step() {
				public void run() {
					ClusterMonitor.getInstance().startService();
				}
			}, new Step() {
				public void run() {
					ClusterMonitor.getInstance().stopService(STOP_GRACE_MS);
				}
			});
		}
		// Only a stop step is registered here: at shutdown the quota trackers shut down first,
		// then the file layer.
		startPart("storage engine", null, new Step() {
			public void run() {
				QuotaTrackerRegistry.shutdown();
				FileLayerFactory.getInstance().shutdown();
			}
		});
		// True for the control, web and worker roles.
		if (isCluster()) {
			// This constructor, like those of WebServer and RpcServiceProviderApiServer below,
			// runs outside startPart, so an exception it throws leaves startServer, and the parts
			// after it do not start.
			final KeyStoreLocations clusterRpc = new KeyStoreLocations(KeyStoreLocations.getDefaultKeyStorePath());
			startPart("cluster RPC server", new Step() {
				public void run() throws Exception {
					clusterRpc.start();
				}
			}, new Step() {
				public void run() {
					clusterRpc.stop();
				}
			});
		}
		if (isLocalServer() || isControlServer()) {
			startPart("scheduler", new Step() {
				public void run() throws Exception {
					CronManager.getInstance().startService();
				}
			}, new Step() {
				public void run() {
					CronManager.getInstance().stopWithDefaultTimeout();
				}
			});
		}
		final WebServer webServer = new WebServer();
		startPart("web server", new Step() {
			public void run() throws Exception {
				webServer.start();
			}
		}, new Step() {
			public void run() {
				webServer.stop();
			}
		});
		final RpcServiceProviderApiServer apiServer = new RpcServiceProviderApiServer();
		startPart("service-provider API server", new Step() {
			public void run() throws Exception {
				apiServer.start();
			}
		}, new Step() {
			public void run() {
				apiServer.stop();
			}
		});
	}

	/** Stops the parts whose start was begun, in reverse order. */
	static synchronized void stopServer() {
		// Example on a control server, top of the stack first: API server, web server, scheduler,
		// cluster RPC, storage engine, cluster monitor, licence checker, task log, database, so
		// the database stops last. A second call finds the stack empty and only logs.
		while (!stopSteps.isEmpty()) {
			try {
				// A stop that throws is logged, and the remaining parts still stop.
				stopSteps.pop().run();
			} catch (Throwable t) {
				logger.error("A part failed to stop", t);
			}
		}
		logger.info("Server stopped");
	}

	/**
	 * Keeps a part's stop step, if it has one, for the stop, also when its start fails half-way, and
	 * runs its start step, if it has one.
	 */
	private static void startPart(String name, Step start, Step stop) {
		logger.info("Starting " + name);
		// The stop step is pushed before the start runs, so a part whose start fails half-way is
		// still stopped.
		if (stop != null) {
			stopSteps.push(stop);
		}
		try {
			if (start != null) {
				start.run();
			}
			logger.info("Started " + name);
		} catch (Throwable t) {
			// Throwable is caught, Errors included, and the start goes on with the next part.
			logger.error("Could not start " + name + ": " + t, t);
		}
	}

	public static long getVersion() {
		return VERSION;
	}

	/**
	 * Gives the display name, e.g. "Control Server".
	 */
	public static String getServerName(ServerType type) {
		return getTypeName(type, false);
	}

	/**
	 * With shortName true it gives the setting's form instead, e.g. "control".
	 */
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
		// A worker is not counted here, and neither is a stand-alone server.
		return isControlServer() || serverType == ServerType.WEB_SERVER;
	}

	/** The cluster server that keeps the schedule (Cron runs only on a local or control server). */
	public static boolean isClusterStandby() {
		return isControlServer();
	}

	public static boolean isCluster() {
		// Any role other than stand-alone.
		return serverType != ServerType.STAND_ALONE_SERVER;
	}

	/**
	 * Gives the same result as isCluster, as do the next four methods.
	 */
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
		// Defaults to true when the property is absent; parseBoolean is true only for "true"
		// ignoring case, so "yes" gives false.
		return Boolean.parseBoolean(System.getProperty(DEFAULT_STORAGE_PROPERTY, "true"));
	}

	public static boolean isRestoreAllowed() {
		// Boolean.getBoolean reads the system property at each call and is false when it is
		// absent, so a change to the property takes effect at the next call.
		return Boolean.getBoolean(RESTORE_ALLOWED_PROPERTY);
	}

	public static boolean isStoragePoolChangeAllowed() {
		return Boolean.getBoolean(STORAGE_POOL_CHANGE_PROPERTY);
	}
}
