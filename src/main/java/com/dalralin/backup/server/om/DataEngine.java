/*
 * Sets up and maintains the embedded SQL database behind the backup server, using only static
 * members. start writes JVM system properties, loads the driver class and registers an Apache
 * Commons DBCP pool. It then uses one pooled connection to test the database, create missing
 * tables, adjust columns, rebuild indices, add functions and seed default objects, committing or
 * rolling back as one unit. After that it converts host types, reconciles the system scheduled
 * tasks and clears deleted flags. Callers borrow connections with getEmbeddedConnection after
 * start, and stop closes the pool. All SQL text, property keys, names and messages come from
 * constants that the static initializer fills through unmaskChars and then decryptToString.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.RuntimeEnvironment;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.task.SystemQuotaCheckTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

import edu.columbia.cpl.Recurrence;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * The class keeps no per-instance state. Besides the constants, the only runtime state is the pool
 * that setupPool registers under EMBEDDED_POOL_NAME, so start must run before
 * getEmbeddedConnection, and stop releases that pool.
 */
public class DataEngine
{
  /**
   * Shared by every static method except compressTables, whose Logger parameter shadows this
   * field.
   */
  private static Logger logger;
  /**
   * setProperties uses this only when the cache-size system property is absent. pageCacheInPages
   * turns it into pages, for example 4096000 / 4096 = 1000.
   */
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
  /**
   * initTables tests each entry against four name strings to pick a create statement, and skips
   * null entries.
   */
  public static final String[] FUNCTION_NAMES;
  public static final String CREATE_FUNCTION_bitwiseAnd;
  public static final String CREATE_FUNCTION_bitwiseOr;
  public static final String CREATE_FUNCTION_invertBits;
  public static final String CREATE_FUNCTION_hostTypeToString;
  /**
   * Each entry must equal, ignoring case, one of the names tested in initTables' branch chain. A
   * missing table whose name matches no branch is only logged, never created.
   */
  public static final String[] TABLE_NAMES;
  /**
   * Drives both compressTables and mapIndices, and INDICES takes its outer length from this array.
   */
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
  /**
   * initTables runs this like a table creation, when the name matched by STRINGS[60] is absent
   * from the catalog.
   */
  public static final String INSERT_ADMIN_USER_PERMISSIONS;
  /**
   * Holds 204 entries that the rest of the class reads by fixed position, so each index always
   * refers to the same message, key or SQL fragment.
   */
  private static final String[] STRINGS;

  /**
   * Decodes the string table and the constants with the decoder pair below. Their encoded forms are
   * hidden (empty), so the SQL, URLs, names and messages are empty strings.
   */
  static
  {
    // Runs once when the class loads. Every value passes through unmaskChars first and
    // decryptToString second.
    STRINGS = decodeStrings(204);
    logger = Logger.getLogger(DataEngine.class.getName());
    // Derby's default page cache: 1000 pages of 4096 bytes
    DEFAULT_CACHE_SIZE_BYTES = 1000L * 4096L;
    DERBY_LOG_FILE_APPEND = decryptToString(unmaskChars(""));
    DATABASE_AUTH_METHOD = decryptToString(unmaskChars(""));
    DATABASE_NAME = decryptToString(unmaskChars(""));
    DATABASE_USERNAME = decryptToString(unmaskChars(""));
    DATABASE_PASSWORD = decryptToString(unmaskChars(""));
    DATABASE_DRIVER = decryptToString(unmaskChars(""));
    EMBEDDED_DATABASE_URL = decryptToString(unmaskChars(""));
    EMBEDDED_POOL_NAME = decryptToString(unmaskChars(""));
    EMBEDDED_POOL_URL = decryptToString(unmaskChars(""));
    DB_LOCK_FILE_NAME = decryptToString(unmaskChars(""));
    TEST_CONNECTION_QUERY = decryptToString(unmaskChars(""));
    // one name per function created in initTables
    FUNCTION_NAMES = decodeStrings(4);
    CREATE_FUNCTION_bitwiseAnd = decryptToString(unmaskChars(""));
    CREATE_FUNCTION_bitwiseOr = decryptToString(unmaskChars(""));
    CREATE_FUNCTION_invertBits = decryptToString(unmaskChars(""));
    CREATE_FUNCTION_hostTypeToString = decryptToString(unmaskChars(""));
    // one name per branch of initTables: the 18 tables and the admin permission row
    TABLE_NAMES = decodeStrings(19);
    // Must be assigned before the INDICES loop below, which sizes its array from this array's
    // length.
    PERMANENT_TABLE_NAMES = decodeStrings(18);
    CREATE_TABLE_BackupUser = decryptToString(unmaskChars(""));
    CREATE_TABLE_Host = decryptToString(unmaskChars(""));
    CREATE_TABLE_BackupSet = decryptToString(unmaskChars(""));
    CREATE_TABLE_DataFile = decryptToString(unmaskChars(""));
    CREATE_TABLE_Device = decryptToString(unmaskChars(""));
    CREATE_TABLE_Incremental = decryptToString(unmaskChars(""));
    CREATE_TABLE_Volume = decryptToString(unmaskChars(""));
    CREATE_TABLE_StoragePool = decryptToString(unmaskChars(""));
    CREATE_TABLE_StorageDisk = decryptToString(unmaskChars(""));
    CREATE_TABLE_UserCanAdminHost = decryptToString(unmaskChars(""));
    CREATE_TABLE_UserCanAdminUser = decryptToString(unmaskChars(""));
    CREATE_TABLE_UserCanUseVolume = decryptToString(unmaskChars(""));
    CREATE_TABLE_ScheduledTask = decryptToString(unmaskChars(""));
    CREATE_TABLE_TaskRun = decryptToString(unmaskChars(""));
    CREATE_TABLE_TaskLogMsg = decryptToString(unmaskChars(""));
    CREATE_TABLE_ClusterNode = decryptToString(unmaskChars(""));
    CREATE_TABLE_mysqlInstance = decryptToString(unmaskChars(""));
    CREATE_TABLE_mysqlIncremental = decryptToString(unmaskChars(""));
    INSERT_ADMIN_USER_PERMISSIONS = decryptToString(unmaskChars(""));
    // an index name and its create statement for each permanent table
    String[][] indices = new String[PERMANENT_TABLE_NAMES.length][];
    // Gives each permanent table one INDICES row of two strings: the index name at [0] and its
    // create statement at [1].
    for (int i = 0; i < indices.length; i++) {
      indices[i] = decodeStrings(2);
    }
    // INDICES is declared further down, but assigning it here by simple name is legal because it
    // is a blank final set exactly once in this initializer.
    INDICES = indices;
  }

