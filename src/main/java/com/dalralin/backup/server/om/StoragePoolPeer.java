/*
 * Maps storage pool objects to rows of a database table and back, using JDBC prepared statements.
 * A static initializer builds a string table and the table and column names, then calls setup to
 * assemble all SQL text into static fields before any query runs. The public lookups come in
 * pairs: one opens an embedded connection, delegates to the overload that takes a Connection, and
 * always closes it; the other prepares a statement, binds parameters and hands it to the inherited
 * select helpers. The overridden hooks bind objects to statements, rebuild objects from result
 * rows and supply the SQL that the inherited Peer code uses.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

public class StoragePoolPeer extends Peer
{
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned in the static initializer before setup runs, so every method below can log through
	 * it.
	 */
	private static Logger logger;
	/**
	 * Unqualified table and column names follow; the *_COL names are the labels rs2Obj uses to
	 * read result rows.
	 */
	protected static String TABLE_NAME;
	protected static String STORAGE_POOL_NAME_COL;
	protected static String STORAGE_POOL_ID_MOST_COL;
	protected static String STORAGE_POOL_ID_LEAST_COL;
	protected static String CLUSTER_NODE_ID_MOST_COL;
	protected static String CLUSTER_NODE_ID_LEAST_COL;
	/**
	 * Column names qualified by prefixing TABLE_NAME; these go into the SQL text rather than into
	 * result set reads.
	 */
	protected static String STORAGE_POOL_NAME;
	protected static String STORAGE_POOL_ID_MOST;
	protected static String STORAGE_POOL_ID_LEAST;
	protected static String CLUSTER_NODE_ID_MOST;
	protected static String CLUSTER_NODE_ID_LEAST;
	/**
	 * Set to 3 before setup, which uses it as the size of COLUMNS: name plus the two cluster node
	 * halves, with the two pool ID halves kept out as the key.
	 */
	protected static int numColumns;
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_ALL_ORDER_BY_NAME_STATEMENT;
	protected static String SELECT_STORAGE_POOL_NAME_STATEMENT;
	protected static String SELECT_ALL_BY_CLUSTER_NODE_STATEMENT;
	protected static String SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT;

	/**
	 * Must run only after the string table, the names and numColumns are set, because every
	 * statement here is built from them.
	 */
	protected static void setup() {
		// UPDATE, DELETE and PK-select text come from inherited helpers given this instance, whose
		// getters already return the COLUMNS array and clauses assigned just above.
		StoragePoolPeer peer = new StoragePoolPeer();
		COLUMNS = new String[numColumns];
		COLUMNS[0] = STORAGE_POOL_NAME;
		COLUMNS[1] = CLUSTER_NODE_ID_MOST;
		COLUMNS[2] = CLUSTER_NODE_ID_LEAST;
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer);
		DELETE_STATEMENT = initDeleteStatement(peer);
		// SELECT_STATEMENT is assigned before the statements that append to it further down.
		SELECT_STATEMENT = StoragePoolPeer.decodedStrings[9] + TABLE_NAME;
		// The five column names appear in the same order as the parameters obj2Statement binds:
		// name, node most, node least, pool ID most, pool ID least.
		INSERT_STATEMENT = StoragePoolPeer.decodedStrings[4] + TABLE_NAME
				+ StoragePoolPeer.decodedStrings[8] + STORAGE_POOL_NAME
				+ StoragePoolPeer.decodedStrings[0] + CLUSTER_NODE_ID_MOST
				+ StoragePoolPeer.decodedStrings[0] + CLUSTER_NODE_ID_LEAST
				+ StoragePoolPeer.decodedStrings[0] + STORAGE_POOL_ID_MOST
				+ StoragePoolPeer.decodedStrings[0] + STORAGE_POOL_ID_LEAST
				+ StoragePoolPeer.decodedStrings[10];
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		SELECT_ALL_ORDER_BY_NAME_STATEMENT = SELECT_STATEMENT
				+ " "
				+ StoragePoolPeer.decodedStrings[3] + STORAGE_POOL_NAME
				+ "";
		SELECT_STORAGE_POOL_NAME_STATEMENT = StoragePoolPeer.decodedStrings[9]
				+ TABLE_NAME + StoragePoolPeer.decodedStrings[1]
				+ STORAGE_POOL_NAME + StoragePoolPeer.decodedStrings[2];
		// Takes node most, node least as its first two parameters, matching the binding order in
		// doGetAllByClusterNode.
		SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = SELECT_STATEMENT
				+ StoragePoolPeer.decodedStrings[1] + CLUSTER_NODE_ID_MOST
				+ StoragePoolPeer.decodedStrings[7] + CLUSTER_NODE_ID_LEAST
				+ StoragePoolPeer.decodedStrings[6] + StoragePoolPeer.decodedStrings[5]
				+ STORAGE_POOL_NAME + "";
		// Parameters run node most, node least, then name, which is the order
		// doGetByStoragePoolNameAndClusterNode binds them in.
		SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT = StoragePoolPeer.decodedStrings[9]
				+ TABLE_NAME
				+ StoragePoolPeer.decodedStrings[1]
				+ CLUSTER_NODE_ID_MOST
				+ StoragePoolPeer.decodedStrings[7]
				+ CLUSTER_NODE_ID_LEAST
				+ StoragePoolPeer.decodedStrings[6]
				+ STORAGE_POOL_NAME
				+ StoragePoolPeer.decodedStrings[2];
	}

	/**
	 * Joins the most and then the least half of the pool ID, the same order psSetPK and
	 * doGetByPKPS bind them in.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer buffer = new StringBuffer(StoragePoolPeer.decodedStrings[14]);
		buffer.append(STORAGE_POOL_ID_MOST);
		buffer.append(StoragePoolPeer.decodedStrings[16]);
		buffer.append(StoragePoolPeer.decodedStrings[15]);
		buffer.append(STORAGE_POOL_ID_LEAST);
		buffer.append(StoragePoolPeer.decodedStrings[16]);
		buffer.append("");
		return buffer.toString();
	}

	/**
	 * Builds the same text from the same pieces as initSelectPKWhereClause.
	 */
	protected static String initWhereClause() {
		StringBuffer buffer = new StringBuffer(StoragePoolPeer.decodedStrings[14]);
		buffer.append(STORAGE_POOL_ID_MOST);
		buffer.append(StoragePoolPeer.decodedStrings[16]);
		buffer.append(StoragePoolPeer.decodedStrings[15]);
		buffer.append(STORAGE_POOL_ID_LEAST);
		buffer.append(StoragePoolPeer.decodedStrings[16]);
		buffer.append("");
		return buffer.toString();
	}

	/**
	 * Returns a pool with no ID; rs2Obj sets the ID from the row it reads.
	 */
	@Override
	protected BaseObject newObject() {
		return new StoragePool((UUID) null);
	}

	/**
	 * Only failures in getting the connection reach this catch, because the overload it calls
	 * wraps its own SQL errors in OMException.
	 */
	public static Records doGetAllOrderByName(int start, int len)
			throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByName(conn, start, len);
		} catch (SQLException sqle) {
			throw new OMException(StoragePoolPeer.decodedStrings[13], sqle);
		} finally {
			closeConnection(conn);
		}

	}

	/**
	 * The caller owns conn; only the prepared statement is closed here, and start and len are
	 * passed to the inherited multi-row select to limit the rows returned.
	 */
	public static Records doGetAllOrderByName(Connection conn, int start, int len)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		@SuppressWarnings("unused")
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(StoragePoolPeer.decodedStrings[20]
						+ SELECT_ALL_ORDER_BY_NAME_STATEMENT);
			}

			ps = Peer.prepareSelectStatement(conn,
					SELECT_ALL_ORDER_BY_NAME_STATEMENT);
			StoragePoolPeer p = new StoragePoolPeer();
			return _doMultipleSelect(p, ps, start, len);

		} catch (java.sql.SQLException sqle) {
			throw new OMException(StoragePoolPeer.decodedStrings[19], sqle);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Opens and closes its own embedded connection around the lookup; key must not be null.
	 */
	public static StoragePool doGetByPK(UUID key) throws OMException,
			OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(key, conn);
		} catch (SQLException sqle) {
			throw new OMException(StoragePoolPeer.decodedStrings[13], sqle);
		} finally {
			closeConnection(conn);
		}

	}

	/**
	 * Prepares the key-select statement on the caller's connection and closes that statement
	 * whatever doGetByPKPS does.
	 */
	public static StoragePool doGetByPK(UUID key, Connection conn)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		@SuppressWarnings("unused")
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(StoragePoolPeer.decodedStrings[12]
						+ SELECT_PK_STATEMENT);
			}

			ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			return doGetByPKPS(key, ps);

		} catch (java.sql.SQLException sqle) {
			throw new OMException(StoragePoolPeer.decodedStrings[11], sqle);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * The pool is created with the key, and the two key halves are bound as parameters 1 and 2
	 * before _doSelect fills the rest of the pool from the row.
	 */
	private static StoragePool doGetByPKPS(UUID key, PreparedStatement ps)
			throws OMException, OMNotFoundException {
		StoragePool pool = new StoragePool(key);
		if (logger.isDebugEnabled()) {
			// key.toString is called only when debug logging is on, but key.getMostSignificantBits
			// below needs a non-null key anyway.
			logger.debug(StoragePoolPeer.decodedStrings[24] + key.toString()
					+ "");
		}

		try {
			ps.setLong(1, key.getMostSignificantBits());
			ps.setLong(2, key.getLeastSignificantBits());
			_doSelect(pool, ps);
			if (logger.isDebugEnabled()) {
				logger.debug(StoragePoolPeer.decodedStrings[25]
						+ pool.getStoragePoolName());
			}

			return pool;

		} catch (java.sql.SQLException sqle) {
			throw new OMException(StoragePoolPeer.decodedStrings[23], sqle);
		}

	}

	/**
	 * Same connection handling as doGetByPK, keyed by the pool's name instead.
	 */
	public static StoragePool doGetByStoragePoolName(String storagePoolName)
			throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByStoragePoolName(storagePoolName, conn);
		} catch (SQLException sqle) {
			throw new OMException(StoragePoolPeer.decodedStrings[13], sqle);
		} finally {
			closeConnection(conn);
		}

	}

	/**
	 * Starts from a pool with no ID; rs2Obj sets the ID from the matching row. Unlike the other
	 * lookups, this one logs nothing.
	 */
	public static StoragePool doGetByStoragePoolName(String storagePoolName,
			Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		StoragePool pool = new StoragePool((UUID) null);
		try {
			ps = Peer.prepareSelectStatement(conn,
					SELECT_STORAGE_POOL_NAME_STATEMENT);
			ps.setString(1, storagePoolName);
			_doSelect(pool, ps);
			return pool;
		} catch (java.sql.SQLException sqle) {
			throw new OMException(StoragePoolPeer.decodedStrings[26], sqle);
		} finally {
			closePreparedStmt(ps);
		}

	}

	/**
	 * Pages the pools of one cluster node using start and len on an embedded connection it opens
	 * and closes.
	 */
	public static Records doGetAllByClusterNode(ClusterNode node, int start,
			int len) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByClusterNode(node, conn, start, len);
		} catch (SQLException sqle) {
			throw new OMException(StoragePoolPeer.decodedStrings[13], sqle);
		} finally {
			closeConnection(conn);
		}

	}

	/**
	 * Binds the node's server ID halves as parameters 1 and 2.
	 */
	public static Records doGetAllByClusterNode(ClusterNode node,
			Connection conn, int start, int len) throws OMException,
			OMNotFoundException {
		PreparedStatement ps = null;
		@SuppressWarnings("unused")
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(StoragePoolPeer.decodedStrings[18]
						+ SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
			}

			ps = Peer.prepareSelectStatement(conn,
					SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);

			// A null node binds SQL NULL of type BIGINT to both parameters, so the statement is
			// never left with an unset parameter.
			if (null != node) {
				ps.setLong(1, node.getServerID().getMostSignificantBits());
				ps.setLong(2, node.getServerID().getLeastSignificantBits());
			} else {
				ps.setNull(1, Types.BIGINT);
				ps.setNull(2, Types.BIGINT);
			}

			StoragePoolPeer p = new StoragePoolPeer();
			return _doMultipleSelect(p, ps, start, len);

		} catch (java.sql.SQLException sqle) {
			throw new OMException(StoragePoolPeer.decodedStrings[17], sqle);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Returns a page of rows, not a single pool, even though a name is given.
	 */
	public static Records doGetByStoragePoolNameAndClusterNode(String name,
			ClusterNode node, int start, int len) throws OMException,
			OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByStoragePoolNameAndClusterNode(name, node, conn,
					start, len);
		} catch (SQLException sqle) {
			throw new OMException(StoragePoolPeer.decodedStrings[13], sqle);
		} finally {
			closeConnection(conn);
		}

	}

	/**
	 * Parameters 1 and 2 take the node halves or SQL NULL, and parameter 3 takes the name.
	 */
	public static Records doGetByStoragePoolNameAndClusterNode(String name,
			ClusterNode node, Connection conn, int start, int len)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		@SuppressWarnings("unused")
		ResultSet rs = null;
		try {

			ps = Peer.prepareSelectStatement(conn,
					SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT);

			if (null != node) {
				ps.setLong(1, node.getServerID().getMostSignificantBits());
				ps.setLong(2, node.getServerID().getLeastSignificantBits());
			} else {
				ps.setNull(1, Types.BIGINT);
				ps.setNull(2, Types.BIGINT);
			}
			ps.setString(3, name);
			StoragePoolPeer p = new StoragePoolPeer();
			return _doMultipleSelect(p, ps, start, len);
		} catch (java.sql.SQLException sqle) {
			throw new OMException(StoragePoolPeer.decodedStrings[27], sqle);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Parameter layout is 1 name, 2 and 3 the cluster node's server ID halves, 4 and 5 the pool ID
	 * halves; the pool ID must be non-null.
	 */
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps)
			throws SQLException {
		BaseStoragePool pool = (BaseStoragePool) obj;
		ps.setString(1, pool.getStoragePoolName());
		// A pool with no cluster node stores SQL NULL in both node columns, which rs2Obj reads
		// back as no node.
		if (pool.getClusterNode() != null) {
			ps.setLong(2, pool.getClusterNode().getServerID()
					.getMostSignificantBits());
			ps.setLong(3, pool.getClusterNode().getServerID()
					.getLeastSignificantBits());
		} else {
			ps.setNull(2, Types.BIGINT);
			ps.setNull(3, Types.BIGINT);
		}

		ps.setLong(4, pool.getStoragePoolID().getMostSignificantBits());
		ps.setLong(5, pool.getStoragePoolID().getLeastSignificantBits());
	}

	/**
	 * Rebuilds a pool from the current row by column label, then marks it saved.
	 */
	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException,
			SQLException {
		BaseStoragePool pool = (BaseStoragePool) obj;
		@SuppressWarnings("unused")
		String debugStmpt = null;
		pool.setStoragePoolName(rs.getString(STORAGE_POOL_NAME_COL));
		if (logger.isDebugEnabled()) {
			logger.debug(StoragePoolPeer.decodedStrings[22]
					+ rs.getString(STORAGE_POOL_NAME_COL));
		}

		// The pool ID is rebuilt from its two stored long halves, most significant first.
		pool.setStoragePoolID(new UUID(
				rs.getLong(STORAGE_POOL_ID_MOST_COL),
				rs.getLong(STORAGE_POOL_ID_LEAST_COL)));
		ClusterNode clusterNode;

		try {
			// the cluster node is only looked up when both id halves are set
			long clusterNodeIDMost = rs.getLong(CLUSTER_NODE_ID_MOST_COL);
			// getLong returns 0 for a SQL NULL, so wasNull is checked after each read to tell a
			// stored 0 from a missing value.
			boolean isNotNull = !rs.wasNull();
			long clusterNodeIDLeast = rs.getLong(CLUSTER_NODE_ID_LEAST_COL);
			isNotNull &= !rs.wasNull();
			if (isNotNull) {
				// Uses the ClusterNodePeer lookup that takes only a key, not the connection this
				// row came from.
				clusterNode = ClusterNodePeer.doGetByPK(new UUID(clusterNodeIDMost,
						clusterNodeIDLeast));
			} else {
				clusterNode = null;
			}

		} catch (OMNotFoundException e) {
			clusterNode = null;
		} catch (SQLException e) {
			clusterNode = null;
		}

		pool.setClusterNode(clusterNode);

		// Done last, so the object counts as saved only after all of its fields are set.
		markObjectSaved(obj);
	}

	/**
	 * Binds the pool ID halves as parameters 1 and 2, most significant first, for the key-based
	 * statements.
	 */
	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps)
			throws SQLException {
		BaseStoragePool pool = (BaseStoragePool) obj;
		ps.setLong(1, pool.getStoragePoolID().getMostSignificantBits());
		ps.setLong(2, pool.getStoragePoolID().getLeastSignificantBits());
	}

	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	/**
	 * DATABASE_NAME and PRIMARYKEY are not declared in this class and come from Peer.
	 */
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
	 * Binds all five parameters through obj2Statement and runs the insert on the given statement.
	 */
	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps)
			throws OMException {
		BaseStoragePool pool = (BaseStoragePool) obj;
		try {
			obj2Statement(pool, ps);
			ps.executeUpdate();

		} catch (SQLException sqle) {
			throw new OMException(StoragePoolPeer.decodedStrings[21], sqle);
		}
		// Reached only when executeUpdate succeeds; an SQL error throws first and the object stays
		// unsaved.
		markObjectSaved(obj);
	}

	/**
	 * Filled once by the static initializer and read by setup and every log and error message.
	 */
	private static final String[] decodedStrings;

	// Decodes the string table, then the table and column names, and builds
	// the statements.
	static {
		// Each pass decodes the current input and stores it in slot step + 1: step starts at -1,
		// so the default branch fills slot 0 and case 26 fills slot 27.
		String encoded = "";
		int step = -1;
		// A local array is filled first and published to decodedStrings only once all 28 slots
		// hold values.
		String[] cacheStrings = new String[28];
		String[] cacheStr1 = cacheStrings;
		decodeLoop: while (true) {
			String decodeStr = decodeString(xorChars(encoded));
			switch (step) {
			default:
				cacheStr1[0] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 0;
				break;
			case 0:
				cacheStr1[1] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 1;
				break;
			case 1:
				cacheStr1[2] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 2;
				break;
			case 2:
				cacheStr1[3] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 3;
				break;
			case 3:
				cacheStr1[4] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 4;
				break;
			case 4:
				cacheStr1[5] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 5;
				break;
			case 5:
				cacheStr1[6] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 6;
				break;
			case 6:
				cacheStr1[7] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 7;
				break;
			case 7:
				cacheStr1[8] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 8;
				break;
			case 8:
				cacheStr1[9] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 9;
				break;
			case 9:
				cacheStr1[10] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 10;
				break;
			case 10:
				cacheStr1[11] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 11;
				break;
			case 11:
				cacheStr1[12] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 12;
				break;
			case 12:
				cacheStr1[13] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 13;
				break;
			case 13:
				cacheStr1[14] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 14;
				break;
			case 14:
				cacheStr1[15] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 15;
				break;
			case 15:
				cacheStr1[16] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 16;
				break;
			case 16:
				cacheStr1[17] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 17;
				break;
			case 17:
				cacheStr1[18] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 18;
				break;
			case 18:
				cacheStr1[19] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 19;
				break;
			case 19:
				cacheStr1[20] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 20;
				break;
			case 20:
				cacheStr1[21] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 21;
				break;
			case 21:
				cacheStr1[22] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 22;
				break;
			case 22:
				cacheStr1[23] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 23;
				break;
			case 23:
				cacheStr1[24] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 24;
				break;
			case 24:
				cacheStr1[25] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 25;
				break;
			case 25:
				cacheStr1[26] = decodeStr;
				cacheStr1 = cacheStrings;
				encoded = "";
				step = 26;
				break;
			case 26:
				cacheStr1[27] = decodeStr;
				// The string table and logger must be ready here, since setup and the methods it
				// enables read them.
				decodedStrings = cacheStrings;
				logger = Logger.getLogger(StoragePoolPeer.class.getName());
				String decodeStr2 = "";
				int step2 = -1;
				// A second pass of the same kind fills the table name and then the five column
				// names in order.
				while (true) {
					String decodeStr2_ = decodeString(xorChars(decodeStr2));
					switch (step2) {
					default:
						TABLE_NAME = decodeStr2_;
						decodeStr2 = "";
						step2 = 0;
						break;
					case 0:
						STORAGE_POOL_NAME_COL = decodeStr2_;
						decodeStr2 = "";
						step2 = 1;
						break;
					case 1:
						STORAGE_POOL_ID_MOST_COL = decodeStr2_;
						decodeStr2 = "";
						step2 = 2;
						break;
					case 2:
						STORAGE_POOL_ID_LEAST_COL = decodeStr2_;
						decodeStr2 = "";
						step2 = 3;
						break;
					case 3:
						CLUSTER_NODE_ID_MOST_COL = decodeStr2_;
						decodeStr2 = "";
						step2 = 4;
						break;
					case 4:
						CLUSTER_NODE_ID_LEAST_COL = decodeStr2_;
						// The qualified names are built only now, once TABLE_NAME and every column
						// name are known.
						STORAGE_POOL_NAME = TABLE_NAME + "" + STORAGE_POOL_NAME_COL;
						STORAGE_POOL_ID_MOST = TABLE_NAME + "" + STORAGE_POOL_ID_MOST_COL;
						STORAGE_POOL_ID_LEAST = TABLE_NAME + "" + STORAGE_POOL_ID_LEAST_COL;
						CLUSTER_NODE_ID_MOST = TABLE_NAME + "" + CLUSTER_NODE_ID_MOST_COL;
						CLUSTER_NODE_ID_LEAST = TABLE_NAME + "" + CLUSTER_NODE_ID_LEAST_COL;
						numColumns = 3;
						COLUMNS = null;
						WHERE_CLAUSE = null;
						SELECT_PK_WHERE_CLAUSE = null;
						INSERT_STATEMENT = null;
						UPDATE_STATEMENT = null;
						DELETE_STATEMENT = null;
						SELECT_STATEMENT = null;
						SELECT_PK_STATEMENT = null;
						SELECT_ALL_ORDER_BY_NAME_STATEMENT = null;
						SELECT_STORAGE_POOL_NAME_STATEMENT = null;
						SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = null;
						SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT = null;
						// Reset fields are rebuilt here; break decodeLoop then leaves both loops
						// at once.
						setup();
						break decodeLoop;
					}
				}
			}
		}
	}

	// A one-character string gets its first character xor-ed with '^'.
	private static char[] xorChars(String a) {
		// The loop runs at most once: a one-character array is changed and returned, while an
		// empty or longer array skips the loop and comes back unchanged.
		char[] cacheChars = a.toCharArray();
		while (!true | cacheChars.length == 1) {
			if (cacheChars.length != 0) {
				cacheChars[0] 
					= ((char)((int)cacheChars[0] ^ '^'));
				return cacheChars;
			}
		}
		return cacheChars;
	}

	// Xors every character with a five-value repeating key.
	private static String decodeString(char[] cacheChars) {
		// The key repeats every five characters, so index 7 uses the same value as index 2 because
		// 7 % 5 is 2.
		int cacheLen = cacheChars.length;
		int cacheI = 0;
		while (cacheI < cacheLen) {
			int cacheVal;
			switch (cacheI % 5) {
			case 0:
				cacheVal = 112;
				break;
			case 1:
				cacheVal = 110;
				break;
			case 2:
				cacheVal = 122;
				break;
			case 3:
				cacheVal = 13;
				break;
			default:
				cacheVal = 94;
				break;
			}
			cacheChars[cacheI] = (char)(cacheChars[cacheI] ^ cacheVal);
			cacheI++;
		}
		// The result is interned, so equal decoded strings share one instance.
		return (new String(cacheChars)).intern();
	}

}
