/*
 * Maps storage disks to rows of the StorageDisk table. Each row holds a path, a size limit, a
 * usage figure and optional links to a storage pool and a cluster node. Finders send SQL built
 * from the column constants through PeerStatements, and rs2Obj resolves the pool and node through
 * their own peers. obj2Statement binds a disk in COLUMNS order with the disk ID last.
 * doChangeUsage changes usage directly in the database, so an in-memory disk can lag behind its
 * row until it is reloaded with doLoadUsageAndQuota.
 */
package com.dalralin.backup.server.om;

import static com.dalralin.backup.server.om.PeerStatements.uuid;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database operations of the storage disks.
 */
public class StorageDiskPeer extends Peer {
	private static final long serialVersionUID = 1L;

	protected static final String TABLE_NAME = "StorageDisk";
	protected static final String STORAGE_DISK_ID_MOST_COL = "storageDiskIDMost";
	protected static final String STORAGE_DISK_ID_LEAST_COL = "storageDiskIDLeast";
	protected static final String PATH_COL = "storageDiskPath";
	protected static final String LIMIT_COL = "storageDiskLimit";
	protected static final String DISK_USAGE_COL = "storageDiskUsage";
	protected static final String STORAGE_POOL_ID_MOST_COL = "storageDiskPoolIDMost";
	protected static final String STORAGE_POOL_ID_LEAST_COL = "storageDiskPoolIDLeast";
	protected static final String CLUSTER_NODE_ID_MOST_COL = "storageDiskClusterNodeIDMost";
	protected static final String CLUSTER_NODE_ID_LEAST_COL = "storageDiskClusterNodeIDLeast";

	/**
	 * Matches the seven entries of COLUMNS; the key columns are not counted.
	 */
	protected static final int numColumns = 7;
	protected static final String[] COLUMNS = { PATH_COL, LIMIT_COL, DISK_USAGE_COL, STORAGE_POOL_ID_MOST_COL,
			STORAGE_POOL_ID_LEAST_COL, CLUSTER_NODE_ID_MOST_COL, CLUSTER_NODE_ID_LEAST_COL };
	protected static final String WHERE_CLAUSE = "WHERE " + STORAGE_DISK_ID_MOST_COL + " = ? AND "
			+ STORAGE_DISK_ID_LEAST_COL + " = ?";
	protected static final String SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;
	protected static final String SELECT_STATEMENT = "SELECT * FROM " + TABLE_NAME;
	protected static final String SELECT_PK_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_WHERE_CLAUSE;
	private static final String INSERT_STATEMENT = PeerStatements.insertStatement(TABLE_NAME, COLUMNS,
			STORAGE_DISK_ID_MOST_COL, STORAGE_DISK_ID_LEAST_COL);
	protected static final String UPDATE_STATEMENT = PeerStatements.updateStatement(TABLE_NAME, COLUMNS,
			WHERE_CLAUSE);
	protected static final String DELETE_STATEMENT = "DELETE FROM " + TABLE_NAME + " " + WHERE_CLAUSE;
	private static final String ORDER_BY_PATH = " ORDER BY " + PATH_COL;

	public StorageDiskPeer() {
	}

	public static StorageDisk doGetByPK(UUID storageDiskID) throws OMException, OMNotFoundException {
		return PeerStatements.selectOne(new StorageDisk(storageDiskID), SELECT_PK_STATEMENT, storageDiskID);
	}

	public static Records doGetAllOrderByPath(int offset, int limit) throws OMException, OMNotFoundException {
		return PeerStatements.select(new StorageDiskPeer(), SELECT_STATEMENT + ORDER_BY_PATH, offset, limit);
	}

	public static Records doGetByStoragePool(StoragePool pool, int offset, int limit)
			throws OMException, OMNotFoundException {
		// pool.getStoragePoolID() fills both pool placeholders, and the result is ordered by path
		// like doGetAllOrderByPath.
		return PeerStatements.select(new StorageDiskPeer(), SELECT_STATEMENT + " WHERE " + STORAGE_POOL_ID_MOST_COL
				+ " = ? AND " + STORAGE_POOL_ID_LEAST_COL + " = ?" + ORDER_BY_PATH, offset, limit,
				pool.getStoragePoolID());
	}

