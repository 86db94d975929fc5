package com.dalralin.backup.server.om;

import com.dalralin.backup.server.RuntimeEnvironment;
import com.dalralin.backup.server.properties.ConfigOptionProperties;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class DataEngine
{
  private static Logger logger;
  public static final long DEFAULT_CACHE_SIZE_BYTES;
  public static final String DERBY_LOG_FILE_APPEND;
  public static final String DATABASE_AUTH_METHOD;
  public static final String DATABASE_NAME;
  public static final String DATABASE_USERNAME;
  public static final String DATABASE_PASSWORD;
  public static final String DATABASE_DRIVER;
  public static final String EMBEDDED_DATABASE_URL;
  public static final String EMBEDDED_POOL_NAME;
  public static final String EMBEDDED_POOL_URL;
  public static final String DB_LOCK_FILE_NAME;
  public static final String TEST_CONNECTION_QUERY;
  public static final String[] FUNCTION_NAMES;
  public static final String CREATE_FUNCTION_bitwiseAnd;
  public static final String CREATE_FUNCTION_bitwiseOr;
  public static final String CREATE_FUNCTION_invertBits;
  public static final String CREATE_FUNCTION_hostTypeToString;
  public static final String[] TABLE_NAMES;
  public static final String[] PERMANENT_TABLE_NAMES;
  public static final String CREATE_TABLE_BackupUser;
  public static final String CREATE_TABLE_Host;
  public static final String CREATE_TABLE_BackupSet;
  public static final String CREATE_TABLE_DataFile;
  public static final String CREATE_TABLE_Device;
  public static final String CREATE_TABLE_Incremental;
  public static final String CREATE_TABLE_Volume;
  public static final String CREATE_TABLE_StoragePool;
  public static final String CREATE_TABLE_StorageDisk;
  public static final String CREATE_TABLE_UserCanAdminHost;
  public static final String CREATE_TABLE_UserCanAdminUser;
  public static final String CREATE_TABLE_UserCanUseVolume;
  public static final String CREATE_TABLE_ScheduledTask;
  public static final String CREATE_TABLE_TaskRun;
  public static final String CREATE_TABLE_TaskLogMsg;
  public static final String CREATE_TABLE_ClusterNode;
  public static final String CREATE_TABLE_mysqlInstance;
  public static final String CREATE_TABLE_mysqlIncremental;
  public static final String INSERT_ADMIN_USER_PERMISSIONS;
  private static final String[] STRINGS;

  /**
   * Holds only the user name and password; setupPool adds its own settings to this copy.
   */
  private static Properties getConnProp()
  {
    Properties properties = new Properties();
    properties.put(STRINGS[181], DATABASE_USERNAME);
    properties.put(STRINGS[182], DATABASE_PASSWORD);
    return properties;
  }

  private static void setProperties()
  {
    System.setProperty(STRINGS[16], DERBY_LOG_FILE_APPEND);
    System.setProperty(STRINGS[14], DATABASE_AUTH_METHOD);
    System.setProperty(STRINGS[12], DATABASE_PASSWORD);
    System.setProperty(STRINGS[10], DATABASE_USERNAME);
    // Integer.getInteger falls back to 4096 when the property is unset or not a valid integer.
    // Long.getLong below falls back to DEFAULT_CACHE_SIZE_BYTES in the same way.
    System.setProperty(STRINGS[13], Integer.getInteger(STRINGS[9], 4096).toString());
    System.setProperty(STRINGS[18], pageCacheInPages(Long.getLong(STRINGS[8], DEFAULT_CACHE_SIZE_BYTES)).toString());
    logger.info(STRINGS[19] + System.getProperty(STRINGS[13]) + STRINGS[17] + System.getProperty(STRINGS[18]));
    // These extra settings reuse the same value as the log-append setting, and only in debug runs.
    if (RuntimeEnvironment.isDebug()) {
      System.setProperty(STRINGS[11], DERBY_LOG_FILE_APPEND);
      System.setProperty(STRINGS[15], DERBY_LOG_FILE_APPEND);
    }
  }

  private static void setupPool() throws OMException
  {
    Properties connProp = getConnProp();
    connProp.setProperty(STRINGS[155], DERBY_LOG_FILE_APPEND);
    connProp.setProperty(STRINGS[159], DERBY_LOG_FILE_APPEND);
    connProp.setProperty(STRINGS[158], DERBY_LOG_FILE_APPEND);
    // Up to 500 connections can be active at once. Beyond that, a borrow waits at most 1000 ms and
    // then fails. Between 10 and 20 idle connections are kept, and each one is checked with
    // TEST_CONNECTION_QUERY when borrowed.
    GenericObjectPool pool = new GenericObjectPool(null);
    pool.setMinIdle(10);
    pool.setMaxIdle(20);
    pool.setMaxActive(500);
    pool.setMaxWait(1000L);
    pool.setTestOnBorrow(true);
    DriverManagerConnectionFactory connectionFactory = new DriverManagerConnectionFactory(EMBEDDED_DATABASE_URL, connProp);
    GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
    config.maxIdle = 20;
    GenericKeyedObjectPoolFactory statementPoolFactory = new GenericKeyedObjectPoolFactory(null, config);
    // the factory attaches itself to the pool as its object factory
    new PoolableConnectionFactory(connectionFactory, pool, statementPoolFactory, TEST_CONNECTION_QUERY, false, false, 2);
    // If the driver for this URL is not a PoolingDriver, the cast throws ClassCastException. That
    // is wrapped in an OMException like any load or lookup failure.
    try {
      Class.forName(STRINGS[157]);
      ((PoolingDriver) DriverManager.getDriver(STRINGS[2])).registerPool(EMBEDDED_POOL_NAME, pool);
      return;
    } catch (Exception e) {
      throw new OMException(STRINGS[156], e);
    }
  }

  public static File getDatabaseDir()
  {
    return new File(System.getProperty(STRINGS[70]), DATABASE_NAME);
  }

  /**
   * Throws if the lock file is present in the database directory, whatever its contents.
   */
  public static void checkLockFile() throws OMException
  {
    if (new File(getDatabaseDir(), DB_LOCK_FILE_NAME).exists()) {
      throw new OMException(STRINGS[7]);
    }
  }

  public static void start() throws OMException
  {
    start(true);
  }

  /**
   * Order matters: system properties are set before the driver class loads, the pool is registered
   * before the first connection is borrowed, and tables exist before the follow-up steps run.
   */
  public static void start(boolean initDefaults) throws OMException
  {
    Connection connection = null;
    setProperties();
    try {
      Class.forName(DATABASE_DRIVER).newInstance();
    } catch (Exception e) {
      throw new OMException(DataEngine.STRINGS[73], e);
    }
    setupPool();
    try {
      connection = getEmbeddedConnection();
      testConnection(connection);
      initTables(connection, initDefaults);
    } catch (SQLException e) {
      logger.error(e);
      throw new OMException(DataEngine.STRINGS[71], e);
    } finally {
      if (connection != null) {
        try {
          connection.close();
        } catch (SQLException e) {
          logger.error(e);
          throw new OMException(DataEngine.STRINGS[72], e);
        }
      }
    }
    // These three steps run only when table setup committed and the connection closed without
    // error.
    convertLinuxControlPanelHostType();
    initSystemTasks();
    markAllNotDeleted();
  }

  /**
   * Never throws. A failure to close the pool is logged as an error, while both outcomes of the
   * second connection attempt are logged only at debug level.
   */
  public static void stop()
  {
    try {
      ((PoolingDriver) DriverManager.getDriver(STRINGS[2])).closePool(EMBEDDED_POOL_NAME);
    } catch (SQLException e) {
      logger.error(STRINGS[5], e);
    }
    try {
      DriverManager.getConnection(STRINGS[3]);
      if (logger.isDebugEnabled()) {
        logger.debug(STRINGS[6]);
      }
    } catch (SQLException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(STRINGS[4]);
      }
    }
  }

  /**
   * The caller must close the returned connection, which hands it back to the pool registered in
   * setupPool.
   */
  public static Connection getEmbeddedConnection() throws SQLException
  {
    Connection connection = DriverManager.getConnection(EMBEDDED_POOL_URL, null);
    if (connection == null) {
      throw new SQLException(STRINGS[186]);
    }
    return connection;
  }

  /**
   * Throws if the query returns no rows. The first column is read as a time value, but only for
   * the debug log.
   */
  public static void testConnection(Connection connection) throws SQLException
  {
    Statement statement = null;
    ResultSet resultSet = null;
    try {
      statement = connection.createStatement();
      resultSet = statement.executeQuery(TEST_CONNECTION_QUERY);
      if (!resultSet.next()) {
        throw new SQLException(STRINGS[183]);
      }
      if (logger.isDebugEnabled()) {
        logger.debug(STRINGS[185] + resultSet.getTime(1) + STRINGS[184]);
      }
    } finally {
      if (resultSet != null) {
        resultSet.close();
      }
      if (statement != null) {
        statement.close();
      }
    }
  }

  /**
   * The logger parameter hides the static logger, so messages go to the one the caller passed in.
   */
  public static void compressTables(Logger logger) throws OMException
  {
    Connection connection = null;
    try {
      connection = getEmbeddedConnection();
      connection.setAutoCommit(true);
      compressTables(connection, logger);
    } catch (SQLException e) {
      logger.error(e);
      throw new OMException(STRINGS[1], e);
    } finally {
      if (connection != null) {
        try {
          connection.close();
        } catch (SQLException e) {
          logger.error(e);
          throw new OMException(STRINGS[0], e);
        }
      }
    }
  }

  public static void compressTables(Connection connection, Logger logger) throws SQLException
  {
    logger.info(STRINGS[62]);
    // Parameters 1 and 3 stay fixed; only parameter 2, the table name, changes for each entry of
    // PERMANENT_TABLE_NAMES.
    CallableStatement statement = connection.prepareCall(STRINGS[64]);
    statement.setString(1, STRINGS[31]);
    statement.setShort(3, (short) 1);
    for (String tableName : PERMANENT_TABLE_NAMES) {
      statement.setString(2, tableName);
      logger.info(STRINGS[61] + tableName);
      statement.execute();
      logger.info(STRINGS[63] + tableName);
    }
    connection.commit();
    logger.info(STRINGS[65]);
  }

  public static void initTables(Connection connection, boolean initDefaults) throws SQLException, OMException
  {
    ResultSet tables = null;
    Statement statement = null;
    PreparedStatement preparedStatement = null;
    PreparedStatement secondPreparedStatement = null;
    boolean tablesFound = false;
    boolean success = false;
    try {
      statement = connection.createStatement();
      DatabaseMetaData metaData = connection.getMetaData();
      // The loop below sets matched entries of the shared static TABLE_NAMES array to null. A
      // later call in the same JVM therefore never recreates those tables, even if they were
      // dropped since. Names are compared ignoring case, and a single existing table is enough to
      // set tablesFound.
      tables = metaData.getTables(null, null, null, null);
      // tables that already exist are cleared from the list so they are not created again
      while (tables.next()) {
        for (int i = 0; i < TABLE_NAMES.length; i++) {
          if (TABLE_NAMES[i] != null && TABLE_NAMES[i].equalsIgnoreCase(tables.getString(3))) {
            if (logger.isDebugEnabled()) {
              logger.debug(DataEngine.STRINGS[33] + tables.getString(3) + ".");
            }
            TABLE_NAMES[i] = null;
            tablesFound = true;
          }
        }
      }
      // Tables are created in TABLE_NAMES order, not in the order of the branches below. A name
      // that matches no branch is only logged.
      for (int i = 0; i < TABLE_NAMES.length; i++) {
        if (TABLE_NAMES[i] != null) {
          logger.info(DataEngine.STRINGS[36] + TABLE_NAMES[i] + DataEngine.STRINGS[53]);
          if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[34])) {
            statement.execute(CREATE_TABLE_BackupUser);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[45])) {
            statement.execute(CREATE_TABLE_Host);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[48])) {
            statement.execute(CREATE_TABLE_BackupSet);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[55])) {
            statement.execute(CREATE_TABLE_Device);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[58])) {
            statement.execute(CREATE_TABLE_Incremental);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[46])) {
            statement.execute(CREATE_TABLE_UserCanAdminHost);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[50])) {
            statement.execute(CREATE_TABLE_ScheduledTask);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[57])) {
            statement.execute(CREATE_TABLE_TaskRun);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[39])) {
            statement.execute(CREATE_TABLE_TaskLogMsg);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[60])) {
            statement.execute(INSERT_ADMIN_USER_PERMISSIONS);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[44])) {
            statement.execute(CREATE_TABLE_StoragePool);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[56])) {
            statement.execute(CREATE_TABLE_StorageDisk);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[47])) {
            statement.execute(CREATE_TABLE_Volume);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[37])) {
            statement.execute(CREATE_TABLE_UserCanUseVolume);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[40])) {
            statement.execute(CREATE_TABLE_UserCanAdminUser);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[38])) {
            statement.execute(CREATE_TABLE_DataFile);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[52])) {
            statement.execute(CREATE_TABLE_ClusterNode);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[35])) {
            statement.execute(CREATE_TABLE_mysqlInstance);
          } else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[32])) {
            statement.execute(CREATE_TABLE_mysqlIncremental);
          }
          logger.info(DataEngine.STRINGS[36] + TABLE_NAMES[i] + DataEngine.STRINGS[43]);
        }
      }
      alterTables(statement, metaData);
      initIndices(statement, metaData, true);
      // functions may already exist; failures are only logged
      for (int i = 0; i < FUNCTION_NAMES.length; i++) {
        if (FUNCTION_NAMES[i] != null) {
          try {
            if (FUNCTION_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[49])) {
              statement.execute(CREATE_FUNCTION_bitwiseAnd);
            } else if (FUNCTION_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[42])) {
              statement.execute(CREATE_FUNCTION_bitwiseOr);
            } else if (FUNCTION_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[51])) {
              statement.execute(CREATE_FUNCTION_invertBits);
            } else if (FUNCTION_NAMES[i].equalsIgnoreCase(DataEngine.STRINGS[41])) {
              statement.execute(CREATE_FUNCTION_hostTypeToString);
            }
            logger.info(DataEngine.STRINGS[54] + FUNCTION_NAMES[i] + DataEngine.STRINGS[53]);
            logger.info(DataEngine.STRINGS[54] + FUNCTION_NAMES[i] + DataEngine.STRINGS[43]);
          } catch (SQLException e) {
            if (logger.isDebugEnabled()) {
              logger.debug(e.getMessage());
            }
          }
        }
      }
      // With a fresh schema the default objects are created. If any known table already existed,
      // only the default super user is recovered.
      if (initDefaults) {
        if (!tablesFound) {
          initDefaultObjects(connection);
        } else {
          recoverDefaultSuperUser(connection);
        }
      }
      success = true;
    } finally {
      if (tables != null) {
        tables.close();
      }
      if (statement != null) {
        statement.close();
      }
      if (preparedStatement != null) {
        preparedStatement.close();
      }
      if (secondPreparedStatement != null) {
        secondPreparedStatement.close();
      }
      // Commit or rollback covers everything above, since auto-commit is off on pooled
      // connections. The config property is removed only after a successful commit with
      // initDefaults set.
      if (success) {
        connection.commit();
        if (initDefaults) {
          ConfigOptionProperties.getInstance().removeProperty(DataEngine.STRINGS[59]);
        }
      } else {
        connection.rollback();
      }
    }
  }
}
