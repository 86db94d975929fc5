/*
 * Maps request parameters, named by the constants below, onto fields of a PageData. Every read
 * goes through read, which takes the request's value first and, when remember is on and a user is
 * logged in, falls back to or updates that user's session parameters. readId adds parsing to a
 * long on top of read, and each readX method passes one constant through read or readId into one
 * setter of the page data.
 */
package com.dalralin.backup.server.web.support;

import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.util.web.util.Parameters;

/**
 *  Reads the names and ids of the backup objects that a request gives into a screen's page data.
 *  With remember set, a value the request gives is kept in the user's session, and a value it
 *  lacks is taken from there.
 */
public class PageDataParams {
	/**
	 * The parameter names double as session keys when remembered, and the task utilities use them
	 * as request keys and error keys.
	 */
	public static final String HOST = "hostID";
	public static final String INCREMENTAL = "incrementalID";
	public static final String MYSQL_INCREMENTAL = "mysqlIncrementalID";
	public static final String MYSQL_INSTANCE = "mysqlInstanceID";
	public static final String PARTITION = "partition";
	public static final String DISK = "disk";
	public static final String BASE_DEVICE = "device";
	public static final String STORAGE_DISK = "storageDisk";
	public static final String VOLUME = "volume";
	public static final String STORAGE_POOL = "storagePoolID";
	public static final String USER = "user";
	public static final String SCHEDULED_TASK = "scheduledTaskID";
	public static final String CLUSTER_NODE = "clusterNodeID";
	public static final String SET = "setID";

	/**
	 *  The value of a parameter, or null.
	 */
	public static String read(WebRequestContext ctx, String param, boolean remember) {
		String value = ctx.getParameters().getString(param);
		// Without a logged-in user there is no session, so remember is ignored and only the
		// request's value counts.
		if (remember && ctx.getUser() != null) {
			Parameters session = ctx.getUser().getSessionParams();
			// A missing request value is filled from the session, so a page reached without hostID
			// gets the host last given. A present value replaces the stored one, so the session
			// keeps the latest value the request gave.
			if (value == null) {
				value = session.getString(param);
			} else {
				session.setString(param, value);
			}
		}
		return value;
	}

	/**
	 *  The value of a parameter as an id, or -1 if it is absent or not a number.
	 */
	public static long readId(WebRequestContext ctx, String param, boolean remember) {
		// Remembering happens inside read, before any parsing, so a value that is not a number is
		// still stored in the session and gives -1 on later remembered reads too.
		String value = read(ctx, param, remember);
		if (value == null) {
			return -1L;
		}
		try {
			// Surrounding blanks are trimmed first, so " 42 " gives 42. A negative number such as
			// "-5" is returned as is, not mapped to -1.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1L;
		}
	}

	public static void readHost(WebRequestContext ctx, PageData data, boolean remember) {
		data.setHostName(read(ctx, HOST, remember));
	}

	public static void readIncremental(WebRequestContext ctx, PageData data, boolean remember) {
		// Read as an id, so an absent or non-numeric value sets -1 here.
		data.setRequestCount(readId(ctx, INCREMENTAL, remember));
	}

	public static void readMysqlIncremental(WebRequestContext ctx, PageData data, boolean remember) {
		data.setLastTransactionId(readId(ctx, MYSQL_INCREMENTAL, remember));
	}

	public static void readMysqlInstance(WebRequestContext ctx, PageData data, boolean remember) {
		data.setInstanceName(read(ctx, MYSQL_INSTANCE, remember));
	}

	public static void readPartition(WebRequestContext ctx, PageData data, boolean remember) {
		data.setServerName(read(ctx, PARTITION, remember));
	}

	public static void readDisk(WebRequestContext ctx, PageData data, boolean remember) {
		data.setDescription(read(ctx, DISK, remember));
	}

	public static void readBaseDevice(WebRequestContext ctx, PageData data, boolean remember) {
		data.setOwnerName(read(ctx, BASE_DEVICE, remember));
	}

	public static void readStorageDisk(WebRequestContext ctx, PageData data, boolean remember) {
		data.setStorageName(read(ctx, STORAGE_DISK, remember));
	}

	public static void readVolume(WebRequestContext ctx, PageData data, boolean remember) {
		data.setVolumeName(read(ctx, VOLUME, remember));
	}

	public static void readStoragePool(WebRequestContext ctx, PageData data, boolean remember) {
		data.setPoolName(read(ctx, STORAGE_POOL, remember));
	}

	public static void readUser(WebRequestContext ctx, PageData data, boolean remember) {
		data.setUserName(read(ctx, USER, remember));
	}

	public static void readScheduledTask(WebRequestContext ctx, PageData data, boolean remember) {
		data.setTaskName(read(ctx, SCHEDULED_TASK, remember));
	}

	public static void readClusterNode(WebRequestContext ctx, PageData data, boolean remember) {
		data.setClusterName(read(ctx, CLUSTER_NODE, remember));
	}

	public static void readSet(WebRequestContext ctx, PageData data, boolean remember) {
		data.setStartTime(readId(ctx, SET, remember));
	}
}
