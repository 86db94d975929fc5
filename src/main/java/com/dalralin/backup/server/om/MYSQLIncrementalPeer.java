/*
 * Stores one row per MySQL instance and incremental, with only a flags column besides the seven
 * key columns. Reading a row rebuilds the linked host, set, instance, device and incremental
 * through their own peers, so each row read costs several further queries. Writing binds the flags
 * first and the key after them through bindKey, which takes the key values from the linked
 * incremental and instance.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database operations of the MySQL parts of the incrementals. A row is keyed by the incremental
 * (id, set, host, device path) and the MySQL instance.
 */
public class MYSQLIncrementalPeer extends Peer {
	private static final long serialVersionUID = 1L;

	protected static final String TABLE_NAME = "mysqlIncremental";
	protected static final String INCREMENTAL_ID_COL = "miIncrementalID";
	protected static final String SET_ID_COL = "miSetID";
	protected static final String HOST_ID_MOST_COL = "miHostIDMost";
	protected static final String HOST_ID_LEAST_COL = "miHostIDLeast";
	protected static final String DEVICE_PATH_COL = "miDevicePath";
	protected static final String INSTANCE_ID_MOST_COL = "miInstanceIDMost";
	protected static final String INSTANCE_ID_LEAST_COL = "miInstanceIDLeast";
	protected static final String FLAGS_COL = "miFlags";

	/**
	 * The seven key columns are not in COLUMNS. The insert statement adds them after COLUMNS, and
	 * the update statement uses them in WHERE_CLAUSE.
	 */
	protected static final int numColumns = 1;
	protected static final String[] COLUMNS = { FLAGS_COL };
	protected static final String WHERE_CLAUSE = "WHERE " + INCREMENTAL_ID_COL + " = ? AND " + SET_ID_COL + " = ? AND "
			+ HOST_ID_MOST_COL + " = ? AND " + HOST_ID_LEAST_COL + " = ? AND " + DEVICE_PATH_COL + " = ? AND "
			+ INSTANCE_ID_MOST_COL + " = ? AND " + INSTANCE_ID_LEAST_COL + " = ?";
	protected static final String SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;
	protected static final String SELECT_STATEMENT = "SELECT * FROM " + TABLE_NAME;
	protected static final String SELECT_PK_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_WHERE_CLAUSE;
	private static final String INSERT_STATEMENT = PeerStatements.insertStatement(TABLE_NAME, COLUMNS,
			INCREMENTAL_ID_COL, SET_ID_COL, HOST_ID_MOST_COL, HOST_ID_LEAST_COL, DEVICE_PATH_COL, INSTANCE_ID_MOST_COL,
			INSTANCE_ID_LEAST_COL);
	protected static final String UPDATE_STATEMENT = PeerStatements.updateStatement(TABLE_NAME, COLUMNS,
			WHERE_CLAUSE);
	protected static final String DELETE_STATEMENT = "DELETE FROM " + TABLE_NAME + " " + WHERE_CLAUSE;
	/**
	 * Has five placeholders, in this order: the two instance id halves, the two host id halves,
	 * then the set id.
	 */
	private static final String BY_INSTANCE_HOST_SET = " WHERE " + INSTANCE_ID_MOST_COL + " = ? AND "
			+ INSTANCE_ID_LEAST_COL + " = ? AND " + HOST_ID_MOST_COL + " = ? AND " + HOST_ID_LEAST_COL + " = ? AND "
			+ SET_ID_COL + " = ?";

	public MYSQLIncrementalPeer() {
	}

	public static MYSQLIncremental doGetByPK(long incrementalID, long setID, long hostIDMost, long hostIDLeast,
			String devicePath, long instanceIDMost, long instanceIDLeast) throws OMException, OMNotFoundException {
		return PeerStatements.selectOne(new MYSQLIncremental(), SELECT_PK_STATEMENT, incrementalID, setID, hostIDMost,
				hostIDLeast, devicePath, instanceIDMost, instanceIDLeast);
	}