  /**
   * Returns a new array of count entries, each built by unmaskChars then decryptToString. A count
   * of 0 gives an empty array.
   */
  private static String[] decodeStrings(int count)
  {
    String[] strings = new String[count];
    for (int i = 0; i < count; i++) {
      strings[i] = decryptToString(unmaskChars(""));
    }
    return strings;
  }

  /**
   * Each call returns a new Properties object holding the user name and password under keys
   * STRINGS[181] and STRINGS[182]. setupPool can therefore add keys without touching any shared
   * object.
   */
  private static Properties getConnProp()
  {
    Properties properties = new Properties();
    properties.put(STRINGS[181], DATABASE_USERNAME);
    properties.put(STRINGS[182], DATABASE_PASSWORD);
    return properties;
  }

  /**
   * Writes JVM-wide system properties. start calls this before loading DATABASE_DRIVER, and every
   * later read of these keys sees the values set here.
   */
  private static void setProperties()
  {
    System.setProperty(STRINGS[16], DERBY_LOG_FILE_APPEND);
    System.setProperty(STRINGS[14], DATABASE_AUTH_METHOD);
    System.setProperty(STRINGS[12], DATABASE_PASSWORD);
    System.setProperty(STRINGS[10], DATABASE_USERNAME);
    // Integer.getInteger reads system property STRINGS[9] as the page size and falls back to 4096
    // when the property is unset or not a number.
    System.setProperty(STRINGS[13], Integer.getInteger(STRINGS[9], 4096).toString());
    // The cache size in bytes comes from system property STRINGS[8], or DEFAULT_CACHE_SIZE_BYTES,
    // and is stored as pages. For example, 8388608 bytes with 4096-byte pages gives 2048.
    System.setProperty(STRINGS[18], pageCacheInPages(Long.getLong(STRINGS[8], DEFAULT_CACHE_SIZE_BYTES)).toString());
    logger.info(STRINGS[19] + System.getProperty(STRINGS[13]) + STRINGS[17] + System.getProperty(STRINGS[18]));
    // Two more properties, both given the DERBY_LOG_FILE_APPEND value, are set only when the
    // runtime is in debug mode.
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
    // The pool keeps at least 10 and at most 20 idle connections and lends at most 500 at once. A
    // borrower waits up to 1000 ms for a free connection, and every borrowed connection is checked
    // with the validation query given to the factory below.
    GenericObjectPool pool = new GenericObjectPool(null);
    pool.setMinIdle(10);
    pool.setMaxIdle(20);
    pool.setMaxActive(500);
    pool.setMaxWait(1000L);
    pool.setTestOnBorrow(true);
    DriverManagerConnectionFactory connectionFactory = new DriverManagerConnectionFactory(EMBEDDED_DATABASE_URL, connProp);
    // Settings for pooled prepared statements: at most 20 idle statements per key.
    GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
    config.maxIdle = 20;
    GenericKeyedObjectPoolFactory statementPoolFactory = new GenericKeyedObjectPoolFactory(null, config);
    // the factory attaches itself to the pool as its object factory
    new PoolableConnectionFactory(connectionFactory, pool, statementPoolFactory, TEST_CONNECTION_QUERY, false, false, 2);
    // The factory above makes connections read-write with autocommit off, and sets isolation 2,
    // which is Connection.TRANSACTION_READ_COMMITTED. With autocommit off, initTables,
    // compressTables and the index code must commit for themselves.
    try {
      // Loading the class named STRINGS[157] lets DriverManager resolve STRINGS[2] to a driver
      // that is cast to PoolingDriver, and the pool is then registered as EMBEDDED_POOL_NAME. Any
      // failure, including a failed cast, becomes an OMException.
      Class.forName(STRINGS[157]);
      ((PoolingDriver) DriverManager.getDriver(STRINGS[2])).registerPool(EMBEDDED_POOL_NAME, pool);
      return;
    } catch (Exception e) {
      throw new OMException(STRINGS[156], e);
    }
  }

  /**
   * Resolves DATABASE_NAME under the directory in system property STRINGS[70]. If that property is
   * unset, the File has a null parent and reduces to DATABASE_NAME relative to the working
   * directory.
   */
  public static File getDatabaseDir()
  {
    return new File(System.getProperty(STRINGS[70]), DATABASE_NAME);
  }

  /**
   * Only tests whether the lock file exists in the database directory and throws OMException if it
   * does. It neither creates nor deletes the file.
   */
  public static void checkLockFile() throws OMException
  {
    if (new File(getDatabaseDir(), DB_LOCK_FILE_NAME).exists()) {
      throw new OMException(STRINGS[7]);
    }
  }

  /**
   * Same as start(true): after schema setup, either default objects are created or superuser
   * recovery is attempted.
   */
  public static void start() throws OMException
  {
    start(true);
  }

  /**
   * The steps run in a fixed order: properties, driver class, pool, then one pooled connection for
   * the test and the schema work, then three follow-up steps. With initDefaults false, initTables
   * skips the default-object and superuser step and leaves the config password property in place.
   */
  public static void start(boolean initDefaults) throws OMException
  {
    Connection connection = null;
    setProperties();
    try {
      // Any failure to find or instantiate the driver class is wrapped with message STRINGS[73],
      // and start stops before setupPool.
      Class.forName(DATABASE_DRIVER).newInstance();
    } catch (Exception e) {
      throw new OMException(DataEngine.STRINGS[73], e);
    }
    setupPool();
    try {
      connection = getEmbeddedConnection();
      testConnection(connection);
      // initTables has already committed or rolled back before it returns or throws. Any
      // SQLException from the test or from schema setup is logged and rethrown as an OMException.
      initTables(connection, initDefaults);
    } catch (SQLException e) {
      logger.error(e);
      throw new OMException(DataEngine.STRINGS[71], e);
    } finally {
      // Closing the connection, on success or failure, returns it to the pool.
      if (connection != null) {
        try {
          connection.close();
        } catch (SQLException e) {
          logger.error(e);
          throw new OMException(DataEngine.STRINGS[72], e);
        }
      }
    }
    // These follow-up steps run only after schema setup and the close succeeded. They work outside
    // that transaction and can rely on the tables created above.
    convertLinuxControlPanelHostType();
    initSystemTasks();
    markAllNotDeleted();
  }

