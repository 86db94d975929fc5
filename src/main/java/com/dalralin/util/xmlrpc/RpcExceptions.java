package com.dalralin.util.xmlrpc;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;

import java.lang.reflect.Constructor;

import org.apache.xmlrpc.XmlRpcException;

/**
 * The kinds of failure sent over XML-RPC. A fault's code names the exception class it stands for, so a
 * client rebuilds that exception even when the server does not send the exception itself.
 */
public final class RpcExceptions {
	/**
	 * Faults carry these codes to clients, so a code must keep its value once it is in use.
	 */
	public static final int KEY_EXCEPTION = 1;
	public static final int OM_EXCEPTION = 12;
	public static final int CRON_EXCEPTION = 13;
	public static final int SERVER_EXCEPTION = 14;
	public static final int WEB_SERVICE_EXCEPTION = 15;

	/**
	 * CODES and TYPES are parallel arrays: entry i of one belongs with entry i of the other.
	 */
	private static final int[] CODES = { KEY_EXCEPTION, OM_EXCEPTION, CRON_EXCEPTION, SERVER_EXCEPTION,
			WEB_SERVICE_EXCEPTION };
	/**
	 * Two codes map to ServerException. create takes the first match, so it yields
	 * SERVER_EXCEPTION and never WEB_SERVICE_EXCEPTION.
	 */
	private static final Class[] TYPES = { KeyException.class, OMException.class, CronException.class,
			ServerException.class, ServerException.class };

	private RpcExceptions() {
	}

	/** A fault for the given exception class, carrying a new exception of that class with the message. */
	public static XmlRpcException create(Class type, String message, Throwable cause) {
		int code = 0;
		// The loop stops at the first match. An unlisted class leaves the code at 0.
		for (int i = 0; i < TYPES.length && code == 0; i++) {
			if (TYPES[i] == type) {
				code = CODES[i];
			}
		}
		Throwable linked = newInstance(type, message, cause);
		// If no constructor can build the exception, the given cause is linked instead.
		return new XmlRpcException(code, message, linked != null ? linked : cause);
	}

	/** The exception class a fault code or a client's failure kind stands for (ServerException if none). */
	public static Class getExceptionClass(int code) {
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i] == code) {
				return TYPES[i];
			}
		}
		// An unknown code, 0 included, falls back to ServerException.
		return ServerException.class;
	}

	/** A new exception of the class, built by its (String, Throwable), (String) or (Throwable) constructor. */
	static Throwable newInstance(Class type, String message, Throwable cause) {
		if (type == null || !Throwable.class.isAssignableFrom(type)) {
			return null;
		}
		try {
			Constructor c = type.getConstructor(String.class, Throwable.class);
			return (Throwable) c.newInstance(message, cause);
		} catch (Exception e) {
			// try the next constructor
		}
		try {
			Throwable t = (Throwable) type.getConstructor(String.class).newInstance(message);
			// The cause is set only if the constructor left none, because initCause throws when a
			// cause is already set.
			if (cause != null && t.getCause() == null) {
				t.initCause(cause);
			}
			return t;
		} catch (Exception e) {
			// try the next constructor
		}
		try {
			return (Throwable) type.getConstructor(Throwable.class).newInstance(cause);
		} catch (Exception e) {
			return null;
		}
	}
}
