/*
 * Persists partitions as rows of the device table from BaseDevicePeer, keyed by device path and
 * host UUID. Every finder builds on SELECT_PARTITIONS, which joins the host table and keeps the
 * partition-type rows of one host, so rs2Obj can read the host from the same row. The static block
 * assembles the statement strings once. obj2Statement binds columns then key, which fits both the
 * insert and the update. One finder returns device paths instead of objects and pages the result
 * set itself.
 */
package com.dalralin.backup.server.om;

import static com.dalralin.backup.server.om.PeerStatements.hasBits;

import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.util.om.Records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database operations of the partitions: the device rows of type 1, read with their host.
 */
public class PartitionPeer extends BaseDevicePeer {
	private static final long serialVersionUID = 1L;

	protected static final String PARENT_DEVICE_PATH_COL = "parentDevicePath";
	protected static final String FS_TYPE_COL = "fsType";

	/**
	 * Must equal COLUMNS.length, which is 6.
	 */
	protected static int numColumns = 6;
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	private static String SELECT_PARTITIONS;
	private static String ORDER_BY_PATH;

	static {
		COLUMNS = new String[] { DEVICE_TYPE_COL, DEVICE_FLAGS_COL, DEVICE_SIZE_COL, DEVICE_MOUNT_POINT_COL,
				PARENT_DEVICE_PATH_COL, FS_TYPE_COL };
		WHERE_CLAUSE = "WHERE " + DEVICE_PATH_COL + " = ? AND " + HOST_ID_MOST_COL + " = ? AND " + HOST_ID_LEAST_COL
				+ " = ?";
		INSERT_STATEMENT = PeerStatements.insertStatement(TABLE_NAME, COLUMNS, DEVICE_PATH_COL, HOST_ID_MOST_COL,
				HOST_ID_LEAST_COL);
		UPDATE_STATEMENT = PeerStatements.updateStatement(TABLE_NAME, COLUMNS, WHERE_CLAUSE);
		// The host id fills the two trailing placeholders; each finder appends its own conditions
		// and parameters after them.
		SELECT_PARTITIONS = "SELECT * FROM " + TABLE_NAME + HostPeer.joinHost(HOST_ID_MOST, HOST_ID_LEAST) + " WHERE "
				+ DEVICE_TYPE + " = " + BaseDevice.PARTITION_TYPE + " AND " + HOST_ID_MOST + " = ? AND " + HOST_ID_LEAST
				+ " = ?";
		ORDER_BY_PATH = " ORDER BY " + DEVICE_PATH;
	}

	public PartitionPeer() {
	}

	public static Partition doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException {
		// Binds the host id, then the device path. The passed Partition carries only the path;
		// rs2Obj replaces it and sets the host from the row.
		return PeerStatements.selectOne(new Partition(devicePath), SELECT_PARTITIONS + " AND " + DEVICE_PATH + " = ?",
				host.getHostID(), devicePath);
	}

