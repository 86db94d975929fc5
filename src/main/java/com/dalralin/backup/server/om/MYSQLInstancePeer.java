/*
 * Maps MySQL instance records to and from rows of the mysqlInstance table, keyed by the instance
 * UUID stored as two long columns. Static finders build SQL from the column constants and hand it
 * to PeerStatements, which binds the parameters and runs the query. Insert and update both take
 * their values from obj2Statement, so its binding order must match COLUMNS followed by the key.
 * Reading a row also loads the owning host and, when a path is stored, the partition, each with
 * its own query.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database operations of the MySQL instances of the hosts.
 */
public class MYSQLInstancePeer extends Peer {
	private static final long serialVersionUID = 1L;

	protected static final String TABLE_NAME = "mysqlInstance";
	protected static final String INSTANCE_ID_MOST_COL = "instanceIDMost";
	protected static final String INSTANCE_ID_LEAST_COL = "instanceIDLeast";
	protected static final String HOST_ID_MOST_COL = "instHostIDMost";
	protected static final String HOST_ID_LEAST_COL = "instHostIDLeast";
	protected static final String PARTITION_PATH_COL = "instPartitionPath";
	protected static final String SOCKET_COL = "mysqlSocket";
	protected static final String SOCKET_TYPE_COL = "socketType";
	protected static final String PORT_COL = "mysqlPort";
	protected static final String USER_COL = "mysqlUser";
	protected static final String PASS_COL = "mysqlPass";
	protected static final String DESCRIPTION_COL = "instDescription";
	protected static final String MYSQL_DATA_OVERRIDE_DIR_COL = "mysqlDataDir";
	protected static final String INNO_DATA_DIR_COL = "innoDataDir";
	protected static final String INNO_LOG_DIR_COL = "innoLogDir";
	protected static final String FLAGS_COL = "instFlags";

	/**
	 * Must equal COLUMNS.length: 13 data columns, with the host id counted as its two halves.
	 */
	protected static final int numColumns = 13;
	/**
	 * This order fixes the placeholder order of the INSERT and UPDATE statements, and
	 * obj2Statement binds in the same order.
	 */
	protected static final String[] COLUMNS = { HOST_ID_MOST_COL, HOST_ID_LEAST_COL, PARTITION_PATH_COL, SOCKET_COL,
			SOCKET_TYPE_COL, PORT_COL, USER_COL, PASS_COL, DESCRIPTION_COL, MYSQL_DATA_OVERRIDE_DIR_COL,
			INNO_DATA_DIR_COL, INNO_LOG_DIR_COL, FLAGS_COL };
	protected static final String WHERE_CLAUSE = "WHERE " + INSTANCE_ID_MOST_COL + " = ? AND " + INSTANCE_ID_LEAST_COL
			+ " = ?";
	protected static final String SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;
	protected static final String SELECT_STATEMENT = "SELECT * FROM " + TABLE_NAME;
	protected static final String SELECT_PK_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_WHERE_CLAUSE;
	/**
	 * Data columns first, then the two instance-id columns, giving 15 placeholders.
	 */
	private static final String INSERT_STATEMENT = PeerStatements.insertStatement(TABLE_NAME, COLUMNS,
			INSTANCE_ID_MOST_COL, INSTANCE_ID_LEAST_COL);
	/**
	 * 13 SET placeholders followed by the two of WHERE_CLAUSE, so the same 15-value binding from
	 * obj2Statement fits both this and the insert.
	 */
	protected static final String UPDATE_STATEMENT = PeerStatements.updateStatement(TABLE_NAME, COLUMNS,
			WHERE_CLAUSE);
	protected static final String DELETE_STATEMENT = "DELETE FROM " + TABLE_NAME + " " + WHERE_CLAUSE;
	/**
	 * The host UUID fills both placeholders, most significant half first.
	 */
	private static final String BY_HOST = SELECT_STATEMENT + " WHERE " + HOST_ID_MOST_COL + " = ? AND "
			+ HOST_ID_LEAST_COL + " = ?";
	private static final String ORDER_BY_DESCRIPTION = " ORDER BY " + DESCRIPTION_COL;

	public MYSQLInstancePeer() {
	}

	/**
	 * The instance id binds to the two key placeholders; the passed object is filled in place and
	 * returned.
	 */
	public static MYSQLInstance doGetByPK(UUID instanceID) throws OMException, OMNotFoundException {
		return PeerStatements.selectOne(new MYSQLInstance(instanceID), SELECT_PK_STATEMENT, instanceID);
	}

