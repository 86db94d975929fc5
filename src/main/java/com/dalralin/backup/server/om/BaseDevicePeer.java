/*
 * Builds and runs the SQL for device rows, keyed by a device path plus a host ID split into two
 * long halves. The static initializer recovers table names, column names and message texts from
 * encoded literals and derives table-qualified column names. It then calls setup(), which
 * assembles the select, key-select, delete and delete-by-host statements that every later method
 * reads. Key lookups bind the path and the host ID halves and require exactly one row;
 * newBaseDeviceForRS picks Disk or Partition from the type column before that object's peer fills
 * it. The overridden getters hand these statements to the generic Peer code.
 */
package com.dalralin.backup.server.om;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * This class performs all database level operations for the Device objects
 */
public abstract class BaseDevicePeer extends Peer
{
  private static final long serialVersionUID = 1L;

  private static transient Logger logger;

  /**
   * The *_COL fields hold bare column names, and the unsuffixed fields hold the table name joined
   * to a column, for use in joined queries.
   */
  protected static String TABLE_NAME;
  protected static String DEVICE_PATH_COL;
  protected static String DEVICE_MOUNT_POINT_COL;
  protected static String HOST_ID_MOST_COL;
  protected static String HOST_ID_LEAST_COL;
  protected static String DEVICE_FLAGS_COL;
  protected static String DEVICE_TYPE_COL;
  protected static String DEVICE_SIZE_COL;
  protected static String DEVICE_PATH;
  protected static String DEVICE_MOUNT_POINT;
  protected static String HOST_ID_MOST;
  protected static String HOST_ID_LEAST;
  protected static String DEVICE_FLAGS;
  protected static String DEVICE_TYPE;
  protected static String DEVICE_SIZE;

  /**
   * These stay null until setup() assigns them, so code reading them before the static initializer
   * finishes sees null.
   */
  protected static String SELECT_PK_WHERE_CLAUSE;
  protected static String DELETE_WHERE_CLAUSE;
  protected static String DELETE_STATEMENT;
  protected static String SELECT_STATEMENT;
  protected static String SELECT_PK_STATEMENT;
  protected static String DELETE_ALL_HOST_ID_STATEMENT;