	public static Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		return PeerStatements.select(new PartitionPeer(), SELECT_PARTITIONS + ORDER_BY_PATH, offset, limit,
				host.getHostID());
	}

	public static Records doGetAllHostEnabled(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		// hasBits needs the mask twice: a row passes only when flags AND ENABLED equals ENABLED,
		// that is, when every bit of the mask is set.
		return PeerStatements.select(new PartitionPeer(), SELECT_PARTITIONS + " AND " + hasBits(DEVICE_FLAGS)
				+ ORDER_BY_PATH, offset, limit, host.getHostID(), BaseDevice.ENABLED, BaseDevice.ENABLED);
	}

	/** The enabled partitions of the host with the file system type. */
	public static Records doGetAllHostEnabledType(Host host, int fsType, int offset, int limit)
			throws OMException, OMNotFoundException {
		// The fsType parameter comes after the two mask values, in the order the conditions are
		// appended.
		return PeerStatements.select(new PartitionPeer(), SELECT_PARTITIONS + " AND " + hasBits(DEVICE_FLAGS) + " AND "
				+ FS_TYPE_COL + " = ?" + ORDER_BY_PATH, offset, limit, host.getHostID(), BaseDevice.ENABLED,
				BaseDevice.ENABLED, fsType);
	}

	/** The partitions that lie on the disk. */
	public static Records doGetAllDisk(Disk disk, int offset, int limit) throws OMException, OMNotFoundException {
		// Matches partitions whose parentDevicePath equals the disk's device path, under the
		// disk's host.
		return PeerStatements.select(new PartitionPeer(), SELECT_PARTITIONS + " AND " + PARENT_DEVICE_PATH_COL + " = ?"
				+ ORDER_BY_PATH, offset, limit, disk.getHost().getHostID(), disk.getDevicePath());
	}

	/** The partitions of the host that hold a directory of the control panel user. */
	public static Records doGetByCPUser(CPUser user, Host host, int offset, int limit)
			throws OMException, OMNotFoundException {
		CPUserDir[] dirs = user.getUserDirs();
		// With no directories the IN list would be empty, which is not valid SQL, so this case is
		// reported as not found.
		if (dirs == null || dirs.length == 0) {
			throw getOMNFE();
		}
		StringBuffer sql = new StringBuffer(SELECT_PARTITIONS).append(" AND ").append(DEVICE_PATH).append(" IN (");
		// One slot for the host plus one per directory, and the host UUID still expands to two
		// placeholders when bound. Example: three directories give IN (?, ?, ?), four params and
		// five placeholders.
		Object[] params = new Object[dirs.length + 1];
		params[0] = host.getHostID();
		for (int i = 0; i < dirs.length; i++) {
			sql.append(i == 0 ? "?" : ", ?");
			params[i + 1] = dirs[i].getDevice();
		}
		return PeerStatements.select(new PartitionPeer(), sql.append(")").append(ORDER_BY_PATH).toString(), offset,
				limit, params);
	}

	/** The device paths of the enabled partitions of the host. */
	public static Records doGetPathsByHostEnabled(Host host, int offset, int limit) throws OMException {
		Records paths = new Records();
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			ps = prepareSelectStatement(connection, SELECT_PARTITIONS + " AND " + hasBits(DEVICE_FLAGS) + ORDER_BY_PATH);
			PeerStatements.bind(ps, host.getHostID(), BaseDevice.ENABLED, BaseDevice.ENABLED);
			rs = ps.executeQuery();
			// Rows are 1-based, so offset 0 starts at the first row. An offset past the end
			// returns an empty list with no total set.
			if (rs.absolute(offset + 1)) {
				// Example: with ten rows, offset 2 and limit 3 read rows 3 to 5. The first row is
				// added before the limit is checked, so a limit of 0 still yields one path.
				do {
					paths.add(rs.getString(DEVICE_PATH_COL));
				} while (paths.size() < limit && rs.next());
				// Moving to the last row gives the total count for paging (10 in the example), not
				// the page size.
				rs.last();
				paths.setTotalRecordsAvailable(rs.getRow());
			}
			return paths;
		} catch (SQLException e) {
			throw new OMException("Cannot read the partitions of " + host, e);
		} finally {
			// Closed in reverse order of opening, each only if it was created.
			if (rs != null) {
				closeResultSet(rs);
			}
			if (ps != null) {
				closePreparedStmt(ps);
			}
			if (connection != null) {
				closeConnection(connection);
			}
		}
	}

	@Override
	protected BaseObject newObject() {
		// rs2Obj fills every field, including the path and host, so the null path is never kept.
		return new Partition(null);
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		Partition partition = (Partition) obj;
		partition.devicePath = rs.getString(DEVICE_PATH_COL);
		partition.deviceType = rs.getInt(DEVICE_TYPE_COL);
		partition.flags = rs.getInt(DEVICE_FLAGS_COL);
		partition.size = rs.getLong(DEVICE_SIZE_COL);
		partition.deviceMountPoint = rs.getString(DEVICE_MOUNT_POINT_COL);
		partition.parentDevicePath = rs.getString(PARENT_DEVICE_PATH_COL);
		partition.fsType = rs.getInt(FS_TYPE_COL);
		// Reads the host from the joined host columns that SELECT_PARTITIONS adds to each row.
		partition.host = HostPeer.readHost(rs);
		markObjectSaved(obj);
	}

	/** Binds the columns, then the key (device path, host id). */
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		Partition partition = (Partition) obj;
		// Six columns, then the path and host UUID: nine placeholders. This fits INSERT_STATEMENT
		// (six columns plus three key columns) and UPDATE_STATEMENT (six SET placeholders plus
		// three in WHERE_CLAUSE).
		PeerStatements.bind(ps, partition.deviceType, partition.flags, partition.size, partition.deviceMountPoint,
				partition.parentDevicePath, partition.fsType, partition.devicePath, partition.host.getHostID());
	}

	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	@Override
	protected int getNumColumns() {
		return numColumns;
	}

	@Override
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}

	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}

	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}
}