	public static Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		return PeerStatements.select(new MYSQLInstancePeer(), BY_HOST + ORDER_BY_DESCRIPTION, offset, limit,
				host.getHostID());
	}

	/** The instances of the host whose data lies on the partition. */
	public static Records doGetAllHostPartitionPath(Host host, Partition partition, int offset, int limit)
			throws OMException, OMNotFoundException {
		// Parameters bind in order: host id (two placeholders), then the partition's device path,
		// which is compared with the stored path.
		return PeerStatements.select(new MYSQLInstancePeer(), BY_HOST + " AND " + PARTITION_PATH_COL + " = ?"
				+ ORDER_BY_DESCRIPTION, offset, limit, host.getHostID(), partition.getDevicePath());
	}

	@Override
	protected BaseObject newObject() {
		// The random id is never kept: rs2Obj overwrites it with the row's key.
		return new MYSQLInstance(new UUID());
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		MYSQLInstance inst = (MYSQLInstance) obj;
		inst.mysqlInstanceID = new UUID(rs.getLong(INSTANCE_ID_MOST_COL), rs.getLong(INSTANCE_ID_LEAST_COL));
		UUID hostID = new UUID(rs.getLong(HOST_ID_MOST_COL), rs.getLong(HOST_ID_LEAST_COL));
		String partitionPath = rs.getString(PARTITION_PATH_COL);
		try {
			// Deleted hosts are included so instances of a removed host still load. A missing host
			// or partition becomes an OMException rather than a not-found, so callers see a broken
			// reference as a failure.
			inst.host = HostPeer.doGetByPKIncludeDeleted(hostID);
			// A null stored path leaves the instance without a partition; otherwise the partition
			// is looked up under the host just read.
			inst.partition = partitionPath == null ? null : PartitionPeer.doGetByPK(partitionPath, inst.host);
		} catch (OMNotFoundException e) {
			throw new OMException("Host or partition of MySQL instance " + inst.mysqlInstanceID + " not found", e);
		}
		inst.mysqlSocket = rs.getString(SOCKET_COL);
		inst.socketType = rs.getInt(SOCKET_TYPE_COL);
		inst.mysqlPort = rs.getInt(PORT_COL);
		inst.mysqlUser = rs.getString(USER_COL);
		inst.mysqlPass = rs.getString(PASS_COL);
		inst.description = rs.getString(DESCRIPTION_COL);
		inst.mysqlDataDir = rs.getString(MYSQL_DATA_OVERRIDE_DIR_COL);
		inst.innoDataDir = rs.getString(INNO_DATA_DIR_COL);
		inst.innoLogDir = rs.getString(INNO_LOG_DIR_COL);
		inst.flags = rs.getInt(FLAGS_COL);
		// Marked saved only after every field is filled.
		markObjectSaved(obj);
	}

	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		MYSQLInstance inst = (MYSQLInstance) obj;
		// A null partition binds a SQL null for the path column. Counted out: host id 2, path and
		// ten fields 11, instance id 2, giving 15 in total for either statement.
		PeerStatements.bind(ps, inst.host.getHostID(), inst.partition == null ? null : inst.partition.getDevicePath(),
				inst.mysqlSocket, inst.socketType, inst.mysqlPort, inst.mysqlUser, inst.mysqlPass, inst.description,
				inst.mysqlDataDir, inst.innoDataDir, inst.innoLogDir, inst.flags, inst.mysqlInstanceID);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		// Fills the two placeholders of WHERE_CLAUSE, which the select-by-key and delete
		// statements share.
		PeerStatements.bind(ps, ((MYSQLInstance) obj).getMysqlInstanceID());
	}

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		try {
			obj2Statement(obj, ps);
			// obj2Statement has already bound all 15 placeholders in insert order; on failure the
			// object is left unmarked.
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException("Cannot insert MySQL instance " + obj, e);
		}
		markObjectSaved(obj);
	}

	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	protected int getNumColumns() {
		return numColumns;
	}

	protected String getTABLE_NAME() {
		return TABLE_NAME;
	}

	protected String getDATABASE_NAME() {
		return DATABASE_NAME;
	}

	protected String getPRIMARYKEY() {
		return PRIMARYKEY;
	}

	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}

	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}

	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}

	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}

	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}

	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}

	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}
}
