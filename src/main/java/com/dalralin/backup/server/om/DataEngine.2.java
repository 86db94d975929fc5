package com.dalralin.backup.server.om;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.task.SystemQuotaCheckTask;
import com.dalralin.backup.server.task.Task;

import edu.columbia.cpl.Recurrence;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import org.apache.log4j.Logger;

public class DataEngine {

  private static Logger logger;

  /**
   * Default username, also used as the default superuser password.
   */
  public static final String DATABASE_USERNAME;

  /**
   * The names of the permanent tables.
   */
  public static final String PERMANENT_TABLE_NAMES[];

  /**
   * Indices to check for: the index name and its create statement (or null).
   */
  public static final String[][] INDICES;

  private static final String[] lookupStrings;

  /**
   * Makes sure each built-in system task class has a scheduled task. Classes already found among
   * the stored system tasks are struck from the list, and only the rest are created below.
   */
  protected static void initSystemTasks() throws OMException {

    ArrayList<Class> systemTasks = new ArrayList<Class>();
    systemTasks.add(SystemQuotaCheckTask.class);
    systemTasks.add(LogCleanupTask.class);
    if (logger.isDebugEnabled()) {
      logger.debug(lookupStrings[101] + systemTasks);
    }

    // Every newly created system task shares this weekly recurrence and priority 3.
    Recurrence weekdays = ScheduledTask.createDefaultWeeklyRecurrence();
    int priority = 3;
    Object scheduledTaskClass = null;

    // Map all SystemObjectTask that already exist
    Collection<ScheduledTask> scheduledTasks = null;
    // OMNotFoundException means no system tasks are stored yet. scheduledTasks stays null and
    // every class in the list is created.
    try {
      // 2 selects the system tasks
      scheduledTasks =
          ScheduledTaskPeer.doGetByFlags(2, 0, Integer.MAX_VALUE);
    } catch (OMNotFoundException onf) {
      // Do nothing.
    }

    if (scheduledTasks != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(lookupStrings[100] + scheduledTasks.size() + lookupStrings[103]);
      }

      // Cycle through existing system tasks.
      for (ScheduledTask scheduledTask : scheduledTasks) {
        try {
          Task task = scheduledTask.getTask();
          scheduledTaskClass = task.getClass();
          // remove() returns true only for the first scheduled task of a class. A second task with
          // the same class falls to the else branch and is deleted there when it reports itself
          // not deletable.
          if (systemTasks.remove(scheduledTaskClass)) {
            if (logger.isDebugEnabled()) {
              logger.debug(lookupStrings[98] + scheduledTask.getScheduledTaskName()
                  + lookupStrings[102] + scheduledTaskClass);
            }
          } else {
            // Tasks that report themselves deletable are left alone here. Only non-deletable
            // system tasks whose class is not in the list are removed.
            if (!task.isDeletableTask()) {
              if (logger.isDebugEnabled()) {
                logger.error(lookupStrings[105] + scheduledTask.getScheduledTaskName()
                    + lookupStrings[102] + scheduledTaskClass);
              } else {
                logger.error(lookupStrings[105] + scheduledTask.getScheduledTaskName() + ".");
              }
              // Delete this task!
              TaskRunPeer.doRemoveAllFromScheduledTask(scheduledTask);
              Peer.doDelete(scheduledTask);
              logger.warn(lookupStrings[104] + scheduledTask.getScheduledTaskName() + ".");
            }
          }
        } catch (OMException onf) {
          // Walk the cause chain. A ClassNotFoundException anywhere below means the stored task
          // class can no longer be loaded, so the scheduled task and its runs are removed. Any
          // other OMException leaves the task in place, and the loop moves on to the next one.
          Throwable ex = onf;
          while (ex.getCause() != null) {
            ex = ex.getCause();
            if (ex.getClass().equals(ClassNotFoundException.class)) {
              // Delete this task as well!
              TaskRunPeer.doRemoveAllFromScheduledTask(scheduledTask);
              Peer.doDelete(scheduledTask);
              logger.warn(lookupStrings[104] + scheduledTask.getScheduledTaskName() + ".");
              break;
            }
          }
          if (ex == null) {
            logger.error(onf);
          }
        }
      }
    }