  /**
   * Holds message and SQL fragments by position; strings[i] always comes from encoded[i], so the
   * indexes used below (up to 17) depend on that order.
   */
  private static final String[] strings;

  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    String[] sBuffer = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++)
    {
      // Each literal is passed through toKeyedChars first, so a one-character literal gets its
      // extra mask before the shared key.
      sBuffer[i] = decode(toKeyedChars(encoded[i]));
    }
    strings = sBuffer;

    logger = Logger.getLogger(BaseDevicePeer.class.getName());

    TABLE_NAME = decode(toKeyedChars(""));
    DEVICE_PATH_COL = decode(toKeyedChars(""));
    DEVICE_MOUNT_POINT_COL = decode(toKeyedChars(""));
    HOST_ID_MOST_COL = decode(toKeyedChars(""));
    HOST_ID_LEAST_COL = decode(toKeyedChars(""));
    DEVICE_FLAGS_COL = decode(toKeyedChars(""));
    DEVICE_TYPE_COL = decode(toKeyedChars(""));
    DEVICE_SIZE_COL = decode(toKeyedChars(""));

    // Each qualified name is the table name, the literal between them, then the column name;
    // HostPeer and VolumePeer expose the same kind of fields.
    DEVICE_PATH = TABLE_NAME + "" + DEVICE_PATH_COL;
    DEVICE_MOUNT_POINT = TABLE_NAME + "" + DEVICE_MOUNT_POINT_COL;
    HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
    HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
    DEVICE_FLAGS = TABLE_NAME + "" + DEVICE_FLAGS_COL;
    DEVICE_TYPE = TABLE_NAME + "" + DEVICE_TYPE_COL;
    DEVICE_SIZE = TABLE_NAME + "" + DEVICE_SIZE_COL;
    SELECT_PK_WHERE_CLAUSE = null;
    DELETE_WHERE_CLAUSE = null;
    DELETE_STATEMENT = null;
    SELECT_STATEMENT = null;
    SELECT_PK_STATEMENT = null;
    DELETE_ALL_HOST_ID_STATEMENT = null;
    setup();
  }

  /**
   * The order matters: initSelectPKStatement reads both SELECT_STATEMENT and
   * SELECT_PK_WHERE_CLAUSE. Run it before SELECT_STATEMENT is set and new StringBuffer(null)
   * throws. Run initDeleteStatement before its where clause is set and the literal text null is
   * appended.
   */
  protected static void setup()
  {
    SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
    DELETE_WHERE_CLAUSE = initDeleteWhereClause();
    // The select joins this table with the host and volume tables; the join conditions live in
    // SELECT_PK_WHERE_CLAUSE, not here.
    SELECT_STATEMENT = strings[11] + TABLE_NAME + strings[2] + HostPeer.TABLE_NAME + strings[2] +
                VolumePeer.TABLE_NAME;
    DELETE_STATEMENT = initDeleteStatement();
    SELECT_PK_STATEMENT = initSelectPKStatement();
    // Two parameters, host ID most bits then least bits, in the order doDeleteAllHost binds them.
    DELETE_ALL_HOST_ID_STATEMENT = strings[7] + TABLE_NAME + strings[12] + HOST_ID_MOST +
                strings[10] +  HOST_ID_LEAST + strings[9] + "";
  }

  /**
   * The key select is the joined select, a space, then the key where clause.
   */
  protected static String initSelectPKStatement()
  {
    StringBuffer stmt = new StringBuffer(SELECT_STATEMENT);
    stmt.append(" ");
    stmt.append(SELECT_PK_WHERE_CLAUSE);
    return stmt.toString();
  }

  protected static String initDeleteStatement()
  {
    StringBuffer stmt = new StringBuffer(strings[7]);
    stmt.append(TABLE_NAME);
    stmt.append(" ");
    stmt.append(DELETE_WHERE_CLAUSE);
    return stmt.toString();
  }

  /**
   * The first three placeholders are device path, host ID most bits and host ID least bits, the
   * order psSetPK and doGetBaseDeviceByPKPS bind. The remaining terms tie the device's host ID
   * halves to the host table and the volume table's ID halves to the host table's.
   */
  protected static String initSelectPKWhereClause()
  {
    StringBuffer stmt = new StringBuffer(strings[14]);
    stmt.append(DEVICE_PATH);
    stmt.append(strings[10]);
    stmt.append(HOST_ID_MOST);
    stmt.append(strings[10]);
    stmt.append(HOST_ID_LEAST);
    stmt.append(strings[10]);
    stmt.append(HostPeer.HOST_ID_MOST);
    stmt.append(strings[17]);
    stmt.append(HOST_ID_MOST);
    stmt.append(strings[16]);
    stmt.append(HostPeer.HOST_ID_LEAST);
    stmt.append(strings[17]);
    stmt.append(HOST_ID_LEAST);
    stmt.append(strings[16]);
    stmt.append(VolumePeer.VOLUME_ID_MOST);
    stmt.append(strings[17]);
    stmt.append(HostPeer.VOLUME_ID_MOST);
    stmt.append(strings[16]);
    stmt.append(VolumePeer.VOLUME_ID_LEAST);
    stmt.append(strings[17]);
    stmt.append(HostPeer.VOLUME_ID_LEAST);
    stmt.append("");
    return stmt.toString();
  } 

  /**
   * Uses the same three key columns as the select clause but no joins, so psSetPK can bind either
   * statement.
   */
  protected static String initDeleteWhereClause()
  {
    StringBuffer stmt = new StringBuffer(strings[14]);
    stmt.append(DEVICE_PATH);
    stmt.append(strings[10]);
    stmt.append(HOST_ID_MOST);
    stmt.append(strings[10]);
    stmt.append(HOST_ID_LEAST);
    stmt.append(strings[15]);
    stmt.append("");
    return stmt.toString();
  } 
  
  /**
   * Sets the PreparedStatement values to the primary key values for 
   * the Device objects.
   * 
   * @exception SQLException
   */
  @Override
  protected void psSetPK (BaseObject value, PreparedStatement statement)
    throws SQLException 
  {
    // A value that is not a BaseDevice fails here with ClassCastException before anything is
    // bound.
    BaseDevice objectValue = (BaseDevice)value;
    statement.setString(1, objectValue.getDevicePath());
    statement.setLong(2, objectValue.getHost().getHostID().getMostSignificantBits());
    statement.setLong(3, objectValue.getHost().getHostID().getLeastSignificantBits());
  }


  
  /**
   * Inserts a new row for Device object.
   * 
   * @param value  The BaseDevice to save
   * @param statement The prepared statement to use.
   * @exception OMException If the insert fails.
   */
  @Override
  protected void _doInsertPS (BaseObject value, PreparedStatement statement)
    throws OMException
  {
    try 
    {
      // markObjectSaved runs only after executeUpdate returns; on an SQLException the object is
      // left unmarked and the error is wrapped.
      obj2Statement (value, statement);
      statement.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new OMException (strings[1], e);
    }

    markObjectSaved(value);
  }


  /**
   * Retrieves a BaseDevice by it's primary key.
   * 
   * @exception OMException
   * @exception OMNotFoundException
   */
  public static BaseDevice doGetBaseDeviceByPK(String pk, Host host)
      throws OMException, OMNotFoundException 
  {
    // This overload owns the connection and closes it in finally, whether the lookup returns,
    // finds nothing or fails.
    Connection dbConn = null;
    try 
    {
      dbConn = DataEngine.getEmbeddedConnection();
      return doGetBaseDeviceByPK(pk, host, dbConn);
    }
    catch (SQLException e)
    {
      throw new OMException(strings[6], e);
    }
    finally
    {
      closeConnection (dbConn);
    }
  }


  /**
   * Uses the caller's connection and leaves it open; only the statement it prepares is closed
   * here.
   */
  public static BaseDevice doGetBaseDeviceByPK (String pk, Host host, Connection dbConn)
      throws OMException, OMNotFoundException 
  {

    java.sql.PreparedStatement statement = null;
    BaseDevice baseDevice = null;

    try
    {
      statement = prepareSelectStatement (dbConn, SELECT_PK_STATEMENT);
      baseDevice = doGetBaseDeviceByPKPS (pk, host, statement);
    }
    catch (SQLException e)
    {
      throw new OMException (strings[8], e);
    }
    finally
    {
      closePreparedStmt (statement);
    }

    return baseDevice;
  }



  private static BaseDevice doGetBaseDeviceByPKPS (String pk, Host host, PreparedStatement statement)
      throws OMException, OMNotFoundException
  {
    java.sql.ResultSet rs = null;

    BaseDevice baseDevice = null;
    // The guard skips building the message, including the host ID string, when debug is off.
    if(logger.isDebugEnabled())
    {
      logger.debug(strings[3]+pk + strings[2]+host.getHostID().toString()+"");
    }
    try 
    {
      statement.setString(1, pk);
      statement.setLong(2, host.getHostID().getMostSignificantBits());
      statement.setLong(3, host.getHostID().getLeastSignificantBits());

      rs = statement.executeQuery();

      // No row throws the not-found exception, and a second row throws OMException. Neither is an
      // SQLException, so both pass the catch unchanged while finally still closes the result set.
      if (rs.next())
      {
        //will first determine which class instance to create, disk or partition
        baseDevice = newBaseDeviceForRS (rs);
        // The type column first decides the concrete class, then that object's own peer maps the
        // row's columns onto it.
        baseDevice.getPeer().rs2Obj(baseDevice, rs);
      }
      else
      {
        throw Peer.getOMNFE();
      }

      if (rs.next())
      {
        throw new OMException(strings[5]);
      }
    }
    catch (SQLException e)
    {
      throw new OMException(strings[4], e);
    }
    finally 
    {
      closeResultSet(rs);
    }

    return baseDevice;    
  }

  /**
   * Factory method for initializing the interface type of BaseDevice
   */
  public static BaseDevice newBaseDeviceForRS(ResultSet rs) throws OMException
  {
    BaseDevice baseDevice = null;
    
    int type = -1;
    
    try
    {
      // Reads by the bare column name, not the table-qualified DEVICE_TYPE.
      type = rs.getInt(BaseDevicePeer.DEVICE_TYPE_COL);
    }
    catch (SQLException e)
    {
      throw new OMException (strings[0], e);
    }

    // Every type that isValidDisk rejects becomes a Partition, including values it does not
    // recognise.
    if(BaseDevice.isValidDisk(type))
    {
      baseDevice = new Disk(null);
    }
    else
    {
      baseDevice = new Partition(null);
    }

    return baseDevice;
  }
  
  
  public static int doDeleteAllHost (Host host)
      throws OMException
  {

    Connection dbConn = null;
    int rowCount = 0;

    try 
    {
      dbConn = DataEngine.getEmbeddedConnection(); 
      rowCount = doDeleteAllHost(host, dbConn);
    }
    catch (SQLException e)
    {
      throw new OMException(strings[6], e);
    }
    finally
    {
      // commitAndCloseConnection runs in finally, so it is reached after a failed delete as well
      // as a successful one.
      commitAndCloseConnection(dbConn);
    }

    return rowCount;

  }

  /**
   * Leaves the caller's connection as it is. It returns the affected row count, which is 0 when
   * the host has no devices.
   */
  public static int doDeleteAllHost (Host host, Connection dbConn)
      throws OMException
  {
    PreparedStatement statement = null;
    int rowCount = 0;

    try
    {
      // The delete is prepared through the same helper as the selects and run with executeUpdate.
      statement = prepareSelectStatement (dbConn, DELETE_ALL_HOST_ID_STATEMENT);
      statement.setLong(1, host.getHostID().getMostSignificantBits());
      statement.setLong(2, host.getHostID().getLeastSignificantBits());
      rowCount = statement.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new OMException(strings[13], e);
    }
    finally
    {
      closePreparedStmt(statement);
    }

    return rowCount;
  }
  
  // Implementation of super methods

  @Override
  protected String getDATABASE_NAME ()
  {
    return DATABASE_NAME;
  }


  /**
   * These getters let the generic Peer code run this table's statements.
   */
  @Override
  protected String getDELETE_STATEMENT ()
  {
    return DELETE_STATEMENT;
  }


  @Override
  protected String getPRIMARYKEY ()
  {
    return PRIMARYKEY;
  }


  @Override
  protected String getSELECT_PK_STATEMENT ()
  {
    return SELECT_PK_STATEMENT;
  }


  @Override
  protected String getSELECT_STATEMENT()
  {
    return SELECT_STATEMENT;
  }


  @Override
  protected String getTABLE_NAME ()
  {
    return TABLE_NAME;
  }


  @Override
  protected String getSELECT_PK_WHERE_CLAUSE()
  {
    return SELECT_PK_WHERE_CLAUSE;
  }

  /**
   * Converts an encoded literal to chars; a single-character literal
   * gets an extra mask on its only char.
   */
  private static char[] toKeyedChars(String s)
  {
    // A one-character literal ends up XORed with both 0x23 and the key's first value, 74. Longer
    // literals, and the empty string, pass through unchanged.
    char[] cBuffer = s.toCharArray();
    if (cBuffer.length == 1)
    {
      cBuffer[0] ^= 0x23;
    }
    return cBuffer;
  }

  /**
   * Decodes chars with a five-byte repeating XOR key and interns the result.
   */
  private static String decode(char[] cBuffer)
  {
    for (int jCnt = 0; jCnt < cBuffer.length; jCnt++)
    {
      // The key position is jCnt % 5, so index 5 reuses index 0's value 74 and index 7 uses index
      // 2's value 70.
      cBuffer[jCnt] = (char)(cBuffer[jCnt] ^ ((jCnt % 5) == 0 ? 74 : (jCnt % 5) == 1 ? 115 : (jCnt % 5) == 2 ? 70 : (jCnt % 5) == 3 ? 39 : 35));
    }
    // Interning returns the canonical String instance for the decoded text.
    return new String(cBuffer).intern();
  }
}