  /**
   * Errors are only logged, so stop never throws. The pool is closed first. A connection is then
   * requested on STRINGS[3] and not kept; success logs STRINGS[6] and an SQLException logs
   * STRINGS[4], both only at debug level.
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
   * Borrows a connection from the registered pool through EMBEDDED_POOL_URL, with no properties.
   * The caller must close it to return it to the pool. A null result is turned into an
   * SQLException carrying STRINGS[186].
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
   * The database counts as usable only if TEST_CONNECTION_QUERY returns at least one row; an empty
   * result throws STRINGS[183]. Column 1 is read as a time value only for the debug message.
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
   * Messages and errors go to the caller's logger. The borrowed connection is switched to
   * autocommit before delegating and is closed whether or not the work succeeds.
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

  /**
   * Reuses one CallableStatement. Parameter 1 is STRINGS[31], the same value passed as the schema
   * to every metadata lookup here, and parameter 3 is short 1. Only parameter 2, the table,
   * changes per loop pass. Tables run in PERMANENT_TABLE_NAMES order, and the first SQLException
   * stops the loop before the commit.
   */
  public static void compressTables(Connection connection, Logger logger) throws SQLException
  {
    logger.info(STRINGS[62]);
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

  /**
   * Does all schema work on the caller's connection. It commits if every step succeeds and rolls
   * back otherwise, in the finally block, and then lets the exception propagate.
   */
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
      // The loop below sets matched entries of a local copy of TABLE_NAMES to null, so every call
      // checks all tables again. Names are compared ignoring case, and a single existing table is
      // enough to set tablesFound.
      String[] TABLE_NAMES = DataEngine.TABLE_NAMES.clone();
      // With all arguments null, getTables lists every table in every schema, and column 3 is the
      // table name. A same-named table in any schema therefore counts as existing.
      tables = metaData.getTables(null, null, null, null);
      // tables that already exist are cleared from the list so they are not created again
      while (tables.next()) {
        // Every entry is tested against every catalog row. For example, if 18 of the 19 names are
        // listed, one entry stays non-null and is created, and tablesFound becomes true.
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
      // Missing tables are created in TABLE_NAMES order, not in the order of the branch chain. A
      // name that matches no branch still logs both the start and the end message.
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
      // These steps need the tables to exist. Passing true to initIndices drops and recreates
      // every listed index already present, on every run.
      alterTables(statement, metaData);
      initIndices(statement, metaData, true);
      // functions may already exist; failures are only logged
      for (int i = 0; i < FUNCTION_NAMES.length; i++) {
        // Both log lines are written only after execute returns. A name that matches none of the
        // four branches logs both lines without running any statement.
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
      // tablesFound is false only when none of the listed tables existed before this call, which
      // marks a fresh database for initDefaultObjects. Otherwise recoverDefaultSuperUser runs, and
      // it acts only if its system property is set.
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
      // The commit runs after the result set and statements are closed. Only after a successful
      // commit is STRINGS[59], the configured superuser password read by createSuperUser, removed
      // from ConfigOptionProperties.
      if (success) {
        connection.commit();
        if (initDefaults) {
          ConfigOptionProperties.getInstance().removeProperty(DataEngine.STRINGS[59]);
        }
      } else {
        // Any exception in the try leaves success false, so everything done on this connection's
        // transaction is rolled back.
        connection.rollback();
      }
    }
  }


  /**
   * Indices to check for: the index name and its create statement (or null).
   */
  public static final String[][] INDICES;

  /**
   * Makes sure exactly the listed system task classes have stored scheduled tasks. Stored tasks of
   * listed classes are kept, stale or unloadable ones are deleted under the rules below, and each
   * class left over is created with a new weekly schedule.
   */
  protected static void initSystemTasks() throws OMException {

    ArrayList<Class> systemTasks = new ArrayList<Class>();
    systemTasks.add(SystemQuotaCheckTask.class);
    systemTasks.add(LogCleanupTask.class);
    if (logger.isDebugEnabled()) {
      logger.debug(STRINGS[101] + systemTasks);
    }

    // Every newly created system task shares this weekly recurrence and its recurrence type.
    Recurrence weekdays = ScheduledTask.createDefaultWeeklyRecurrence();
    // Every created task stores the shared recurrence together with the frequency taken from it,
    // so the two always agree.
    int recurrenceType = weekdays.getFrequency();
    Object scheduledTaskClass = null;

    // Map all SystemObjectTask that already exist
    Collection<ScheduledTask> scheduledTasks = null;
    // Offset 0 and limit Integer.MAX_VALUE fetch every task flagged SYSTEM_TASK. A not-found
    // result leaves the collection null, which skips reconciliation.
    try {
      scheduledTasks =
          ScheduledTaskPeer.doGetByFlags(BaseScheduledTask.SYSTEM_TASK, 0, Integer.MAX_VALUE);
    } catch (OMNotFoundException onf) {
      // Do nothing.
    }

    if (scheduledTasks != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(STRINGS[100] + scheduledTasks.size() + STRINGS[103]);
      }

      // Cycle through existing system tasks.
      for (ScheduledTask scheduledTask : scheduledTasks) {
        // remove succeeds only for the first stored task of a class. For example, with two stored
        // SystemQuotaCheckTask entries, the first is kept and removes the class from the list. The
        // second then goes to the else branch and is deleted unless its task is deletable.
        try {
          Task task = scheduledTask.getTask();
          scheduledTaskClass = task.getClass();
          if (systemTasks.remove(scheduledTaskClass)) {
            if (logger.isDebugEnabled()) {
              logger.debug(STRINGS[98] + scheduledTask.getScheduledTaskName()
                  + STRINGS[102] + scheduledTaskClass);
            }
          } else {
            // A stored system task whose class is not listed is left alone when its task is
            // deletable. Otherwise its task runs are removed first, then the scheduled task
            // itself.
            if (!task.isDeletableTask()) {
              if (logger.isDebugEnabled()) {
                logger.error(STRINGS[105] + scheduledTask.getScheduledTaskName()
                    + STRINGS[102] + scheduledTaskClass);
              } else {
                logger.error(STRINGS[105] + scheduledTask.getScheduledTaskName() + ".");
              }
              // Delete this task!
              TaskRunPeer.doRemoveAllFromScheduledTask(scheduledTask);
              Peer.doDelete(scheduledTask);
              logger.warn(STRINGS[104] + scheduledTask.getScheduledTaskName() + ".");
            }
          }
        } catch (OMException onf) {
          // Walks the whole cause chain. When a cause's class is exactly ClassNotFoundException
          // (not a subclass), the task's runs and the task are deleted and the walk stops.
          Throwable ex = onf;
          while (ex.getCause() != null) {
            ex = ex.getCause();
            if (ex.getClass().equals(ClassNotFoundException.class)) {
              // Delete this task as well!
              TaskRunPeer.doRemoveAllFromScheduledTask(scheduledTask);
              Peer.doDelete(scheduledTask);
              logger.warn(STRINGS[104] + scheduledTask.getScheduledTaskName() + ".");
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
      // Each class left over is built with its no-argument constructor and saved. The two
      // reflective failures are logged with the class name, and the next class is tried.
      try {
        scheduledTaskClass = systemTask;
        Task task = (Task) systemTask.newInstance();
        logger.info(STRINGS[107] + task.getTaskName());
        ScheduledTask scheduledTask =
            new ScheduledTask(task.getTaskName(), null, task, weekdays, recurrenceType);
        scheduledTask.save();
        logger.info(STRINGS[106] + task.getTaskName());
      } catch (InstantiationException ie) {
        logger.error(STRINGS[99] + scheduledTaskClass, ie);
      } catch (IllegalAccessException iae) {
        logger.error(STRINGS[99] + scheduledTaskClass, iae);
      }
    }
  }

  /**
   * Returns an array parallel to INDICES that holds 1 where an index of that name exists on any
   * permanent table in schema STRINGS[31], and 0 otherwise.
   */
  protected static int[] mapIndices(Statement stmt, DatabaseMetaData metaData)
      throws SQLException {
    int[] mappedIndicies = new int[INDICES.length];
    ResultSet rs = null;
    try {
      for (String tableName : PERMANENT_TABLE_NAMES) {
        // unique=false lists all indexes, not only unique ones. Column 6 is the index name and
        // column 9 the column name. A two-column index appears as two rows, and marking it 1 twice
        // has no further effect.
        rs = metaData.getIndexInfo(null, STRINGS[31], tableName, false, false);
        if (logger.isDebugEnabled()) {
          logger.debug(STRINGS[160] + tableName + STRINGS[162]);
        }
        while (rs.next()) {
          if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[164] + rs.getString(6) + STRINGS[161]
                + rs.getString(9) + ".");
          }
          for (int i = 0; i < INDICES.length; i++) {
            // Entries with a null name are never marked. A name match on any permanent table marks
            // the entry, whichever table the INDICES row was built for.
            if (INDICES[i][0] == null) continue;
            if (INDICES[i][0].equalsIgnoreCase(rs.getString(6))) {
              if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[163] + rs.getString(6) + ".");
              }
              mappedIndicies[i] = 1;// Mark the index as Placed
            }
          }
        }
        // Closing after each table keeps at most one result set open. The finally block closes one
        // left open by an exception.
        rs.close();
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
    // Works on the caller's statement and transaction and never commits itself. For example, with
    // dropExisting true, an existing index that has a create statement is dropped and then
    // recreated; one with a null create statement is only dropped. With false, existing indices
    // are left untouched.
    if (dropExisting) {
      logger.info(STRINGS[69]);
    }
    int[] mappedIndicies = mapIndices(stmt, metaData);
    for (int i = 0; i < INDICES.length; i++) {
      if ((mappedIndicies[i] == 1) && (dropExisting)) {
        // The drop statement is STRINGS[68] followed by the index name. Resetting the mark to 0
        // makes the create step below rebuild the index.
        stmt.execute(STRINGS[68] + INDICES[i][0]);
        logger.info(STRINGS[67] + INDICES[i][0] + STRINGS[66]);
        mappedIndicies[i] = 0;
      }

      // An entry with a null create statement is never created, even when the index is missing.
      if ((mappedIndicies[i] == 0) && (INDICES[i][1] != null)) {
        logger.info(STRINGS[67] + INDICES[i][0] + STRINGS[53]);
        stmt.execute(INDICES[i][1]);
        logger.info(STRINGS[67] + INDICES[i][0] + STRINGS[43]);
      }
    }
  }

  /**
   * Maps existing indices on a first connection, then gives each index its own SERIALIZABLE
   * connection and commit. A failure partway leaves earlier indices committed and surfaces as an
   * OMException carrying STRINGS[120].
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
          // Before each drop, a statement built from STRINGS[122], the task run table name and
          // STRINGS[123] runs in the same transaction as the drop.
          stmt.execute(STRINGS[122] + TaskRunPeer.TABLE_NAME + STRINGS[123]);
          stmt.execute(STRINGS[68] + INDICES[i][0]);
          logger.info(STRINGS[67] + INDICES[i][0] + STRINGS[66]);
          mappedIndicies[i] = 0;
        }

        if ((mappedIndicies[i] == 0) && (INDICES[i][1] != null)) {
          logger.info(STRINGS[67] + INDICES[i][0] + STRINGS[53]);
          stmt.execute(INDICES[i][1]);
          logger.info(STRINGS[67] + INDICES[i][0] + STRINGS[43]);
        }
        stmt.close();
        dbConnection.commit();
        dbConnection.close();
      }
    } catch (SQLException sqle) {
      throw new OMException(STRINGS[120], sqle);
    } finally {
      // Closes whatever statement or connection an exception left open. Failures while closing are
      // only logged.
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          logger.error(STRINGS[121], e);
        }
      }
      try {
        if ((dbConnection != null) && (!dbConnection.isClosed())) {
          dbConnection.close();
        }
      } catch (SQLException e) {
        logger.error(STRINGS[0], e);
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
    if (System.getProperties().containsKey(STRINGS[180])) {
      logger.warn(STRINGS[179]);
      // The key only has to be present. A value of blank text, such as three spaces, trims to
      // length 0 and takes the default path through createSuperUser(dbConnection). Any other value
      // becomes the password, and a password change is still required.
      String newSuerUserPassword = System.getProperty(STRINGS[180], null);
      if ((newSuerUserPassword == null)
          || (newSuerUserPassword.trim().length() <= 0)) {
        logger.warn(STRINGS[178]);
        createSuperUser(dbConnection);
      } else {
        logger.warn(STRINGS[177]);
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

    // The superuser is always created or reset first. The storage objects are made only when
    // BUServer.isDefaultStorageEnabled(), and everything is saved through dbConnection, the
    // connection initTables commits or rolls back.
    createSuperUser(dbConnection);
    if (BUServer.isDefaultStorageEnabled()) {
      /*
       * Create a default storage pool
       */
      StoragePool storagePool = new StoragePool(STRINGS[171]);
      // The pool is saved before the volume and the disk that refer to it. The volume gets the
      // same name, STRINGS[171].
      Peer.doSave(storagePool, dbConnection);
      logger.info(STRINGS[170]);

      /*
       * Create a default volume
       */
      Volume volume = new Volume(storagePool, STRINGS[171]);
      // Make all schedule frequencies available.
      volume.enableAllScheduleFrequencies();
      Peer.doSave(volume, dbConnection);
      logger.info(STRINGS[172]);

      /*
       * Create the default storage disk
       */
      StorageDisk storageDisk =
          new StorageDisk(System.getProperty(STRINGS[169]));
      // The disk's path comes from system property STRINGS[169]. The disk is linked to the pool
      // before it is saved.
      storageDisk.setStoragePool(storagePool);
      Peer.doSave(storageDisk, dbConnection);
      logger.info(STRINGS[173]);
    }
  }