	/** The MySQL incrementals of the instance in the set, newest first. */
	public static Records doGetAllByInstanceHostSet(long instanceIDMost, long instanceIDLeast, long hostIDMost,
			long hostIDLeast, long setID, int offset, int limit) throws OMException, OMNotFoundException {
		// Incremental ids descend, so the newest come first.
		return PeerStatements.select(new MYSQLIncrementalPeer(), SELECT_STATEMENT + BY_INSTANCE_HOST_SET + " ORDER BY "
				+ INCREMENTAL_ID_COL + " DESC", offset, limit, instanceIDMost, instanceIDLeast, hostIDMost,
				hostIDLeast, setID);
	}

	/** The number of MySQL incrementals of the instance in the set, counted from offset up to limit. */
	public static long doGetCountByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int offset, int limit)
			throws OMException {
		// The instance and host UUIDs each fill two placeholders, followed by the set id.
		long count = PeerStatements.queryLong("SELECT COUNT(*) FROM " + TABLE_NAME + BY_INSTANCE_HOST_SET,
				instance.getMysqlInstanceID(), host.getHostID(), set.getSetID());
		// Turns the total into the size of one page. With 25 rows, offset 20 and limit 10, the
		// result is min(5, 10) = 5; with offset 30, it is max(0, -5) = 0.
		return Math.max(0L, Math.min(count - offset, limit));
	}

	@Override
	protected BaseObject newObject() {
		return new MYSQLIncremental();
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		BaseMYSQLIncremental inc = (BaseMYSQLIncremental) obj;
		UUID instanceID = new UUID(rs.getLong(INSTANCE_ID_MOST_COL), rs.getLong(INSTANCE_ID_LEAST_COL));
		UUID hostID = new UUID(rs.getLong(HOST_ID_MOST_COL), rs.getLong(HOST_ID_LEAST_COL));
		long setID = rs.getLong(SET_ID_COL);
		String devicePath = rs.getString(DEVICE_PATH_COL);
		try {
			// The host is looked up first because the set and device lookups need it. The
			// IncludeDeleted lookups let rows of deleted hosts and sets still load.
			Host host = HostPeer.doGetByPKIncludeDeleted(hostID);
			Set set = SetPeer.doGetByPKIncludeDeleted(setID, host);
			inc.mysqlInstance = MYSQLInstancePeer.doGetByPK(instanceID);
			inc.incremental = IncrementalPeer.doGetByPK(rs.getLong(INCREMENTAL_ID_COL), set,
					BaseDevicePeer.doGetBaseDeviceByPK(devicePath, host));
		} catch (OMNotFoundException e) {
			// A missing linked row reaches callers as a general OMException that carries the
			// not-found cause.
			throw new OMException("Instance or incremental of a MySQL incremental not found", e);
		}
		inc.flags = rs.getInt(FLAGS_COL);
		markObjectSaved(obj);
	}

	/** Binds the flags, then the key. */
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		// Flags take index 1 and the key starts at index 2, matching the insert and update text,
		// where the key columns follow COLUMNS.
		ps.setInt(1, ((BaseMYSQLIncremental) obj).flags);
		bindKey((BaseMYSQLIncremental) obj, ps, 2);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		// For primary-key statements, the key alone starts at index 1.
		bindKey((BaseMYSQLIncremental) obj, ps, 1);
	}

	/**
	 * Fills seven consecutive placeholders starting at first. The incremental with its set, host
	 * and device, and the instance, must all be set, since each is dereferenced.
	 */
	private static void bindKey(BaseMYSQLIncremental inc, PreparedStatement ps, int first) throws SQLException {
		Incremental incremental = inc.incremental;
		UUID hostID = incremental.getSet().getHost().getHostID();
		ps.setLong(first, incremental.getIncrementalID());
		ps.setLong(first + 1, incremental.getSet().getSetID());
		ps.setLong(first + 2, hostID.getMostSignificantBits());
		ps.setLong(first + 3, hostID.getLeastSignificantBits());
		ps.setString(first + 4, incremental.getDevice().getDevicePath());
		ps.setLong(first + 5, inc.mysqlInstance.getMysqlInstanceID().getMostSignificantBits());
		ps.setLong(first + 6, inc.mysqlInstance.getMysqlInstanceID().getLeastSignificantBits());
	}

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		// SQL failures become an OMException naming the object, and the object is marked saved
		// only after the insert runs.
		try {
			obj2Statement(obj, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException("Cannot insert MySQL incremental " + obj, e);
		}
		markObjectSaved(obj);
	}

	/**
	 * These accessors expose this class's static statements and names through instance methods.
	 */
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
