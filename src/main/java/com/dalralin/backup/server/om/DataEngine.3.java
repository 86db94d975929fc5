package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.apache.log4j.Logger;

public class DataEngine {

	private static Logger logger;

	/**
	 * SQL fragments and log messages are taken from here by index, so changing an index changes
	 * the statement or message produced.
	 */
	private static final String[] lookupStrings;

	// First decoding stage: a single-character string has its character XORed with 'E'.
	private static char[] unmaskChars(String value)
	{
		// Strings of two or more characters come back unchanged. Only a one-character string is
		// changed here.
		char[] chars = value.toCharArray();

		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);

		chars[0] = (char)(chars[0] ^ 'E');

		return chars;
	}

	// Second decoding stage: XORs each character with a key that repeats every five positions.
	private static String decryptToString(char[] chars)
	{
		int length = chars.length;

		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 127;
				break;
			case 1:
				key = 32;
				break;
			case 2:
				key = 69;
				break;
			case 3:
				key = 127;
				break;
			case 4:
			default:
				key = 69;
			}
			chars[index] = (char)(chars[index] ^ key);
			index++;
		} while (index < length);

		// The result is interned, so equal decoded strings share one instance. Example of key
		// choice: position 7 uses 7 % 5 = 2, so key 69.
		return new String(chars).intern();
	}

	// Doubles single quotes so a value can sit inside a SQL string literal.
	private static String escapeSqlLiteral(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Every column change sits in one try block. The first SQLException is logged, and the changes
	 * after it are skipped. The storage disk conversion and host description steps still run, and
	 * their SQLException reaches the caller.
	 */
	protected static void alterTables(Statement statement, DatabaseMetaData metaData)
	throws SQLException
	{
		try
		{
			alterColumn(statement, metaData, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.CREATED_BY_COL, lookupStrings[125], null, null);

			alterColumn(statement, metaData, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.LAST_EDITED_BY_COL, lookupStrings[125], null, null);

			alterColumn(statement, metaData, TaskRunPeer.TABLE_NAME, TaskRunPeer.RUN_BY_COL, lookupStrings[136], null, null);

			alterColumn(statement, metaData, VolumePeer.TABLE_NAME, VolumePeer.MAX_LINUX_HOSTS_COL, lookupStrings[127], lookupStrings[132], lookupStrings[126]);

			alterColumn(statement, metaData, VolumePeer.TABLE_NAME, VolumePeer.MAX_LINUX_CP_HOSTS_COL, lookupStrings[127], lookupStrings[132], lookupStrings[126]);

			alterColumn(statement, metaData, VolumePeer.TABLE_NAME, VolumePeer.MAX_WINDOWS_HOSTS_COL, lookupStrings[127], lookupStrings[132], lookupStrings[126]);

			alterColumn(statement, metaData, TaskRunPeer.TABLE_NAME, TaskRunPeer.CLUSTER_NODE_ID_MOST_COL, lookupStrings[96], null, null);

			alterColumn(statement, metaData, TaskRunPeer.TABLE_NAME, TaskRunPeer.CLUSTER_NODE_ID_LEAST_COL, lookupStrings[96], null, null);

			alterColumn(statement, metaData, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.TASK_TYPE_COL, lookupStrings[125], null, null);

			alterColumn(statement, metaData, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.RECURRENCE_TYPE_COL, lookupStrings[127], null, null);

			alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL, lookupStrings[135], null, null);

			alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_FINISH_STATE_COL, lookupStrings[127], null, null);

			alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_TASK_RUN_ID_COL, lookupStrings[96], null, null);

			alterColumn(statement, metaData, BaseDevicePeer.TABLE_NAME, BaseDevicePeer.DEVICE_MOUNT_POINT_COL, lookupStrings[133], null, null);

			alterColumn(statement, metaData, VolumePeer.TABLE_NAME, VolumePeer.FLAGS_COL, lookupStrings[127], lookupStrings[132], "0");

			alterColumn(statement, metaData, MYSQLIncrementalPeer.TABLE_NAME, MYSQLIncrementalPeer.FLAGS_COL, lookupStrings[127], lookupStrings[132], "0");

			alterColumn(statement, metaData, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.INNO_DATA_DIR_COL, lookupStrings[130], null, null);

			alterColumn(statement, metaData, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.INNO_LOG_DIR_COL, lookupStrings[130], null, null);

			alterColumn(statement, metaData, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.MYSQL_DATA_OVERRIDE_DIR_COL, lookupStrings[130], null, null);

			alterColumn(statement, metaData, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.FLAGS_COL, lookupStrings[127], lookupStrings[132], "0");

			alterColumn(statement, metaData, StoragePoolPeer.TABLE_NAME, StoragePoolPeer.CLUSTER_NODE_ID_MOST_COL, lookupStrings[96], null, null);

			alterColumn(statement, metaData, StoragePoolPeer.TABLE_NAME, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL, lookupStrings[96], null, null);

			// The cluster node columns are altered before this constraint, so it refers to columns
			// that already exist.
			addForeignKeyConstraint(statement, metaData, lookupStrings[128], StoragePoolPeer.TABLE_NAME, new String[] { StoragePoolPeer.CLUSTER_NODE_ID_MOST_COL, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL }, ClusterNodePeer.TABLE_NAME, new String[] { ClusterNodePeer.SERVER_ID_MOST_COL, ClusterNodePeer.SERVER_ID_LEAST_COL });

			alterColumn(statement, metaData, StorageDiskPeer.TABLE_NAME, StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL, lookupStrings[96], null, null);

			alterColumn(statement, metaData, StorageDiskPeer.TABLE_NAME, StorageDiskPeer.CLUSTER_NODE_ID_LEAST_COL, lookupStrings[96], null, null);

			addForeignKeyConstraint(statement, metaData, lookupStrings[124], StorageDiskPeer.TABLE_NAME, new String[] { StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL }, ClusterNodePeer.TABLE_NAME, new String[] { ClusterNodePeer.SERVER_ID_MOST_COL, ClusterNodePeer.SERVER_ID_LEAST_COL });

			alterColumn(statement, metaData, ClusterNodePeer.TABLE_NAME, ClusterNodePeer.FLAGS_COL, lookupStrings[127], lookupStrings[132], "0");

			alterColumn(statement, metaData, VolumePeer.TABLE_NAME, VolumePeer.MAX_CDP_FOR_MYSQL_ADDONS_COL, lookupStrings[127], lookupStrings[132], lookupStrings[126]);

			alterColumn(statement, metaData, VolumePeer.TABLE_NAME, VolumePeer.MAX_ARCHIVING_ADDONS_COL, lookupStrings[127], lookupStrings[132], lookupStrings[126]);

			alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.REMOTE_PORT_COL, lookupStrings[127], lookupStrings[132], lookupStrings[129]);

			alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.TIMEOUT_COL, lookupStrings[127], lookupStrings[132], lookupStrings[131]);
		}
		catch (SQLException e)
		{
			logger.fatal(lookupStrings[134], e);
		}

		convertStorageDiskToUseID(statement, metaData);

		addHostDescription(statement, metaData);
	}

	/**
	 * Order matters: alter the column, fill empty descriptions with the host name, alter it again
	 * with the extra argument, then add the unique constraint. The later steps assume existing
	 * rows already hold a description.
	 */
	protected static void addHostDescription(Statement statement, DatabaseMetaData metaData)
	throws SQLException
	{
		alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.DESCRIPTION_COL, lookupStrings[125], null, null);

		try
		{
			if (logger.isDebugEnabled())
				logger.debug(lookupStrings[168]);
			// A failure here is only logged, so the second alteration and the unique constraint
			// still run against whatever rows are left.
			HostPeer.doSetNullDescriptionToHostName(statement.getConnection());
		} catch (OMException e) {
			logger.error(lookupStrings[167], e);
		}

		alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.DESCRIPTION_COL, lookupStrings[125], lookupStrings[166], null);

		if (logger.isDebugEnabled()) {
			logger.debug(lookupStrings[165]);
		}
		addUniqueConstraint(statement, metaData, HostPeer.DESCRIPTION_COL, HostPeer.TABLE_NAME, new String[] { HostPeer.DESCRIPTION_COL });
	}

	// Gives every storage disk a UUID key and re-points data files and sets at it, if the id column is missing.
	protected static void convertStorageDiskToUseID(Statement statement, DatabaseMetaData metaData)
	throws SQLException
	{
		ResultSet resultSet = null;

		Statement queryStatement = null;

		int needsConversion = 0;

		boolean autoCommit = statement.getConnection().getAutoCommit();
		// Auto-commit is turned off for the whole conversion. The caller's original mode is put
		// back in the finally block, even when a step throws.
		statement.getConnection().setAutoCommit(false);
		try
		{
			try
			{
				// The check upper-cases both names. If the id column is found, nothing is
				// converted, so running this again on a converted schema does nothing.
				resultSet = metaData.getColumns(null, lookupStrings[31], StorageDiskPeer.TABLE_NAME.toUpperCase(), StorageDiskPeer.STORAGE_DISK_ID_MOST_COL.toUpperCase());

				needsConversion = resultSet.next() ? 0 : 1;
			} finally {
				if (resultSet != null) {
					try {
						resultSet.close(); } catch (SQLException e) {
						}
				}
			}if (needsConversion != 0)
			{
				logger.warn(lookupStrings[76]);
				statement.execute(lookupStrings[29] + OMDataFilePeer.TABLE_NAME + lookupStrings[79] + lookupStrings[78]);

				statement.execute(lookupStrings[29] + SetPeer.TABLE_NAME + lookupStrings[79] + lookupStrings[94]);

				statement.execute(lookupStrings[29] + StorageDiskPeer.TABLE_NAME + lookupStrings[24] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + lookupStrings[90]);

				statement.execute(lookupStrings[29] + StorageDiskPeer.TABLE_NAME + lookupStrings[24] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + lookupStrings[90]);
				try
				{
					queryStatement = statement.getConnection().createStatement();
					// A second Statement runs this query because executing another statement on
					// the one holding a result set would close that result set in the middle of
					// the loop.
					resultSet = queryStatement.executeQuery(lookupStrings[75] + StorageDiskPeer.PATH_COL + lookupStrings[88] + StorageDiskPeer.TABLE_NAME);

					UUIDGenerator generator = new UUIDGenerator();
					while (resultSet.next()) {
						UUID uuid = generator.generateUUID();
						// Each disk gets a fresh UUID split into two 64-bit halves and is matched
						// by its path, so rows with the same path get the last UUID written.
						statement.execute(lookupStrings[81] + StorageDiskPeer.TABLE_NAME + lookupStrings[97] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + lookupStrings[77] + uuid.getMostSignificantBits() + lookupStrings[91] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + lookupStrings[77] + uuid.getLeastSignificantBits() + lookupStrings[95] + escapeSqlLiteral(resultSet.getString(1)) + "'");
					}
				}
				finally
				{
					if (resultSet != null) {
						try {
							resultSet.close(); } catch (SQLException e) {
							}
					}if (queryStatement != null)
						try {
							queryStatement.close(); } catch (SQLException e) {
							}
				}
				// Runs only after every disk row has both id halves filled, so the new key over
				// the two columns is built from values already in place.
				statement.execute(lookupStrings[29] + StorageDiskPeer.TABLE_NAME + lookupStrings[93]);

				statement.execute(lookupStrings[29] + StorageDiskPeer.TABLE_NAME + lookupStrings[85] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + lookupStrings[91] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + ")");

				statement.execute(lookupStrings[29] + OMDataFilePeer.TABLE_NAME + lookupStrings[24] + OMDataFilePeer.STORAGE_DISK_ID_MOST_COL + lookupStrings[90]);

				statement.execute(lookupStrings[29] + OMDataFilePeer.TABLE_NAME + lookupStrings[24] + OMDataFilePeer.STORAGE_DISK_ID_LEAST_COL + lookupStrings[90]);
				try
				{
					queryStatement = statement.getConnection().createStatement();
					resultSet = queryStatement.executeQuery(lookupStrings[75] + StorageDiskPeer.PATH_COL + lookupStrings[91] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + lookupStrings[91] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + lookupStrings[88] + StorageDiskPeer.TABLE_NAME);

					while (resultSet.next()) {
						// getLong(2) and getLong(3) are the two id halves, in the column order of
						// the query above; the path in column 1 picks the data file rows to
						// update.
						statement.execute(lookupStrings[86] + OMDataFilePeer.TABLE_NAME + lookupStrings[97] + OMDataFilePeer.STORAGE_DISK_ID_MOST_COL + lookupStrings[77] + resultSet.getLong(2) + lookupStrings[91] + OMDataFilePeer.STORAGE_DISK_ID_LEAST_COL + lookupStrings[77] + resultSet.getLong(3) + lookupStrings[95] + escapeSqlLiteral(resultSet.getString(1)) + "'");
					}
				}
				finally
				{
					if (resultSet != null) {
						try {
							resultSet.close(); } catch (SQLException e) {
							}
					}if (queryStatement != null)
						try {
							queryStatement.close(); } catch (SQLException e) {
							}
				}
				statement.execute(lookupStrings[29] + OMDataFilePeer.TABLE_NAME + lookupStrings[82] + lookupStrings[84] + lookupStrings[80]);

				statement.execute(lookupStrings[29] + OMDataFilePeer.TABLE_NAME + lookupStrings[83] + lookupStrings[92]);

				statement.execute(lookupStrings[86] + OMDataFilePeer.TABLE_NAME + lookupStrings[97] + lookupStrings[89]);

				statement.execute(lookupStrings[29] + SetPeer.TABLE_NAME + lookupStrings[24] + SetPeer.STORAGE_DISK_ID_MOST_COL + lookupStrings[96]);

				statement.execute(lookupStrings[29] + SetPeer.TABLE_NAME + lookupStrings[24] + SetPeer.STORAGE_DISK_ID_LEAST_COL + lookupStrings[96]);
				try
				{
					queryStatement = statement.getConnection().createStatement();
					resultSet = queryStatement.executeQuery(lookupStrings[75] + StorageDiskPeer.PATH_COL + lookupStrings[91] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + lookupStrings[91] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + lookupStrings[88] + StorageDiskPeer.TABLE_NAME);

					while (resultSet.next()) {
						statement.execute(lookupStrings[86] + SetPeer.TABLE_NAME + lookupStrings[97] + SetPeer.STORAGE_DISK_ID_MOST_COL + lookupStrings[77] + resultSet.getLong(2) + lookupStrings[91] + SetPeer.STORAGE_DISK_ID_LEAST_COL + lookupStrings[77] + resultSet.getLong(3) + lookupStrings[95] + escapeSqlLiteral(resultSet.getString(1)) + "'");
					}
				}
				finally
				{
					if (resultSet != null) {
						try {
							resultSet.close(); } catch (SQLException e) {
							}
					}if (queryStatement != null)
						try {
							queryStatement.close(); } catch (SQLException e) {
							}
				}
				statement.execute(lookupStrings[29] + SetPeer.TABLE_NAME + lookupStrings[82] + lookupStrings[87] + lookupStrings[80]);

				statement.execute(lookupStrings[29] + SetPeer.TABLE_NAME + lookupStrings[28] + lookupStrings[92]);

				statement.execute(lookupStrings[86] + SetPeer.TABLE_NAME + lookupStrings[97] + lookupStrings[89]);
			}
			else if (logger.isDebugEnabled())
				logger.debug(lookupStrings[74]);
		}
		finally
		{
			statement.getConnection().setAutoCommit(autoCommit);
		}
	}

	@SuppressWarnings("unchecked")
	public static void syncDiskUsage() {
		logger.info(lookupStrings[117]);
		try
		{
			try
			{
				// A limit of Integer.MAX_VALUE from offset 0 fetches every host in one call.
				for (Host host : (Iterable<Host>) HostPeer.doGetAllOrderByHostName(0, Integer.MAX_VALUE)) {
					HostPeer.doSyncDiskUsageWithSets(host);
					if (logger.isDebugEnabled()) {
						try {
							// Only run when debug logging is on. A failure while loading usage is
							// logged, and the loop moves on to the next host.
							HostPeer.doLoadUsageAndQuota(host);
							logger.debug(lookupStrings[111] + host.getHostName() + lookupStrings[116] + host.getDiskUsage() + lookupStrings[109]);
						}
						catch (Exception e) {
							logger.debug(lookupStrings[118]);
						}
					}
				}
				logger.info(lookupStrings[115]);
			} catch (OMNotFoundException e) {
				logger.info(lookupStrings[113]);
			}

			try
			{
				for (Volume volume : (Iterable<Volume>) VolumePeer.doGetAllOrderByName(0, Integer.MAX_VALUE)) {
					VolumePeer.doSyncDiskUsageWithHosts(volume);
					if (logger.isDebugEnabled()) {
						try {
							VolumePeer.doLoadUsageAndQuota(volume);
							logger.debug(lookupStrings[110] + volume.getVolumeName() + lookupStrings[116] + volume.getDiskUsage() + lookupStrings[109]);
						}
						catch (Exception e) {
							logger.debug(lookupStrings[112]);
						}
					}
				}
				logger.info(lookupStrings[119]);
			} catch (OMNotFoundException e) {
				logger.info(lookupStrings[114]);
			}

		} catch (OMException e) {
			logger.error(lookupStrings[108], e);
		}
	}

	protected static void convertLinuxControlPanelHostType()
	throws OMException
	{
		// Volumes are converted before hosts. If the volume step throws, the hosts are left
		// unconverted.
		VolumePeer.doConvertMaxLinuxControlPanelHosts();
		HostPeer.doConvertLinuxControlPanelHostTypeHosts();
	}


	/**
	 * Each table is cleared on its own, so a failure on one is logged and the rest are still
	 * cleared.
	 */
	private static void markAllNotDeleted() {
		try {
			HostPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(lookupStrings[174], e);
		}
		try
		{
			SetPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(lookupStrings[175], e);
		}
		try
		{
			IncrementalPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(lookupStrings[176], e);
		}
	}


}