  /**
   * Creates or resets the superuser, using the configured password if there is one and
   * DATABASE_USERNAME otherwise.
   * 
   * @throws OMException when something bad happens.
   */
  protected static void createSuperUser(Connection dbConnection) throws OMException {
    // A configured password in STRINGS[59] is used as-is with no forced change. Without one,
    // DATABASE_USERNAME serves as the password and a change is required at the next login.
    boolean mustChangePassword = true;
    String password = null;
    password =
        ConfigOptionProperties.getInstance().getProperty(STRINGS[59], null);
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
    // Looks the user up by the name in STRINGS[154]. Only OMNotFoundException leads to a new User
    // built with empty strings and 0. Found or new, the user's password and all three flags are
    // overwritten, and the log message uses STRINGS[151] for a new user and STRINGS[153]
    // otherwise.
    User user = null;
    boolean create = false;
    try {
      user = UserPeer.doGetByUsername(STRINGS[154], dbConnection);
    } catch (OMNotFoundException onf) {
      create = true;
      user = new User(STRINGS[154], "", "", 0);
    }
    user.setPassword(password);
    user.setIsSuperUser(true);
    user.setEnabled(true);
    user.setMustChangePassword(mustChangePassword);
    Peer.doSave(user, dbConnection);
    logger.info(STRINGS[152] + ((create) ? STRINGS[151] : STRINGS[153])
        + ".");
  }

