/*
 * Diagnostic switches of the server, none of them cached: the debug switches mirror
 * BUServer.debugMode, and the others read their system property at each call with
 * Boolean.getBoolean. That is true only for the value "true" ignoring case, and false when the
 * property is absent.
 */
package com.dalralin.backup.server;

/**
 * Diagnostic switches of the running server, read from system properties.
 */
public class RuntimeEnvironment {
	public static final String STACK_TRACE_PROPERTY = "backup.server.stackTraces";
	public static final String DEVELOPMENT_MODE_PROPERTY = "backup.server.development";
	public static final String VERBOSE_PROPERTY = "backup.server.verbose";

	/**
	 * Only static methods, so no instance is made.
	 */
	private RuntimeEnvironment() {
	}

	public static boolean isDebug() {
		return BUServer.debugMode;
	}

	public static boolean isDebugMode() {
		return isDebug();
	}

	public static boolean isStackTraceEnabled() {
		return Boolean.getBoolean(STACK_TRACE_PROPERTY);
	}

	public static boolean isFullStackTraceEnabled() {
		return isStackTraceEnabled();
	}

	public static boolean isDevelopmentMode() {
		return Boolean.getBoolean(DEVELOPMENT_MODE_PROPERTY);
	}

	public static boolean isVerbose() {
		return Boolean.getBoolean(VERBOSE_PROPERTY);
	}
}
