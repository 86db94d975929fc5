package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 *  The Peer class.
 * Represents a collection of UserVolumePermissions objects.
 */
public class UserVolumePermissionsPeer
    extends Peer {

    private final static long serialVersionUID = 1L;

    /** the logger for this class */
    private static Logger logger;
    
    // constants
    /**
     * The name of the table we are about to manipulate
     */
    protected static String TABLE_NAME;
    /**
     * The column names for the table
     */
    protected static String USER_ID_MOST_COL;
    protected static String USER_ID_LEAST_COL;
    protected static String VOLUME_ID_MOST_COL;
    protected static String VOLUME_ID_LEAST_COL;
    
     /**
     * The column names for the table with table name prepended (used
     * in where clauses)
     */
    protected static String USER_ID_MOST;
    protected static String USER_ID_LEAST;
    protected static String VOLUME_ID_MOST;
    protected static String VOLUME_ID_LEAST;
    
    /**
     * The number of columns in the table
     */
    protected static int numColumns;
    /**
     * The columns of the table in an array
     */
    protected static String[] COLUMNS;
    /**
     * The where clause which can be used for table scans
     */
    protected static String WHERE_CLAUSE;
    /**
     * The where clause used to select by primary key
     */
    protected static String SELECT_PK_WHERE_CLAUSE;
    
    /**
     * The insert statement for the peer table
     */
    private static String INSERT_STATEMENT;
    /**
     * The update statement for the peer table
     */
    protected static String UPDATE_STATEMENT;
    /**
     * The delete statement for the peer table
     */
    protected static String DELETE_STATEMENT;
    /**
     * The select statement for the peer table
     */
    protected static String SELECT_STATEMENT;
    /**
     * The select statement to retrieve the object by primary key
     * the peer table
     */
    protected static String SELECT_PK_STATEMENT;
    
    protected static String SELECT_ALL_BY_USER_ID_STATEMENT;
    protected static String SELECT_ALL_BY_VOLUME_ID_STATEMENT;
    
    protected static String SELECT_BY_USER_VOLUME_STATEMENT;
    protected static String DELETE_ALL_BY_USER_ID_STATEMENT;
    protected static String DELETE_ALL_BY_VOLUME_ID_STATEMENT;

    private static final String[] strings;

    /**
     * static block
     *
     * used to initialise constants and prebuild statements
     */
    static {
        String[] tmp = new String[28];
        // decode the obfuscated string table
        for (int j = 0; j < tmp.length; j++) {
            tmp[j] = decodeString(xorChars(""));
        }
        strings = tmp;

        logger = Logger.getLogger(UserVolumePermissionsPeer.class.getName());

        // The name of the Table in the database
        TABLE_NAME = decodeString(xorChars(""));
        // The name of the columns in the Table
        USER_ID_MOST_COL = decodeString(xorChars(""));
        USER_ID_LEAST_COL = decodeString(xorChars(""));
        VOLUME_ID_MOST_COL = decodeString(xorChars(""));
        VOLUME_ID_LEAST_COL = decodeString(xorChars(""));

        //attach table names to columns
        USER_ID_MOST = TABLE_NAME + "" + USER_ID_MOST_COL;
        USER_ID_LEAST = TABLE_NAME + "" + USER_ID_LEAST_COL;
        VOLUME_ID_MOST = TABLE_NAME + "" + VOLUME_ID_MOST_COL;
        VOLUME_ID_LEAST = TABLE_NAME + "" + VOLUME_ID_LEAST_COL;

        numColumns = 0;
        // Initialise our containers etc.
        COLUMNS = null;
        WHERE_CLAUSE = null;
        SELECT_PK_WHERE_CLAUSE = null;
        INSERT_STATEMENT = UPDATE_STATEMENT = SELECT_STATEMENT = null;
        DELETE_STATEMENT = SELECT_PK_STATEMENT = null;
        SELECT_ALL_BY_USER_ID_STATEMENT = null;
        SELECT_ALL_BY_VOLUME_ID_STATEMENT = null;
        SELECT_BY_USER_VOLUME_STATEMENT = null;
        DELETE_ALL_BY_USER_ID_STATEMENT = null;
        DELETE_ALL_BY_VOLUME_ID_STATEMENT = null;

        setup();
    }

     /**
     * sets up strings etc.
     */
    protected static void setup() {
    	Object obj = null;
    	
        UserVolumePermissionsPeer vup = new UserVolumePermissionsPeer();
        COLUMNS = new String [numColumns];
        // where clauses
        WHERE_CLAUSE = initWhereClause();
        SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
        // UPDATE
        UPDATE_STATEMENT = initUpdateStatement(vup);
        // DELETE
        DELETE_STATEMENT = initDeleteStatement(vup);
        // SELECT
        SELECT_STATEMENT = strings[6] + TABLE_NAME + "";
        // prebuilt statements
        INSERT_STATEMENT = strings[10] + TABLE_NAME + strings[3]
            + USER_ID_MOST + strings[7] + USER_ID_LEAST + strings[7]
            + VOLUME_ID_MOST + strings[7] + VOLUME_ID_LEAST + strings[8] ;

    	SELECT_PK_STATEMENT = initSelectPKStatement(vup);

        StringBuffer buff = new StringBuffer(SELECT_STATEMENT);
        buff.append(strings[2]);
        buff.append(strings[3]);
        buff.append(USER_ID_MOST);
        buff.append(strings[5]);
        buff.append(strings[11]);
        buff.append(USER_ID_LEAST);
        buff.append(strings[5]);
        buff.append(strings[9]);
        SELECT_ALL_BY_USER_ID_STATEMENT = buff.toString();

    	buff = new StringBuffer(SELECT_STATEMENT);
        buff.append(strings[2]);
        buff.append(strings[3]);
        buff.append(VOLUME_ID_MOST);
        buff.append(strings[5]);
        buff.append(strings[11]);
        buff.append(VOLUME_ID_LEAST);
        buff.append(strings[5]);
        buff.append(strings[9]);
        SELECT_ALL_BY_VOLUME_ID_STATEMENT = buff.toString();

        buff = new StringBuffer(strings[4]);
        buff.append(TABLE_NAME);
        buff.append(strings[2]);
        buff.append(strings[3]);
        buff.append(USER_ID_MOST);
        buff.append(strings[5]);
        buff.append(strings[11]);
        buff.append(USER_ID_LEAST);
        buff.append(strings[5]);
        buff.append(strings[9]);
        DELETE_ALL_BY_USER_ID_STATEMENT = buff.toString();
        
        buff = new StringBuffer(strings[4]);
        buff.append(TABLE_NAME);
        buff.append(strings[2]);
        buff.append(strings[3]);
        buff.append(VOLUME_ID_MOST);
        buff.append(strings[5]);
        buff.append(strings[11]);
        buff.append(VOLUME_ID_LEAST);
        buff.append(strings[5]);
        buff.append(strings[9]);
        DELETE_ALL_BY_VOLUME_ID_STATEMENT = buff.toString();
    }
    
    /**
     * Prebuilds the where clause for a select by primary key operation.
     */
    protected static String initSelectPKWhereClause() {

        StringBuffer buff = new StringBuffer(strings[15]);
        buff.append(USER_ID_MOST);
        buff.append(strings[16]);
        buff.append(USER_ID_LEAST);
        buff.append(strings[16]);
        buff.append(VOLUME_ID_MOST);
        buff.append(strings[16]);
        buff.append(VOLUME_ID_LEAST);
        buff.append(strings[5]);
        buff.append("");

        return buff.toString();
    }
	/**
     * Builds the WHERE clause for delete and selects.
     * This is more specifically for peers where primary key consists of a number of fields.
     *
     * @return The Where clause
     */
    protected static String initWhereClause() {
        StringBuffer buff = new StringBuffer(strings[15]);
        buff.append(USER_ID_MOST);
        buff.append(strings[16]);
        buff.append(USER_ID_LEAST);
        buff.append(strings[16]);
        buff.append(VOLUME_ID_MOST);
        buff.append(strings[16]);
        buff.append(VOLUME_ID_LEAST);
        buff.append(strings[24]);

        return buff.toString();
    } // initWhereClause
	/**
     * Used to create a Base object of the relevant type.
     *
     * @return A New instance of the Base Object for which the Peer is used.
     */
    @Override
    protected BaseObject newObject() {
        return new UserVolumePermissions(null, null);
    }

	
	// peer specific methods
	
	/**
     * Fetches a number of records by volume id.
     *
     * @return All objects pertaining to the id supplied as a Records (collection)
     * @throws OMException
     */
    public static Records doGetByVolume(Volume v, int startFrom, int limitNum)
    throws OMException, OMNotFoundException {
        return doGetByVolume(v.getVolumeID(), startFrom, limitNum);
    }
    public static Records doGetByVolume(UUID volumeID, int startFrom, int limitNum)
    throws OMException, OMNotFoundException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetByVolume(volumeID, con, startFrom, limitNum);
        } catch (SQLException e) {
            throw new OMException(strings[12], e);
        } finally {
            closeConnection(con);
        }
    }
    public static Records doGetByVolume(UUID volumeID, Connection con,
    int startFrom, int limitNum)
    throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Records records = null;
        
        try {
            
            ps = prepareSelectStatement(con, SELECT_ALL_BY_VOLUME_ID_STATEMENT);
            
            ps.setLong(1, volumeID.getMostSignificantBits());
            ps.setLong(2, volumeID.getLeastSignificantBits());
            
            records = _doMultipleSelect(new UserVolumePermissionsPeer(), ps, startFrom, limitNum);
        } catch (SQLException e) {
            throw new OMException(strings[27], e);
        } finally {
            closePreparedStmt(ps);
        }
        
        return records;
    }
    
	/**
     * Fetches a number of records by user id.
     *
     * @return All objects pertaining to the id supplied as a Records (collection)
     * @throws OMException
     */
    public static Records doGetByUser(User u, int startFrom, int limitNum)
    throws OMException, OMNotFoundException {
        return doGetByUser(u.getUserID(), startFrom, limitNum);
    }
    public static Records doGetByUser(UUID userID, int startFrom, int limitNum)
    throws OMException, OMNotFoundException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetByUser(userID, con, startFrom, limitNum);
        } catch (SQLException e) {
            throw new OMException(strings[12], e);
        } finally {
            closeConnection(con);
        }
    }
    public static Records doGetByUser(UUID userID, Connection con,
    int startFrom, int limitNum)
    throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Records records = null;
        
        try {
            
            ps = prepareSelectStatement(con, SELECT_ALL_BY_USER_ID_STATEMENT);
            
            ps.setLong(1, userID.getMostSignificantBits());
            ps.setLong(2, userID.getLeastSignificantBits());
            
            records = _doMultipleSelect(new UserVolumePermissionsPeer(), ps, startFrom, limitNum);
        } catch (SQLException e) {
            throw new OMException(strings[26], e);
        } finally {
            closePreparedStmt(ps);
        }
        
        return records;
    }
    
    public static UserVolumePermissions doGetByUserVolume(User u, Volume v)
    throws OMException, OMNotFoundException {
        return doGetByPK(u.getUserID(), v.getVolumeID());
    }

	/**
     * Peforms a fetch from the database given the primary keys.
     *
     * @param userID
     * @param volumeID
     * @return A UserVolumePermissions Object
     * @throws OMException
     */
    public static UserVolumePermissions doGetByPK(UUID userID, UUID volumeID)
    throws OMException, OMNotFoundException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetByPK(userID, volumeID, con);
        } catch (SQLException e) {
            throw new OMException(strings[12], e);
        } finally {
            closeConnection(con);
        }
    } // doGetByPK(two keys)
    /**
     * Peforms a fetch from the database given the primary keys.
     *
     * @param userID
     * @param volumeID
     * @param connection
     * @return A UserVolumePermissions Object
     * @throws OMException
     */
    public static UserVolumePermissions doGetByPK(UUID userID,
    UUID volumeID, Connection connection)
    throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[17] + SELECT_PK_STATEMENT);
            } // if
            
            ps = prepareSelectStatement(connection, SELECT_PK_STATEMENT);
            return doGetByPKPS(userID, volumeID, ps);
            
        } catch (SQLException e) {
            throw new OMException(strings[18], e);
        } finally {
            closePreparedStmt(ps);
        }
    } // doGetByPK(two keys)
    /**
     * Peforms a fetch from the database given the primary keys and a prepared statement.
     *
     * @param userId
     * @param volumeId
     * @param ps
     * @return A UserVolumePermissions Object
     * @throws OMException
     */
    private static UserVolumePermissions doGetByPKPS(UUID userId, UUID volumeId,
    PreparedStatement ps)
    throws OMException, OMNotFoundException {
        UserVolumePermissions t = new UserVolumePermissions(new User(userId), new Volume(volumeId));
        
        if (logger.isDebugEnabled()) {
            logger.debug(strings[20] + userId.toString()
                + strings[21] + volumeId.toString() + "");
        } // debug
        
        try {
            t.getPeer().psSetPK(t, ps);
            _doSelect(t, ps);
        } catch (SQLException e) {
            throw new OMException(strings[19], e);
        } 
        return t;
    } // doGetByPKPS

	
		
    /**
     * deletes an entire set of UserVolumePermissions objects in the database belonging
     * to the supplied Volume.
     *
     * @param volumeID
     * @throws OMException
     */
    
    public static int doDeleteAllByVolume(UUID volumeID)
    throws OMException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doDeleteAllByVolume(volumeID, con);
        } catch (SQLException e) {
            throw new OMException(strings[14], e);
        } finally {
            commitAndCloseConnection(con);
        }
    }

    public static int doDeleteAllByVolume(UUID volumeID, Connection connection)
    throws OMException {
        PreparedStatement ps = null;
        int numDeleted = 0;
        
        try {
            ps = prepareSelectStatement(connection, DELETE_ALL_BY_VOLUME_ID_STATEMENT);
            ps.setLong(1, volumeID.getMostSignificantBits());
            ps.setLong(2, volumeID.getLeastSignificantBits());
            
            numDeleted = ps.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(strings[0], e);
        } finally {
            closePreparedStmt(ps);
        }
        
        return numDeleted;
    }
    
    /**
     * deletes an entire set of UserVolumePermissions objects in the database belonging
     * to the supplied User.
     *
     * @param userID
     * @throws OMException
     */
    
    public static int doDeleteAllByUser(UUID userID)
    throws OMException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doDeleteAllByUser(userID, con);
        } catch (SQLException e) {
            throw new OMException(strings[13], e);
        } finally {
            commitAndCloseConnection(con);
        }
    }
    
    public static int doDeleteAllByUser(UUID userID, Connection connection)
    throws OMException {
        PreparedStatement ps = null;
        int numDeleted = 0;
        
        try {
            ps = prepareSelectStatement(connection, DELETE_ALL_BY_USER_ID_STATEMENT);
            ps.setLong(1, userID.getMostSignificantBits());
            ps.setLong(2, userID.getLeastSignificantBits());
            
            numDeleted = ps.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(strings[25], e);
        } finally {
            closePreparedStmt(ps);
        }
        
        return numDeleted;
    }

	

	 /**
     * Sets the user and volume keys of a Base object into the
     * supplied prepared statement.
     *
     * @param obj Base Object to take values from
     * @param ps The prepared statement to fill
     * @throws SQLException
     */
    @Override
    protected void obj2Statement(BaseObject obj, PreparedStatement ps) 
    throws SQLException {
        
        final BaseUserVolumePermissions base = (BaseUserVolumePermissions) obj;
        
        ps.setLong(1, base.getUser().getUserID().getMostSignificantBits());
        ps.setLong(2, base.getUser().getUserID().getLeastSignificantBits());
        ps.setLong(3, base.getVolume().getVolumeID().getMostSignificantBits());
        ps.setLong(4, base.getVolume().getVolumeID().getLeastSignificantBits());
    }
	/**
     * Takes a retrieved row and translates it into a Base Object.
     *
     * @param t The Object which will have the data inputted into it.
     * @param rs The result set positioned on the retrieved row
     *
     * @throws OMException
     * @throws SQLException
     */
    @Override
    protected void rs2Obj(BaseObject t, ResultSet rs)
    throws OMException, SQLException {
        
        final BaseUserVolumePermissions bUserVolume = (BaseUserVolumePermissions) t;
        
        
        final User userKey = new User(new UUID());
        final Volume volumeKey = new Volume(new UUID());

        
        // --------- USER KEY ------------
        long userIdMost = rs.getLong(USER_ID_MOST_COL);
        long userIdLeast = rs.getLong(USER_ID_LEAST_COL);
        UUID userId = new UUID(userIdMost, userIdLeast);
        User u ;
        try {
            u = UserPeer.doGetByPK(userId);
        } catch (OMNotFoundException e) {
            throw new OMException(strings[23], e);
        }
        bUserVolume.setUser(u);
        
        // --------- VOLUME KEY ------------
        long volumeIdMost = rs.getLong(VOLUME_ID_MOST_COL);
        long volumeIdLeast = rs.getLong(VOLUME_ID_LEAST_COL);
        UUID volumeId = new UUID(volumeIdMost, volumeIdLeast);
        Volume v;
        try {
            v = VolumePeer.doGetByPK(volumeId);
        } catch (OMNotFoundException e) {
            throw new OMException(strings[22], e);
        }
        bUserVolume.setVolume(v);;
        this.markObjectSaved(t);
    } // rs2obj
    /**
     * This Sets the prepared statement to a specific set of primary key values.
     *
     * @param obj The UserVolumePermissions Object that provides the values
     * @param stmnt The Prepared Statement to assign values too
     * @throws SQLException
     */
    @Override
    protected void psSetPK(BaseObject obj, PreparedStatement stmnt)
    throws SQLException {
        
        final BaseUserVolumePermissions bUserVolume = (BaseUserVolumePermissions) obj;
        
        // --------- USER KEY ------------
        stmnt.setLong(1, bUserVolume.getUser().getUserID().getMostSignificantBits());
        stmnt.setLong(2, bUserVolume.getUser().getUserID().getLeastSignificantBits());
        // --------- volume KEY ------------
        stmnt.setLong(3, bUserVolume.getVolume().getVolumeID().getMostSignificantBits());
        stmnt.setLong(4, bUserVolume.getVolume().getVolumeID().getLeastSignificantBits());
        
    }

	 
    
    // other getters for specific instance variables
    
    @Override
    protected String[] getCOLUMNS() {
        return COLUMNS;
    }// getCOLUMNS
    
    // getters
    @Override
    protected String getDATABASE_NAME() {
        return DATABASE_NAME;
    }
    
    @Override
    protected String getDELETE_STATEMENT() {
        return DELETE_STATEMENT;
    }
    
    @Override
    protected String getINSERT_STATEMENT() {
        return INSERT_STATEMENT;
    }
    
    @Override
    protected int getNumColumns() {
        return numColumns;
    }
    
    @Override
    protected String getPRIMARYKEY() {
        return PRIMARYKEY;
    }
    
    @Override
    protected String getSELECT_PK_STATEMENT() {
        return SELECT_PK_STATEMENT;
    }
    
    @Override
    protected String getSELECT_STATEMENT() {
        return SELECT_STATEMENT;
    }
    
    @Override
    protected String getTABLE_NAME() {
        return TABLE_NAME;
    }
    
    @Override
    protected String getUPDATE_STATEMENT() {
        return UPDATE_STATEMENT;
    }
    
    @Override
    protected String getWHERE_CLAUSE() {
        return WHERE_CLAUSE;
    }
    
    @Override
    protected String getSELECT_PK_WHERE_CLAUSE() {
        return SELECT_PK_WHERE_CLAUSE;
    }
    
        /**
     * Does the actual insertion of the record using the supplied
     * prepared statement, then marks the object as saved.
     *
     * @param obj The object to insert
     * @param ps A preparedSTatement for the insert. The calling method is responsible
     * for cleaning up.
     * @throws OMException
     */
    
    @Override
    protected void _doInsertPS(BaseObject obj, PreparedStatement ps)
    throws OMException {
        final BaseUserVolumePermissions bUserVolume = (BaseUserVolumePermissions) obj;
        try {
            obj2Statement(bUserVolume, ps);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(strings[1], e);
        } 
        this.markObjectSaved(obj);
    } // _doInsertPS
    

    /**
     * First decoding step: a single-character string has its character
     * xor'ed with a fixed key, longer strings are left untouched.
     * @param arg
     * @return the characters of the string
     */
    private static char[] xorChars(String arg) {
    	char chars[] = arg.toCharArray();
    	if (chars.length == 1) {
    		chars[0] = (char) (chars[0] ^ 0x62);
    	}
    	return chars;
    }
    
    /**
     * Second decoding step: xors every character with a key chosen by its
     * position and returns the interned String.
     * @param chars
     * @return the decoded String
     */
    private static String decodeString(final char[] chars) {
        for (int i = 0; i < chars.length; i++)  {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


}// Peer class