  /**
   * Integer division truncates: 4096000 / 4096 = 1000, while 10000 bytes give 2. A page-size
   * property of 0 throws ArithmeticException. It reads the page size with the same key and default
   * as setProperties, so the two agree.
   */
  private static Long pageCacheInPages(Long pageCacheInBytes) {
    return new Long((pageCacheInBytes.longValue())
        / Integer.getInteger(STRINGS[9], 4096).intValue());
  }

  /**
   * Returns an ADD statement when the column is missing, an ALTER statement when a length-typed
   * column's stored size differs, and null otherwise.
   */
  private static String getAlterTableColumnStatement(DatabaseMetaData metaData, String table,
      String column, String dataType, String dataTypeAddEnd, String defaultValue) {
    ResultSet rs = null;
    String result = null;
    try {
      rs = metaData.getColumns(null, STRINGS[31], table.toUpperCase(),
          column.toUpperCase());
      // Table and column are upper-cased for the lookup only; the statement uses them as given.
      // For example, table T, column C, type X, suffix Y and default D give
      // STRINGS[29]+"T"+STRINGS[24]+"C X Y"+STRINGS[27]+"D".
      if (!rs.next()) {
        result = STRINGS[29] + table + STRINGS[24] + column + " "
            + dataType;
        if (dataTypeAddEnd != null) {
          result += " " + dataTypeAddEnd;
        }
        if (defaultValue != null) {
          result += STRINGS[27] + defaultValue;
        }
        return result;
      }
      // CHAR_OCTET_LENGTH of the existing column
      int size = rs.getInt(16);
      // An existing column is reconsidered only when the requested type contains STRINGS[25].
      // Otherwise result stays null and nothing is altered.
      if (dataType.indexOf(STRINGS[25]) >= 0) {
        // After three fragments are stripped and the rest trimmed, the remainder must parse as an
        // integer. If it doesn't, the NumberFormatException below yields null.
        String clearedDataType =
            dataType.replaceAll(STRINGS[25], "").replaceAll(STRINGS[21], "")
                .replaceAll(STRINGS[22], "").trim();
        try {
          // The declared length is compared doubled against the reported size.
          int values = Integer.parseInt(clearedDataType);
          // For example, a declared length of 100 becomes 200. A reported size of 200 leaves
          // result null; a reported size of 100 yields
          // STRINGS[29]+table+STRINGS[28]+column+STRINGS[26]+dataType.
          int newValue = values * 2;
          if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[30] + column + STRINGS[23] + size
                + STRINGS[20] + newValue);
          }
          if (newValue != size) {
            result =
                STRINGS[29] + table + STRINGS[28] + column + STRINGS[26]
                    + dataType;
          }
        } catch (NumberFormatException nfe) {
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
    // If the lookup throws SQLException, result keeps whatever value it had, normally null, so
    // alterColumn then does nothing.
    return result;
  }

  /**
   * Runs the generated statement, if any, on the caller's statement and transaction, then logs the
   * column and table as a warning. An SQLException from execute propagates.
   */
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
      logger.warn(STRINGS[188] + column + STRINGS[187] + table + "\"");
    }
  }

  /**
   * unique=true limits the lookup to unique indexes, matched by name ignoring case, and the loop
   * stops after the first match. Unlike addForeignKeyConstraint, an SQLException during this
   * lookup propagates.
   */
  protected static void addUniqueConstraint(Statement stmt, DatabaseMetaData metaData,
      String index, String table, String[] indexColumns) throws SQLException {
    ResultSet rs = null;
    boolean isFound = false;
    try {
      rs = metaData.getIndexInfo(null, STRINGS[31], table.toUpperCase(), true, false);
      while (rs.next() && !isFound) {
        isFound |= (index.equalsIgnoreCase(rs.getString(6)));
        if (logger.isDebugEnabled()) {
          logger.debug(STRINGS[144] + rs.getBoolean(4) + "\n"
              + STRINGS[140] + rs.getString(5) + "\n" + STRINGS[137]
              + rs.getString(6) + "\n" + STRINGS[142] + rs.getShort(7)
              + "\n" + STRINGS[146] + rs.getShort(8) + "\n" + STRINGS[148]
              + rs.getString(9) + "\n" + STRINGS[139] + rs.getString(10)
              + "\n" + STRINGS[138] + rs.getInt(11) + "\n" + STRINGS[149]
              + rs.getInt(12) + "\n" + STRINGS[147] + rs.getString(13));
        }
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
    }
    if (!isFound) {
      // Column names are joined by commas. For example, {A, B} gives
      // STRINGS[141]+index+STRINGS[143]+table+STRINGS[150]+"A,B)".
      StringBuffer query = new StringBuffer();
      query.append(STRINGS[141]).append(index);
      query.append(STRINGS[143]).append(table)
          .append(STRINGS[150]);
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
      logger.warn(STRINGS[145] + index);
    }
  }

  /**
   * Reads the referenced table's exported keys, upper-cased, and compares column 12, the foreign
   * key name, ignoring case. The two column arrays are paired by position, and equal length is
   * left to the caller.
   */
  protected static void addForeignKeyConstraint(Statement stmt, DatabaseMetaData metaData,
      String foreignKeyName, String table, String[] indexColumns, String referencedTable,
      String[] referencedColumns) throws SQLException {
    // check if the foreign key exists on the database
    ResultSet rs = null;
    // If the lookup throws SQLException, exists stays false unless a match was already seen, so
    // the ALTER is then attempted.
    boolean exists = false;
    try {
      rs = metaData.getExportedKeys(null, STRINGS[31], referencedTable.toUpperCase());
      while (rs.next() && !exists) {
        exists |= foreignKeyName.equalsIgnoreCase(rs.getString(12));
        if (logger.isDebugEnabled()) {
          logger.debug(STRINGS[202] + rs.getString(1) + STRINGS[192]
              + STRINGS[199] + rs.getString(2) + STRINGS[192]
              + STRINGS[203] + rs.getString(3) + STRINGS[192]
              + STRINGS[200] + rs.getString(4) + STRINGS[192]
              + STRINGS[189] + rs.getString(5) + STRINGS[192]
              + STRINGS[195] + rs.getString(6) + STRINGS[192]
              + STRINGS[194] + rs.getString(7) + STRINGS[192]
              + STRINGS[191] + rs.getString(8) + STRINGS[192]
              + STRINGS[196] + rs.getString(12) + STRINGS[192]
              + STRINGS[198] + rs.getString(13));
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
      // The statement is built as
      // STRINGS[29]+table+STRINGS[193]+name+STRINGS[190]+"(cols)"+STRINGS[197]+referencedTable+"(referenced
      // cols)".
      StringBuffer query = new StringBuffer();
      query.append(STRINGS[29]).append(table).append(STRINGS[193]);
      query.append(foreignKeyName);
      query.append(STRINGS[190]);
      query.append("(");
      for (int i = 0; i < indexColumns.length; i++) {
        if (i > 0) {
          query.append(",");
        }
        query.append(indexColumns[i]);
      }
      query.append(")");
      query.append(STRINGS[197]);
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
      logger.warn(STRINGS[201] + foreignKeyName);
    }
  }


	// First decoding stage: a single-character string has its character XORed with 'E'.
	private static char[] unmaskChars(String value)
	{
		// toCharArray gives a new array. The loop body runs once: any length other than 1,
		// including 0, is returned unchanged, and only a one-character array is altered.
		char[] chars = value.toCharArray();

		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);

		chars[0] = (char)(chars[0] ^ 'E');

		return chars;
	}

	// Second decoding stage: XORs each character with a key that repeats every five positions.
	private static String decryptToString(char[] chars)
	{
		// Changes the passed array in place. Keys cycle by index % 5 through 127, 32, 69, 127, 69;
		// for example, index 7 uses 7 % 5 = 2, key 69. Applying the same XOR twice restores the
		// input. intern makes equal results share one String instance.
		int length = chars.length;

		int index = 0;
		while (index < length) {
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
		}

		return new String(chars).intern();
	}

	// Doubles single quotes so a value can sit inside a SQL string literal.
	private static String escapeSqlLiteral(String value)
	{
		// Doubles each single quote, so "it's" becomes "it''s"; null stays null.
		// convertStorageDiskToUseID uses it for path values, which it then closes with "'".
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * If any call in the try block throws SQLException, the calls after it are skipped and the
	 * error is logged as fatal, not rethrown. The two conversions below still run, and their
	 * SQLExceptions reach initTables.
	 */
	protected static void alterTables(Statement statement, DatabaseMetaData metaData)
	throws SQLException
	{
		try
		{
			alterColumn(statement, metaData, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.CREATED_BY_COL, STRINGS[125], null, null);

			alterColumn(statement, metaData, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.LAST_EDITED_BY_COL, STRINGS[125], null, null);

			alterColumn(statement, metaData, TaskRunPeer.TABLE_NAME, TaskRunPeer.RUN_BY_COL, STRINGS[136], null, null);

			alterColumn(statement, metaData, VolumePeer.TABLE_NAME, VolumePeer.MAX_LINUX_HOSTS_COL, STRINGS[127], STRINGS[132], STRINGS[126]);

			alterColumn(statement, metaData, VolumePeer.TABLE_NAME, VolumePeer.MAX_LINUX_CP_HOSTS_COL, STRINGS[127], STRINGS[132], STRINGS[126]);

			alterColumn(statement, metaData, VolumePeer.TABLE_NAME, VolumePeer.MAX_WINDOWS_HOSTS_COL, STRINGS[127], STRINGS[132], STRINGS[126]);

			alterColumn(statement, metaData, TaskRunPeer.TABLE_NAME, TaskRunPeer.CLUSTER_NODE_ID_MOST_COL, STRINGS[96], null, null);

			alterColumn(statement, metaData, TaskRunPeer.TABLE_NAME, TaskRunPeer.CLUSTER_NODE_ID_LEAST_COL, STRINGS[96], null, null);

			alterColumn(statement, metaData, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.TASK_TYPE_COL, STRINGS[125], null, null);

			alterColumn(statement, metaData, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.RECURRENCE_TYPE_COL, STRINGS[127], null, null);

			alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL, STRINGS[135], null, null);

			alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_FINISH_STATE_COL, STRINGS[127], null, null);

			alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_TASK_RUN_ID_COL, STRINGS[96], null, null);

			alterColumn(statement, metaData, BaseDevicePeer.TABLE_NAME, BaseDevicePeer.DEVICE_MOUNT_POINT_COL, STRINGS[133], null, null);

			// The "0" default and the STRINGS[132] suffix apply only when the column is missing.
			// An existing column is changed only by the length comparison.
			alterColumn(statement, metaData, VolumePeer.TABLE_NAME, VolumePeer.FLAGS_COL, STRINGS[127], STRINGS[132], "0");

			alterColumn(statement, metaData, MYSQLIncrementalPeer.TABLE_NAME, MYSQLIncrementalPeer.FLAGS_COL, STRINGS[127], STRINGS[132], "0");

			alterColumn(statement, metaData, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.INNO_DATA_DIR_COL, STRINGS[130], null, null);

			alterColumn(statement, metaData, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.INNO_LOG_DIR_COL, STRINGS[130], null, null);

			alterColumn(statement, metaData, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.MYSQL_DATA_OVERRIDE_DIR_COL, STRINGS[130], null, null);

			alterColumn(statement, metaData, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.FLAGS_COL, STRINGS[127], STRINGS[132], "0");

			// The cluster node id columns are added before the foreign key that ties them to
			// ClusterNode's server id columns.
			alterColumn(statement, metaData, StoragePoolPeer.TABLE_NAME, StoragePoolPeer.CLUSTER_NODE_ID_MOST_COL, STRINGS[96], null, null);

			alterColumn(statement, metaData, StoragePoolPeer.TABLE_NAME, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL, STRINGS[96], null, null);

			addForeignKeyConstraint(statement, metaData, STRINGS[128], StoragePoolPeer.TABLE_NAME, new String[] { StoragePoolPeer.CLUSTER_NODE_ID_MOST_COL, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL }, ClusterNodePeer.TABLE_NAME, new String[] { ClusterNodePeer.SERVER_ID_MOST_COL, ClusterNodePeer.SERVER_ID_LEAST_COL });

			// The same order applies to the storage disk: id columns first, then their foreign
			// key.
			alterColumn(statement, metaData, StorageDiskPeer.TABLE_NAME, StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL, STRINGS[96], null, null);

			alterColumn(statement, metaData, StorageDiskPeer.TABLE_NAME, StorageDiskPeer.CLUSTER_NODE_ID_LEAST_COL, STRINGS[96], null, null);

			addForeignKeyConstraint(statement, metaData, STRINGS[124], StorageDiskPeer.TABLE_NAME, new String[] { StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL, StorageDiskPeer.CLUSTER_NODE_ID_LEAST_COL }, ClusterNodePeer.TABLE_NAME, new String[] { ClusterNodePeer.SERVER_ID_MOST_COL, ClusterNodePeer.SERVER_ID_LEAST_COL });

			alterColumn(statement, metaData, ClusterNodePeer.TABLE_NAME, ClusterNodePeer.FLAGS_COL, STRINGS[127], STRINGS[132], "0");

			alterColumn(statement, metaData, VolumePeer.TABLE_NAME, VolumePeer.MAX_CDP_FOR_MYSQL_ADDONS_COL, STRINGS[127], STRINGS[132], STRINGS[126]);

			alterColumn(statement, metaData, VolumePeer.TABLE_NAME, VolumePeer.MAX_ARCHIVING_ADDONS_COL, STRINGS[127], STRINGS[132], STRINGS[126]);

			alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.REMOTE_PORT_COL, STRINGS[127], STRINGS[132], STRINGS[129]);

			alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.TIMEOUT_COL, STRINGS[127], STRINGS[132], STRINGS[131]);
		}
		catch (SQLException e)
		{
			logger.fatal(STRINGS[134], e);
		}

		convertStorageDiskToUseID(statement, metaData);

		addHostDescription(statement, metaData);
	}

	/**
	 * Adds the host description column, fills missing descriptions from host names, then adds a
	 * unique constraint on the column, in that order.
	 */
	protected static void addHostDescription(Statement statement, DatabaseMetaData metaData)
	throws SQLException
	{
		alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.DESCRIPTION_COL, STRINGS[125], null, null);

		try
		{
			if (logger.isDebugEnabled())
				logger.debug(STRINGS[168]);
			// Runs on the statement's own connection. An OMException here is logged, and the
			// remaining steps still run.
			HostPeer.doSetNullDescriptionToHostName(statement.getConnection());
		} catch (OMException e) {
			logger.error(STRINGS[167], e);
		}

		// The column exists after the first call, so this call can only produce the length-based
		// ALTER form, which does not use the STRINGS[166] suffix.
		alterColumn(statement, metaData, HostPeer.TABLE_NAME, HostPeer.DESCRIPTION_COL, STRINGS[125], STRINGS[166], null);

		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[165]);
		}
		// The unique index is named after the description column itself, and it is added only
		// after descriptions were filled above.
		addUniqueConstraint(statement, metaData, HostPeer.DESCRIPTION_COL, HostPeer.TABLE_NAME, new String[] { HostPeer.DESCRIPTION_COL });
	}

	// Gives every storage disk a UUID key and re-points data files and sets at it, if the id column is missing.
	protected static void convertStorageDiskToUseID(Statement statement, DatabaseMetaData metaData)
	throws SQLException
	{
		// Converts only when the storage disk's most-significant id column is missing, so it does
		// its work once per database. It gives each disk a UUID, then copies those ids into the
		// data file and set rows that match by path.
		ResultSet resultSet = null;

		Statement queryStatement = null;

		int needsConversion = 0;

		// The caller's autocommit mode is saved and restored in the finally block. Under JDBC,
		// restoring true commits the pending work at that point.
		boolean autoCommit = statement.getConnection().getAutoCommit();
		statement.getConnection().setAutoCommit(false);
		try
		{
			try
			{
				resultSet = metaData.getColumns(null, STRINGS[31], StorageDiskPeer.TABLE_NAME.toUpperCase(), StorageDiskPeer.STORAGE_DISK_ID_MOST_COL.toUpperCase());

				needsConversion = resultSet.next() ? 0 : 1;
			} finally {
				if (resultSet != null) {
					try {
						resultSet.close(); } catch (SQLException e) {
						}
				}
			}if (needsConversion != 0)
			{
				logger.warn(STRINGS[76]);
				// Two statements run on the data file and set tables before any storage disk
				// column changes.
				statement.execute(STRINGS[29] + OMDataFilePeer.TABLE_NAME + STRINGS[79] + STRINGS[78]);

				statement.execute(STRINGS[29] + SetPeer.TABLE_NAME + STRINGS[79] + STRINGS[94]);

				statement.execute(STRINGS[29] + StorageDiskPeer.TABLE_NAME + STRINGS[24] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + STRINGS[90]);

				statement.execute(STRINGS[29] + StorageDiskPeer.TABLE_NAME + STRINGS[24] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + STRINGS[90]);
				try
				{
					// A second Statement is needed because running the updates on statement while
					// iterating would close the result set that statement produced.
					queryStatement = statement.getConnection().createStatement();
					resultSet = queryStatement.executeQuery(STRINGS[75] + StorageDiskPeer.PATH_COL + STRINGS[88] + StorageDiskPeer.TABLE_NAME);

					UUIDGenerator generator = new UUIDGenerator();
					while (resultSet.next()) {
						UUID uuid = generator.generateUUID();
						// Each disk row gets a fresh UUID split into its most and least
						// significant bits, and the update matches rows by path. If two disks
						// share a path, the last UUID overwrites the earlier one on both rows.
						statement.execute(STRINGS[81] + StorageDiskPeer.TABLE_NAME + STRINGS[97] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + STRINGS[77] + uuid.getMostSignificantBits() + STRINGS[91] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + STRINGS[77] + uuid.getLeastSignificantBits() + STRINGS[95] + escapeSqlLiteral(resultSet.getString(1)) + "'");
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
				// The disk table is changed only after every row has ids; the next statement adds
				// a constraint over the two id columns.
				statement.execute(STRINGS[29] + StorageDiskPeer.TABLE_NAME + STRINGS[93]);

				statement.execute(STRINGS[29] + StorageDiskPeer.TABLE_NAME + STRINGS[85] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + STRINGS[91] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + ")");

				statement.execute(STRINGS[29] + OMDataFilePeer.TABLE_NAME + STRINGS[24] + OMDataFilePeer.STORAGE_DISK_ID_MOST_COL + STRINGS[90]);

				statement.execute(STRINGS[29] + OMDataFilePeer.TABLE_NAME + STRINGS[24] + OMDataFilePeer.STORAGE_DISK_ID_LEAST_COL + STRINGS[90]);
				try
				{
					queryStatement = statement.getConnection().createStatement();
					// The query selects path, most and least in that order, which is why the loop
					// reads getLong(2) and getLong(3).
					resultSet = queryStatement.executeQuery(STRINGS[75] + StorageDiskPeer.PATH_COL + STRINGS[91] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + STRINGS[91] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + STRINGS[88] + StorageDiskPeer.TABLE_NAME);

					while (resultSet.next()) {
						// Each data file row whose path matches a disk receives that disk's two id
						// values.
						statement.execute(STRINGS[86] + OMDataFilePeer.TABLE_NAME + STRINGS[97] + OMDataFilePeer.STORAGE_DISK_ID_MOST_COL + STRINGS[77] + resultSet.getLong(2) + STRINGS[91] + OMDataFilePeer.STORAGE_DISK_ID_LEAST_COL + STRINGS[77] + resultSet.getLong(3) + STRINGS[95] + escapeSqlLiteral(resultSet.getString(1)) + "'");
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
				// Three statements change the data file table, and its rows, after the copy.
				statement.execute(STRINGS[29] + OMDataFilePeer.TABLE_NAME + STRINGS[82] + STRINGS[84] + STRINGS[80]);

				statement.execute(STRINGS[29] + OMDataFilePeer.TABLE_NAME + STRINGS[83] + STRINGS[92]);

				statement.execute(STRINGS[86] + OMDataFilePeer.TABLE_NAME + STRINGS[97] + STRINGS[89]);

				// The set table gets the same treatment: two id columns, a copy by path, then
				// three follow-up statements.
				statement.execute(STRINGS[29] + SetPeer.TABLE_NAME + STRINGS[24] + SetPeer.STORAGE_DISK_ID_MOST_COL + STRINGS[96]);

				statement.execute(STRINGS[29] + SetPeer.TABLE_NAME + STRINGS[24] + SetPeer.STORAGE_DISK_ID_LEAST_COL + STRINGS[96]);
				try
				{
					queryStatement = statement.getConnection().createStatement();
					resultSet = queryStatement.executeQuery(STRINGS[75] + StorageDiskPeer.PATH_COL + STRINGS[91] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + STRINGS[91] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + STRINGS[88] + StorageDiskPeer.TABLE_NAME);

					while (resultSet.next()) {
						statement.execute(STRINGS[86] + SetPeer.TABLE_NAME + STRINGS[97] + SetPeer.STORAGE_DISK_ID_MOST_COL + STRINGS[77] + resultSet.getLong(2) + STRINGS[91] + SetPeer.STORAGE_DISK_ID_LEAST_COL + STRINGS[77] + resultSet.getLong(3) + STRINGS[95] + escapeSqlLiteral(resultSet.getString(1)) + "'");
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
				statement.execute(STRINGS[29] + SetPeer.TABLE_NAME + STRINGS[82] + STRINGS[87] + STRINGS[80]);

				statement.execute(STRINGS[29] + SetPeer.TABLE_NAME + STRINGS[28] + STRINGS[92]);

				statement.execute(STRINGS[86] + SetPeer.TABLE_NAME + STRINGS[97] + STRINGS[89]);
			}
			else if (logger.isDebugEnabled())
				logger.debug(STRINGS[74]);
		}
		finally
		{
			// Restores the saved autocommit mode even when a conversion statement throws.
			statement.getConnection().setAutoCommit(autoCommit);
		}
	}

	/**
	 * Hosts are synced first, so the volume pass runs after every host's sync. A not-found result
	 * in either pass is logged as info and does not skip the other pass.
	 */
	@SuppressWarnings("unchecked")
	public static void syncDiskUsage() {
		logger.info(STRINGS[117]);
		try
		{
			try
			{
				// Fetches every host, ordered by host name, from offset 0.
				for (Host host : (Iterable<Host>) HostPeer.doGetAllOrderByHostName(0, Integer.MAX_VALUE)) {
					HostPeer.doSyncDiskUsageWithSets(host);
					if (logger.isDebugEnabled()) {
						try {
							// The usage reload runs only for debug output, and any exception from
							// it is logged at debug level without stopping the loop.
							HostPeer.doLoadUsageAndQuota(host);
							logger.debug(STRINGS[111] + host.getHostName() + STRINGS[116] + host.getDiskUsage() + STRINGS[109]);
						}
						catch (Exception e) {
							logger.debug(STRINGS[118]);
						}
					}
				}
				logger.info(STRINGS[115]);
			} catch (OMNotFoundException e) {
				logger.info(STRINGS[113]);
			}

			try
			{
				// Fetches every volume, ordered by name, and syncs each with its hosts.
				for (Volume volume : (Iterable<Volume>) VolumePeer.doGetAllOrderByName(0, Integer.MAX_VALUE)) {
					VolumePeer.doSyncDiskUsageWithHosts(volume);
					if (logger.isDebugEnabled()) {
						try {
							VolumePeer.doLoadUsageAndQuota(volume);
							logger.debug(STRINGS[110] + volume.getVolumeName() + STRINGS[116] + volume.getDiskUsage() + STRINGS[109]);
						}
						catch (Exception e) {
							logger.debug(STRINGS[112]);
						}
					}
				}
				logger.info(STRINGS[119]);
			} catch (OMNotFoundException e) {
				logger.info(STRINGS[114]);
			}

		} catch (OMException e) {
			// Any other OMException ends the remaining sync work and is logged as an error.
			logger.error(STRINGS[108], e);
		}
	}

	/**
	 * Volumes are converted before hosts. An OMException from either reaches start, which then
	 * skips initSystemTasks and markAllNotDeleted.
	 */
	protected static void convertLinuxControlPanelHostType()
	throws OMException
	{
		VolumePeer.doConvertMaxLinuxControlPanelHosts();
		HostPeer.doConvertLinuxControlPanelHostTypeHosts();
	}


	/**
	 * The three clears are independent: a failure in one is logged and the next still runs.
	 */
	private static void markAllNotDeleted() {
		try {
			HostPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(STRINGS[174], e);
		}
		try
		{
			SetPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(STRINGS[175], e);
		}
		try
		{
			IncrementalPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(STRINGS[176], e);
		}
	}
}
