/*
 * Forwards Velocity's log messages to one log4j logger. Velocity's error, warn and info levels go
 * to the log4j levels of the same name, and every other level goes to debug. isLevelEnabled uses
 * the same mapping, so the two always agree.
 */
package com.dalralin.util.web.util;

import org.apache.log4j.Logger;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

/**
 *  Sends Velocity's log to log4j.
 */
public class VelocityLogger implements LogChute {
	private static Logger log = Logger.getLogger(VelocityLogger.class.getName());

	/**
	 * Nothing needs setting up, because the logger is a static field.
	 */
	public void init(RuntimeServices rs) {
	}

	public void log(int level, String message) {
		log(level, message, null);
	}

	public void log(int level, String message, Throwable t) {
		switch (level) {
		case ERROR_ID:
			log.error(message, t);
			break;
		case WARN_ID:
			log.warn(message, t);
			break;
		case INFO_ID:
			log.info(message, t);
			break;
		default:
			log.debug(message, t);
		}
	}

	public boolean isLevelEnabled(int level) {
		switch (level) {
		case ERROR_ID:
			return log.isEnabledFor(org.apache.log4j.Level.ERROR);
		case WARN_ID:
			return log.isEnabledFor(org.apache.log4j.Level.WARN);
		case INFO_ID:
			return log.isInfoEnabled();
		default:
			return log.isDebugEnabled();
		}
	}
}