	/** The disk with its limit and usage as stored now. */
	public static StorageDisk doLoadUsageAndQuota(StorageDisk disk) throws OMException, OMNotFoundException {
		// Reads the row afresh into a new object; the disk passed in only supplies its ID and is
		// left unchanged.
		return doGetByPK(disk.getStorageDiskID());
	}

	public static void doChangeUsage(StorageDisk disk, long change) throws OMException {
		// The addition is done in SQL, so concurrent changes accumulate in the row instead of
		// overwriting each other: a stored usage of 100 with a change of -30 becomes 70. The disk
		// object's diskUsage is not touched. The updated row count is not examined, so an unknown
		// disk ID changes nothing and raises no error.
		PeerStatements.update("UPDATE " + TABLE_NAME + " SET " + DISK_USAGE_COL + " = " + DISK_USAGE_COL + " + ? "
				+ WHERE_CLAUSE, change, disk.getStorageDiskID());
	}

	@Override
	protected BaseObject newObject() {
		return new StorageDisk(new UUID());
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		BaseStorageDisk disk = (BaseStorageDisk) obj;
		disk.setStorageDiskID(new UUID(rs.getLong(STORAGE_DISK_ID_MOST_COL), rs.getLong(STORAGE_DISK_ID_LEAST_COL)));
		disk.path = rs.getString(PATH_COL);
		// The stored limit is always wrapped in a Quota, including the -1 that obj2Statement
		// writes for a disk without a limit.
		disk.limit = new Quota(rs.getLong(LIMIT_COL));
		disk.diskUsage = rs.getLong(DISK_USAGE_COL);
		UUID poolID = PeerStatements.getUUID(rs, STORAGE_POOL_ID_MOST_COL, STORAGE_POOL_ID_LEAST_COL);
		disk.storagePool = null;
		if (poolID != null) {
			try {
				disk.storagePool = StoragePoolPeer.doGetByPK(poolID);
			} catch (OMNotFoundException e) {
				// A pool ID whose row is missing still yields a StoragePool holding just that ID,
				// so the link survives and is written back on the next save.
				disk.storagePool = new StoragePool(poolID);
			}
		}
		UUID nodeID = PeerStatements.getUUID(rs, CLUSTER_NODE_ID_MOST_COL, CLUSTER_NODE_ID_LEAST_COL);
		disk.clusterNode = null;
		if (nodeID != null) {
			try {
				disk.clusterNode = ClusterNodePeer.doGetByPK(nodeID);
			} catch (OMNotFoundException e) {
				// A missing cluster node leaves the field null; unlike the pool, the link is then
				// not kept, and the next save writes a null node ID.
				disk.clusterNode = null;
			}
		}
		markObjectSaved(obj);
	}

	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseStorageDisk disk = (BaseStorageDisk) obj;
		// Order follows COLUMNS: path, limit (-1 when null), usage, pool ID, node ID taken from
		// getServerID, then the disk ID for the key columns.
		PeerStatements.bind(ps, disk.path, disk.limit == null ? -1L : disk.limit.getQuota(), disk.diskUsage,
				uuid(disk.storagePool == null ? null : disk.storagePool.getStoragePoolID()),
				uuid(disk.clusterNode == null ? null : disk.clusterNode.getServerID()), disk.storageDiskID);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		PeerStatements.bind(ps, ((BaseStorageDisk) obj).getStorageDiskID());
	}

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		try {
			obj2Statement(obj, ps);
			// The object is marked saved only after the insert succeeds; a failure surfaces as
			// OMException.
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException("Cannot insert storage disk " + obj, e);
		}
		markObjectSaved(obj);
	}

	/**
	 * Accessors for the inherited Peer code; DATABASE_NAME and PRIMARYKEY come from a superclass.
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
