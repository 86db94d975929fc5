package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ClusterNodePeer extends Peer {
		
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(ClusterNodePeer.class.getName());
	protected static String TABLE_NAME;
	protected static String SERVER_ID_MOST_COL;
	protected static String SERVER_ID_LEAST_COL;
	protected static String HOST_NAME_COL;
	protected static String SERVER_TYPE_COL;
	protected static String MODULUS_COL;
	protected static String PUBLIC_EXPONENT_COL;
	protected static String FLAGS_COL;
	
	
	/** Table-qualified column names used in the statements */
	protected static String SERVER_ID_MOST;
	protected static String SERVER_ID_LEAST;
	protected static String HOST_NAME;
	protected static String SERVER_TYPE;
	protected static String MODULUS;
	protected static String PUBLIC_EXPONENT;
	protected static String FLAGS;
	
	protected static int numColumns;
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_ALL_BY_SERVER_TYPE_STATEMENT;
	protected static String SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT;
	protected static String SELECT_BY_HOST_NAME_STATEMENT;
	protected static String SELECT_BY_PUBLIC_KEY_STATEMENT;
	
	/** Decoded string table used for SQL fragments and messages */
	private static final String[] strings;
	
	static
	{
		// decode the string table, then the table and column names, then build the statements
		String[] decoded = new String[22];
		decoded[0] = decodeString(xorChars(""));
		decoded[1] = decodeString(xorChars(""));
		decoded[2] = decodeString(xorChars(""));
		decoded[3] = decodeString(xorChars(""));
		decoded[4] = decodeString(xorChars(""));
		decoded[5] = decodeString(xorChars(""));
		decoded[6] = decodeString(xorChars(""));
		decoded[7] = decodeString(xorChars(""));
		decoded[8] = decodeString(xorChars(""));
		decoded[9] = decodeString(xorChars(""));
		decoded[10] = decodeString(xorChars(""));
		decoded[11] = decodeString(xorChars(""));
		decoded[12] = decodeString(xorChars(""));
		decoded[13] = decodeString(xorChars(""));
		decoded[14] = decodeString(xorChars(""));
		decoded[15] = decodeString(xorChars(""));
		decoded[16] = decodeString(xorChars(""));
		decoded[17] = decodeString(xorChars(""));
		decoded[18] = decodeString(xorChars(""));
		decoded[19] = decodeString(xorChars(""));
		decoded[20] = decodeString(xorChars(""));
		decoded[21] = decodeString(xorChars(""));
		strings = decoded;
		TABLE_NAME = decodeString(xorChars(""));
		SERVER_ID_MOST_COL = decodeString(xorChars(""));
		SERVER_ID_LEAST_COL = decodeString(xorChars(""));
		HOST_NAME_COL = decodeString(xorChars(""));
		SERVER_TYPE_COL = decodeString(xorChars(""));
		MODULUS_COL = decodeString(xorChars(""));
		PUBLIC_EXPONENT_COL = decodeString(xorChars(""));
		FLAGS_COL = decodeString(xorChars(""));
		SERVER_ID_MOST = TABLE_NAME + "" + SERVER_ID_MOST_COL;
		SERVER_ID_LEAST = TABLE_NAME + "" + SERVER_ID_LEAST_COL;
		HOST_NAME = TABLE_NAME + "" + HOST_NAME_COL;
		SERVER_TYPE = TABLE_NAME + "" + SERVER_TYPE_COL;
		MODULUS = TABLE_NAME + "" + MODULUS_COL;
		PUBLIC_EXPONENT = TABLE_NAME + "" + PUBLIC_EXPONENT_COL;
		FLAGS = TABLE_NAME + "" + FLAGS_COL;
		numColumns = 5;
		COLUMNS = null;
		WHERE_CLAUSE = null;
		SELECT_PK_WHERE_CLAUSE = null;
		INSERT_STATEMENT = null;
		UPDATE_STATEMENT = null;
		DELETE_STATEMENT = null;
		SELECT_STATEMENT = null;
		SELECT_PK_STATEMENT = null;
		SELECT_ALL_BY_SERVER_TYPE_STATEMENT = null;
		SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT=null;
		SELECT_BY_HOST_NAME_STATEMENT = null;
		SELECT_BY_PUBLIC_KEY_STATEMENT=null;
		setup();
	}
	
	protected static void setup() {
		ClusterNodePeer peer = new ClusterNodePeer();
		COLUMNS = new String[numColumns];
		COLUMNS[0] = HOST_NAME;
		COLUMNS[1] = SERVER_TYPE;
		COLUMNS[2] = MODULUS;
		COLUMNS[3] = PUBLIC_EXPONENT;
		COLUMNS[4] = FLAGS;
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer);
		DELETE_STATEMENT = initDeleteStatement(peer);
		SELECT_STATEMENT = strings[13] + TABLE_NAME;
		INSERT_STATEMENT = strings[9] + TABLE_NAME + strings[10] + HOST_NAME + strings[12] + SERVER_TYPE + strings[12] + MODULUS + strings[12] +
		PUBLIC_EXPONENT + strings[12] + FLAGS + strings[12] + SERVER_ID_MOST + strings[12] + SERVER_ID_LEAST + strings[11];
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT = SELECT_STATEMENT + " "
					+ strings[5]
					+ HOST_NAME
					+ "";
		
		StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(strings[4]);
		sb.append(strings[10]);
		sb.append(SERVER_TYPE);
		sb.append(strings[7]);
		sb.append(strings[6]);
		SELECT_ALL_BY_SERVER_TYPE_STATEMENT = sb.toString();
		
		
		
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(strings[4]);
		sb.append(strings[10]);
		sb.append(HOST_NAME);
		sb.append(strings[7]);
		sb.append(strings[6]);
		SELECT_BY_HOST_NAME_STATEMENT = sb.toString();
		
		
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(strings[4]);
		sb.append(strings[10]);
		sb.append(MODULUS);
		sb.append(strings[8]);
		sb.append(PUBLIC_EXPONENT);
		sb.append(strings[7]);
		sb.append(strings[6]);
		SELECT_BY_PUBLIC_KEY_STATEMENT = sb.toString();
	}
	private static String decodeString(char[] chars) {
		// xor each char with a rotating five-value key
		int len = chars.length;
		char[] result = chars;
		for(int i = 0; i < len; i++) {
		    final char c;
		    switch(i % 5) {
		    case 0:
		        c = (char) 0x4A;
		        break;
		    case 1:
		        c = (char) 0x73;
		        break;
		    case 2:
		        c = (char) 0x71;
		        break;
		    case 3:
		        c = (char) 0x14;
		        break;
		    default:
		        c = (char) 0x32;
		        break;
		    }
		    result[i] = (char) (result[i] ^ c);
		}
		// return as String
		return new String(result).intern();
	}

	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();

		// a single-char string gets its only char xor'ed with the bitmask
		final int bitMask = 0x0032;
		if (chars.length == 1) {
			chars[0] = (char)(chars[0] ^ bitMask);
		}
		return chars;
	}

	protected static String initSelectPKWhereClause() {
		StringBuffer sb = new StringBuffer(strings[19]);
		sb.append(SERVER_ID_MOST);
		sb.append(strings[8]);
		sb.append(SERVER_ID_LEAST);
		sb.append(strings[7]);
		sb.append("");
		return sb.toString();
	}

	protected static String initWhereClause() {
		StringBuffer sb = new StringBuffer(strings[19]);
		sb.append(SERVER_ID_MOST);
		sb.append(strings[8]);
		sb.append(SERVER_ID_LEAST);
		sb.append(strings[7]);
		sb.append("");
		return sb.toString();
	}
	private static ClusterNode doGetByPKPS(UUID serverID, PreparedStatement ps) throws OMException, OMNotFoundException {
		ClusterNode ov = new ClusterNode(serverID);
		doGetByPKPS(ov, ps);
		return ov;
	}

	/**
	 * Gets a single ClusterNode object by its primary key
	 * @param obj The ClusterNode whose server ID is used as the primary key and which receives the data
	 * @param ps The prepared select statement used to gather the data.
	 * @return The ClusterNode instance which contains the data for the 
	 * record found by the primary key.
	 * @throws OMException Thrown if any problems are encountered when retrieving
	 * the object.
	 * @throws OMNotFoundException Exception thrown if the requested record could not 
	 * be found in the database.
	 */	
	private static ClusterNode doGetByPKPS(ClusterNode obj, PreparedStatement ps) throws OMException, OMNotFoundException {
		if (obj.getServerID() == null) {
			throw new OMException(strings[17]);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(strings[16]+obj.getServerID().toString());
		}
		try {
			ps.setLong(1, obj.getServerID().getMostSignificantBits());
			ps.setLong(2, obj.getServerID().getLeastSignificantBits());
			_doSelect(obj, ps);
			return obj;
		} catch (SQLException e) {
			throw new OMException(strings[18], e);
		}		
	}
	/**
	 * Get a single instance of the ClusterNode object by the primary key.
	 * @param serverID The primary key for the database record
	 * @return An instance of ClusterNode
	 * @throws OMException Thrown if any problems are encountered when retrieving
	 * the object.
	 * @throws OMNotFoundException Exception thrown if the requested record could not 
	 * be found in the database.
	 */
	public static ClusterNode doGetByPK(UUID serverID) throws OMException, OMNotFoundException{
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doGetByPK(serverID, con);
		} catch (SQLException e) {
			throw new OMException(strings[3], e);
		} finally {
			closeConnection(con);
		}
	}
	
	/**
	 * Get a single instance of the ClusterNode object by the primary key.
	 * @param serverID The primary key for the database record
	 * @param con Database connection to be used when retrieving the record.
	 * @return An instance of ClusterNode
	 * @throws OMException Thrown if any problems are encountered when retrieving
	 * the object.
	 * @throws OMNotFoundException Exception thrown if the requested record could not 
	 * be found in the database.
	 */
	public static ClusterNode doGetByPK(UUID serverID, Connection con) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ClusterNode ov = null;
		try {
			ps = Peer.prepareSelectStatement(con, SELECT_PK_STATEMENT);
			return doGetByPKPS(serverID, ps);
			
		} catch (SQLException e) {
			throw new OMException(strings[15], e);
		} finally {
			closePreparedStmt(ps);
		}
	}
		
	/**
	 * Fetches ClusterNode records ordered by host name.
	 * @return {@link Records} containing the ClusterNode instances retrieved from the database.
	 * @throws OMException thrown if any problems are encountered when retrieving the objects.
	 * @throws OMNotFoundException Exception thrown if no records could be found.
	 */
	public static Records doGetAllOrderByHostName(int offset, int limit)throws OMException,OMNotFoundException{
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByHostName(con, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[3], e);
		} finally {
			closeConnection(con);
		}	
	}
	/**
	 * Fetches ClusterNode records ordered by host name.
	 * @return {@link Records} containing the ClusterNode instances retrieved from the database.
	 * @throws OMException thrown if any problems are encountered when retrieving the objects.
	 * @throws OMNotFoundException Exception thrown if no records could be found.
	 */
	public static Records doGetAllOrderByHostName(Connection con, int offset, int limit)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		try {
			ps = Peer.prepareSelectStatement(con, SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT);
			ClusterNodePeer peer = new ClusterNodePeer();
			return _doMultipleSelect(peer, ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[2], e);
		} finally {
			closePreparedStmt(ps);
		}	
	}
	/**
	 * Fetches ClusterNode records of the given server type.
	 * @return {@link Records} containing the ClusterNode instances retrieved from the database.
	 * @throws OMException thrown if any problems are encountered when retrieving the objects.
	 * @throws OMNotFoundException Exception thrown if no records could be found.
	 */
	public static Records doGetAllByServerType(ServerType type, int offset, int limit)throws OMException,OMNotFoundException{
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doGetAllByServerType(type, con, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[3], e);
		} finally {
			closeConnection(con);
		}	

	}
	/**
	 * Fetches ClusterNode records of the given server type.
	 * @return {@link Records} containing the ClusterNode instances retrieved from the database.
	 * @throws OMException thrown if any problems are encountered when retrieving the objects.
	 * @throws OMNotFoundException Exception thrown if no records could be found.
	 */
	public static Records doGetAllByServerType(ServerType type,Connection con, int offset, int limit)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		try {
			ps = Peer.prepareSelectStatement(con, SELECT_ALL_BY_SERVER_TYPE_STATEMENT);
			ps.setInt(1, type.getNumericValue());
			ClusterNodePeer nodePeer = new ClusterNodePeer();
			return nodePeer._doMultipleSelect(nodePeer, ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[20], e);
		} finally {
			closePreparedStmt(ps);
		}

			

	}
	/**
	 * Fetches ClusterNode records matching the modulus and public exponent of the given RSA public key.
	 * @return {@link Records} containing the ClusterNode instances retrieved from the database.
	 * @throws OMException thrown if any problems are encountered when retrieving the objects.
	 * @throws OMNotFoundException Exception thrown if no records could be found.
	 */
	public static Records doGetAllByPublicKey(PublicKey pub_key, int offset, int limit)throws OMException,OMNotFoundException{
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doGetAllByPublicKey(pub_key, con, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[3], e);
		} finally {
			closeConnection(con);
		}	
	}
	/**
	 * Fetches ClusterNode records matching the modulus and public exponent of the given RSA public key.
	 * @return {@link Records} containing the ClusterNode instances retrieved from the database.
	 * @throws OMException thrown if the key cannot be read or any problems are encountered when retrieving the objects.
	 * @throws OMNotFoundException Exception thrown if no records could be found.
	 */
	public static Records doGetAllByPublicKey(PublicKey pub_key, Connection con, int offset, int limit)throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		RSAPublicKeySpec spec = null;
		try {
			spec = CryptoKeys.getRSAPublicKeySpec(pub_key);
		} catch (CryptoException e1) {
			throw new OMException(strings[1], e1);
		}
		try {
			ps = Peer.prepareSelectStatement(con, SELECT_BY_PUBLIC_KEY_STATEMENT);
			ps.setBytes(1, spec.getModulus().toByteArray());
			ps.setLong(2, spec.getPublicExponent().longValue());
			ClusterNodePeer nodePeer = new ClusterNodePeer();
			return nodePeer._doMultipleSelect(nodePeer, ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closePreparedStmt(ps);
		}

			

	}
	
	public static ClusterNode doGetByHostName(String hostname) throws OMException, OMNotFoundException{
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doGetByHostName(hostname, con);
		} catch (SQLException e) {
			throw new OMException(strings[3], e);
		} finally {
			closeConnection(con);
		}
	}
	
	public static ClusterNode doGetByHostName(String hostname, Connection con) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ClusterNode node = new ClusterNode(new UUID());
		try {
			ps = Peer.prepareSelectStatement(con, SELECT_BY_HOST_NAME_STATEMENT);
			ps.setString(1, hostname);
			_doSelect(node, ps);
			return node;
		} catch (SQLException e) {
			throw new OMException(strings[21], e);
		} finally {
			closePreparedStmt(ps);
		}
	}
	@Override
	protected BaseObject newObject() {
		return new ClusterNode(new UUID());
	}


	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseClusterNode node = (BaseClusterNode)obj;
		ps.setString(1, node.getHostName());
		ps.setInt(2, node.getServerType().getNumericValue());
		ps.setBytes(3, node.getModulus().toByteArray());
		ps.setLong(4, node.getPublicExponent());
		ps.setInt(5, node.getFlags());
		ps.setLong(6, node.getServerID().getMostSignificantBits());
		ps.setLong(7, node.getServerID().getLeastSignificantBits());
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		BaseClusterNode node = (BaseClusterNode)obj;
		node.setServerID(new UUID(rs.getLong(SERVER_ID_MOST_COL), rs.getLong(SERVER_ID_LEAST_COL)));
		node.setHostName(rs.getString(HOST_NAME_COL));
		node.setServerType(ServerType.valueOf(rs.getInt(SERVER_TYPE_COL)));
		node.setModulus(new BigInteger(rs.getBytes(MODULUS_COL)));
		node.setPublicExponent(rs.getLong(PUBLIC_EXPONENT_COL));
		node.setFlags(rs.getInt(FLAGS_COL));
		markObjectSaved(obj);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseClusterNode node = (BaseClusterNode)obj;
		ps.setLong(1, node.getServerID().getMostSignificantBits());
		ps.setLong(2, node.getServerID().getLeastSignificantBits());	
	}
	
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}
	protected String getDATABASE_NAME() {
		return DATABASE_NAME;
	}
	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}
	protected int getNumColumns() {
		return numColumns;
	}
	protected String getPRIMARYKEY() {
		return PRIMARYKEY;
	}
	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}
	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}
	protected String getTABLE_NAME() {
		return TABLE_NAME;
	}
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}
	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps)
			throws OMException {
		try {
			obj2Statement(obj, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[14], e);
		}
		markObjectSaved(obj);
	}

}