    // Initialize all SystemObjectTasks that don't exist yet
    for (Class systemTask : systemTasks) {
      try {
        scheduledTaskClass = systemTask;
        // Needs a public no-argument constructor. A class that cannot be instantiated is logged
        // and skipped while the others are still created. An OMException from save() propagates
        // and stops the remaining classes.
        Task task = (Task) systemTask.newInstance();
        logger.info(lookupStrings[107] + task.getTaskName());
        ScheduledTask scheduledTask =
            new ScheduledTask(task.getTaskName(), null, task, weekdays, priority);
        scheduledTask.save();
        logger.info(lookupStrings[106] + task.getTaskName());
      } catch (InstantiationException ie) {
        logger.error(lookupStrings[99] + scheduledTaskClass, ie);
      } catch (IllegalAccessException iae) {
        logger.error(lookupStrings[99] + scheduledTaskClass, iae);
      }
    }
  }

  /**
   * Returns flags parallel to INDICES: 1 if an index with that name, compared case-insensitively,
   * exists on any permanent table, else 0. Entries with a null name stay 0. For three entries
   * where only the second exists, the result is {0,1,0}.
   */
  protected static int[] mapIndices(Statement stmt, DatabaseMetaData metaData)
      throws SQLException {
    int[] mappedIndicies = new int[INDICES.length];
    ResultSet rs = null;
    try {
      for (String tableName : PERMANENT_TABLE_NAMES) {
        // Column 6 of the JDBC index info is INDEX_NAME and column 9 is COLUMN_NAME. unique=false
        // lists non-unique indexes too.
        rs = metaData.getIndexInfo(null, lookupStrings[31], tableName, false, false);
        if (logger.isDebugEnabled()) {
          logger.debug(lookupStrings[160] + tableName + lookupStrings[162]);
        }
        while (rs.next()) {
          if (logger.isDebugEnabled()) {
            logger.debug(lookupStrings[164] + rs.getString(6) + lookupStrings[161]
                + rs.getString(9) + ".");
          }
          for (int i = 0; i < INDICES.length; i++) {
            if (INDICES[i][0] == null) continue;
            if (INDICES[i][0].equalsIgnoreCase(rs.getString(6))) {
              if (logger.isDebugEnabled()) {
                logger.debug(lookupStrings[163] + rs.getString(6) + ".");
              }
              mappedIndicies[i] = 1;// Mark the index as Placed
            }
          }
        }
        rs.close();
        // Cleared so the finally block only closes a result set left open by an exception.
        rs = null;
      }
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException sqle) {
        }
      }
    }
    return mappedIndicies;
  }

  /**
   * Creates the missing indices, dropping the existing ones first if requested.
   * 
   * @param dropExisting
   * @throws SQLException
   */
  protected static void initIndices(Statement stmt, DatabaseMetaData metaData,
      boolean dropExisting) throws SQLException {
    if (dropExisting) {
      logger.info(lookupStrings[69]);
    }
    int[] mappedIndicies = mapIndices(stmt, metaData);
    for (int i = 0; i < INDICES.length; i++) {
      if ((mappedIndicies[i] == 1) && (dropExisting)) {
        stmt.execute(lookupStrings[68] + INDICES[i][0]);
        logger.info(lookupStrings[67] + INDICES[i][0] + lookupStrings[66]);
        // Reset so the create step below rebuilds the dropped index in the same pass. An entry
        // with a null create statement is dropped and never recreated.
        mappedIndicies[i] = 0;
      }

      if ((mappedIndicies[i] == 0) && (INDICES[i][1] != null)) {
        logger.info(lookupStrings[67] + INDICES[i][0] + lookupStrings[53]);
        stmt.execute(INDICES[i][1]);
        logger.info(lookupStrings[67] + INDICES[i][0] + lookupStrings[43]);
      }
    }
  }

  /**
   * Maps the existing indices on one connection first. Then each index gets a fresh serializable
   * connection and a commit, so indices built before a failure stay built. Any SQLException
   * becomes an OMException and skips the remaining indices.
   */
  public static void initIndices(boolean dropExisting) throws OMException {
    int[] mappedIndicies;
    Connection dbConnection = null;
    Statement stmt = null;
    try {
      dbConnection = getEmbeddedConnection();
      DatabaseMetaData metaData = dbConnection.getMetaData();
      stmt = dbConnection.createStatement();
      mappedIndicies = mapIndices(stmt, metaData);
      stmt.close();
      dbConnection.close();

      // Each index gets its own connection and transaction.
      for (int i = 0; i < INDICES.length; i++) {
        dbConnection = getEmbeddedConnection();
        dbConnection
            .setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        stmt = dbConnection.createStatement();
        if ((mappedIndicies[i] == 1) && (dropExisting)) {
          // In this variant this statement runs before every drop, on the same connection as the
          // drop.
          stmt.execute(lookupStrings[122] + TaskRunPeer.TABLE_NAME + lookupStrings[123]);
          stmt.execute(lookupStrings[68] + INDICES[i][0]);
          logger.info(lookupStrings[67] + INDICES[i][0] + lookupStrings[66]);
          mappedIndicies[i] = 0;
        }

        if ((mappedIndicies[i] == 0) && (INDICES[i][1] != null)) {
          logger.info(lookupStrings[67] + INDICES[i][0] + lookupStrings[53]);
          stmt.execute(INDICES[i][1]);
          logger.info(lookupStrings[67] + INDICES[i][0] + lookupStrings[43]);
        }
        stmt.close();
        dbConnection.commit();
        dbConnection.close();
      }
    } catch (SQLException sqle) {
      throw new OMException(lookupStrings[120], sqle);
    } finally {
      // Closes whatever was still open when an exception was thrown. On a normal exit both were
      // already closed in the loop.
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          logger.error(lookupStrings[121], e);
        }
      }
      try {
        if ((dbConnection != null) && (!dbConnection.isClosed())) {
          dbConnection.close();
        }
      } catch (SQLException e) {
        logger.error(lookupStrings[0], e);
      }
    }
  }

  /**
   * Provides a method for driver support to reset the superuser account.
   * 
   * @param dbConnection the connection to save the superuser with.
   * @throws OMException When something bad happens.
   */
  protected static void recoverDefaultSuperUser(Connection dbConnection) throws OMException {
    // Only recover when the system properties hold the recovery flag
    if (System.getProperties().containsKey(lookupStrings[180])) {
      logger.warn(lookupStrings[179]);
      String newSuerUserPassword = System.getProperty(lookupStrings[180], null);
      if ((newSuerUserPassword == null)
          || (newSuerUserPassword.trim().length() <= 0)) {
        logger.warn(lookupStrings[178]);
        createSuperUser(dbConnection);
      } else {
        logger.warn(lookupStrings[177]);
        createSuperUser(dbConnection, newSuerUserPassword, true);
      }
    }
  }

  /**
   * Initializes server specific objects including creating a superuser.
   * 
   * @throws OMException When something bad happens.
   */
  protected static void initDefaultObjects(Connection dbConnection) throws OMException {

    // The superuser is written on every call. The pool, volume and disk are created only when
    // default storage is enabled.
    createSuperUser(dbConnection);
    if (BUServer.isDefaultStorageEnabled()) {
      /*
       * Create a default storage pool
       */
      StoragePool storagePool = new StoragePool(lookupStrings[171]);
      Peer.doSave(storagePool, dbConnection);
      logger.info(lookupStrings[170]);

      /*
       * Create a default volume
       */
      Volume volume = new Volume(storagePool, lookupStrings[171]);
      // Make all schedule frequencies available.
      volume.enableAllScheduleFrequencies();
      Peer.doSave(volume, dbConnection);
      logger.info(lookupStrings[172]);

      /*
       * Create the default storage disk
       */
      StorageDisk storageDisk =
          new StorageDisk(System.getProperty(lookupStrings[169]));
      // The pool was saved above, before the volume and disk that refer to it.
      storageDisk.setStoragePool(storagePool);
      Peer.doSave(storageDisk, dbConnection);
      logger.info(lookupStrings[173]);
    }
  }

  /**
   * Creates or resets the superuser, using the configured password if there is one and
   * DATABASE_USERNAME otherwise.
   * 
   * @throws OMException when something bad happens.
   */
  protected static void createSuperUser(Connection dbConnection) throws OMException {
    // A configured password counts as chosen, so no change is forced. The DATABASE_USERNAME
    // fallback forces a change.
    boolean mustChangePassword = true;
    String password = null;
    password =
        ConfigOptionProperties.getInstance().getProperty(lookupStrings[59], null);
    if (password != null) {
      mustChangePassword = false;
    } else {
      password = DATABASE_USERNAME;
    }
    createSuperUser(dbConnection, password, mustChangePassword);
  }

  /**
   * Checks if the superuser exists. Creates it if it doesn't, otherwise resets its password and
   * flags.
   * 
   * @throws OMException when something bad happens.
   */
  protected static void createSuperUser(Connection dbConnection, String password,
      boolean mustChangePassword) throws OMException {
    User user = null;
    boolean create = false;
    try {
      // Not found means a new user is built. An existing account is overwritten with the password
      // and flags below, and both cases go through the same save.
      user = UserPeer.doGetByUsername(lookupStrings[154], dbConnection);
    } catch (OMNotFoundException onf) {
      create = true;
      user = new User(lookupStrings[154], "", "", 0);
    }
    user.setPassword(password);
    user.setIsSuperUser(true);
    user.setEnabled(true);
    user.setMustChangePassword(mustChangePassword);
    Peer.doSave(user, dbConnection);
    logger.info(lookupStrings[152] + ((create) ? lookupStrings[151] : lookupStrings[153])
        + ".");
  }

  /**
   * Integer division by the system property, which defaults to 4096. With the default, 16384 gives
   * 4 and 5000 gives 1, dropping the remainder.
   */
  private static Long pageCacheInPages(Long pageCacheInKiloBytes) {
    return new Long((pageCacheInKiloBytes.longValue())
        / Integer.getInteger(lookupStrings[9], 4096).intValue());
  }

  /**
   * Returns an add statement when the column is missing, a modify statement when a length-bearing
   * type disagrees with the existing size, and null otherwise. A SQLException is swallowed and
   * returns whatever was built so far, which is normally null.
   */
  private static String getAlterTableColumnStatement(DatabaseMetaData metaData, String table,
      String column, String dataType, String dataTypeAddEnd, String defaultValue) {
    ResultSet rs = null;
    String result = null;
    try {
      rs = metaData.getColumns(null, lookupStrings[31], table.toUpperCase(),
          column.toUpperCase());
      if (!rs.next()) {
        result = lookupStrings[29] + table + lookupStrings[24] + column + " "
            + dataType;
        if (dataTypeAddEnd != null) {
          result += " " + dataTypeAddEnd;
        }
        if (defaultValue != null) {
          result += lookupStrings[27] + defaultValue;
        }
        return result;
      }
      // CHAR_OCTET_LENGTH of the existing column
      int size = rs.getInt(16);
      if (dataType.indexOf(lookupStrings[25]) >= 0) {
        String clearedDataType =
            dataType.replaceAll(lookupStrings[25], "").replaceAll(lookupStrings[21], "")
                .replaceAll(lookupStrings[22], "").trim();
        try {
          // The declared length is compared doubled against the reported size.
          int values = Integer.parseInt(clearedDataType);
          int newValue = values * 2;
          if (logger.isDebugEnabled()) {
            logger.debug(lookupStrings[30] + column + lookupStrings[23] + size
                + lookupStrings[20] + newValue);
          }
          if (newValue != size) {
            result =
                lookupStrings[29] + table + lookupStrings[28] + column + lookupStrings[26]
                    + dataType;
          }
        } catch (NumberFormatException nfe) {
          // A type whose length cannot be parsed leaves the column as it is.
          result = null;
        }
      }
    } catch (SQLException e) {
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
        }
      }
    }
    return result;
  }

  protected static void alterColumn(Statement stmt, DatabaseMetaData metaData, String table,
      String column, String dataType, String dataTypeAddEnd, String defaultValue)
      throws SQLException {
    String statement =
        getAlterTableColumnStatement(metaData, table, column, dataType, dataTypeAddEnd,
            defaultValue);
    if (statement != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(statement);
      }
      stmt.execute(statement);
      logger.warn(lookupStrings[188] + column + lookupStrings[187] + table + "\"");
    }
  }

  protected static void addUniqueConstraint(Statement stmt, DatabaseMetaData metaData,
      String index, String table, String[] indexColumns) throws SQLException {
    ResultSet rs = null;
    boolean isFound = false;
    try {
      // unique=true lists only unique indexes. The loop stops at the first name match, compared
      // case-insensitively.
      rs = metaData.getIndexInfo(null, lookupStrings[31], table.toUpperCase(), true, false);
      while (rs.next() && !isFound) {
        isFound |= (index.equalsIgnoreCase(rs.getString(6)));
        if (logger.isDebugEnabled()) {
          logger.debug(lookupStrings[144] + rs.getBoolean(4) + "\n"
              + lookupStrings[140] + rs.getString(5) + "\n" + lookupStrings[137]
              + rs.getString(6) + "\n" + lookupStrings[142] + rs.getShort(7)
              + "\n" + lookupStrings[146] + rs.getShort(8) + "\n" + lookupStrings[148]
              + rs.getString(9) + "\n" + lookupStrings[139] + rs.getString(10)
              + "\n" + lookupStrings[138] + rs.getInt(11) + "\n" + lookupStrings[149]
              + rs.getInt(12) + "\n" + lookupStrings[147] + rs.getString(13));
        }
      }
    } finally {
      // Unlike the other lookups, an exception from close() propagates here.
      if (rs != null) {
        rs.close();
      }
    }
    if (!isFound) {
      StringBuffer query = new StringBuffer();
      query.append(lookupStrings[141]).append(index);
      query.append(lookupStrings[143]).append(table)
          .append(lookupStrings[150]);
      for (int i = 0; i < indexColumns.length; i++) {
        if (i > 0) {
          query.append(",");
        }
        query.append(indexColumns[i]);
      }
      query.append(")");
      if (logger.isDebugEnabled()) {
        logger.debug(query.toString());
      }
      stmt.execute(query.toString());
      logger.warn(lookupStrings[145] + index);
    }
  }

  protected static void addForeignKeyConstraint(Statement stmt, DatabaseMetaData metaData,
      String foreignKeyName, String table, String[] indexColumns, String referencedTable,
      String[] referencedColumns) throws SQLException {
    // check if the foreign key exists on the database
    ResultSet rs = null;
    boolean exists = false;
    try {
      // The key is looked up among those the referenced table exports, matched on FK_NAME (column
      // 12). A SQLException during the lookup leaves exists false, so creation is then attempted.
      rs = metaData.getExportedKeys(null, lookupStrings[31], referencedTable.toUpperCase());
      while (rs.next() && !exists) {
        exists |= foreignKeyName.equalsIgnoreCase(rs.getString(12));
        if (logger.isDebugEnabled()) {
          logger.debug(lookupStrings[202] + rs.getString(1) + lookupStrings[192]
              + lookupStrings[199] + rs.getString(2) + lookupStrings[192]
              + lookupStrings[203] + rs.getString(3) + lookupStrings[192]
              + lookupStrings[200] + rs.getString(4) + lookupStrings[192]
              + lookupStrings[189] + rs.getString(5) + lookupStrings[192]
              + lookupStrings[195] + rs.getString(6) + lookupStrings[192]
              + lookupStrings[194] + rs.getString(7) + lookupStrings[192]
              + lookupStrings[191] + rs.getString(8) + lookupStrings[192]
              + lookupStrings[196] + rs.getString(12) + lookupStrings[192]
              + lookupStrings[198] + rs.getString(13));
        }
      }
    } catch (SQLException sqle) {
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException sqle) {
        }
      }
    }
    if (!exists) {
      StringBuffer query = new StringBuffer();
      query.append(lookupStrings[29]).append(table).append(lookupStrings[193]);
      query.append(foreignKeyName);
      query.append(lookupStrings[190]);
      query.append("(");
      // indexColumns and referencedColumns pair up by position, so they should have the same
      // length and order.
      for (int i = 0; i < indexColumns.length; i++) {
        if (i > 0) {
          query.append(",");
        }
        query.append(indexColumns[i]);
      }
      query.append(")");
      query.append(lookupStrings[197]);
      query.append(referencedTable);
      query.append("(");
      for (int i = 0; i < referencedColumns.length; i++) {
        if (i > 0) {
          query.append(",");
        }
        query.append(referencedColumns[i]);
      }
      query.append(")");
      stmt.execute(query.toString());
      logger.warn(lookupStrings[201] + foreignKeyName);
    }
  }

}
