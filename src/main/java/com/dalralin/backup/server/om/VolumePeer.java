/*
 * Maps the Volume table to and from Volume objects and runs volume queries and bulk updates
 * through the PeerStatements helpers. Static doXxx methods build SQL from the column constants and
 * bind values. rs2Obj and obj2Statement are the two directions of the row mapping, and the getter
 * overrides hand the same SQL and columns to the Peer base class. A volume UUID is always stored
 * as two long columns, the most significant half first, and every key clause binds it in that
 * order.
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
 * Database operations of the volumes.
 */
public class VolumePeer extends Peer {
	private static final long serialVersionUID = 1L;

	protected static final String TABLE_NAME = "Volume";
	/**
	 * The two halves of the volume UUID; rs2Obj rebuilds the ID with new UUID(most, least).
	 */
	protected static final String VOLUME_ID_MOST_COL = "volumeIDMost";
	protected static final String VOLUME_ID_LEAST_COL = "volumeIDLeast";
	protected static final String VOLUME_NAME_COL = "volumeName";
	protected static final String STORAGE_POOL_ID_MOST_COL = "volumeStoragePoolIDMost";
	protected static final String STORAGE_POOL_ID_LEAST_COL = "volumeStoragePoolIDLeast";
	protected static final String QUOTA_COL = "volumeQuota";
	protected static final String DISK_USAGE_COL = "volumeDiskUsage";
	protected static final String MAX_LINUX_HOSTS_COL = "maxLinuxHosts";
	/**
	 * This column is not in COLUMNS, so inserts, updates and rs2Obj never touch it; only
	 * doConvertMaxLinuxControlPanelHosts reads and clears it.
	 */
	protected static final String MAX_LINUX_CP_HOSTS_COL = "maxLinuxCPHosts";
	protected static final String MAX_WINDOWS_HOSTS_COL = "maxWindowsHosts";
	protected static final String MAX_CDP_FOR_MYSQL_ADDONS_COL = "maxCdpForMySqlAddons";
	protected static final String MAX_ARCHIVING_ADDONS_COL = "maxArchivingAddons";
	protected static final String FLAGS_COL = "volumeFlags";

	/**
	 * These are qualified with the table name so that the correlated subquery in doGetAllByUser
	 * compares the permission table's columns with the outer Volume row.
	 */
	protected static final String VOLUME_ID_MOST = TABLE_NAME + "." + VOLUME_ID_MOST_COL;
	protected static final String VOLUME_ID_LEAST = TABLE_NAME + "." + VOLUME_ID_LEAST_COL;
	protected static final String VOLUME_NAME = TABLE_NAME + "." + VOLUME_NAME_COL;

	/**
	 * This must equal COLUMNS.length, which is 10.
	 */
	protected static final int numColumns = 10;
	/**
	 * The order here is the bind order in obj2Statement; the ID columns are left out because they
	 * are bound after these, as the key.
	 */
	protected static final String[] COLUMNS = { VOLUME_NAME_COL, STORAGE_POOL_ID_MOST_COL, STORAGE_POOL_ID_LEAST_COL,
			QUOTA_COL, DISK_USAGE_COL, MAX_LINUX_HOSTS_COL, MAX_WINDOWS_HOSTS_COL, MAX_CDP_FOR_MYSQL_ADDONS_COL,
			MAX_ARCHIVING_ADDONS_COL, FLAGS_COL };
	/**
	 * The two placeholders take the ID's most significant half and then its least, which is how
	 * psSetPK and the bind calls supply a UUID.
	 */
	protected static final String WHERE_CLAUSE = "WHERE " + VOLUME_ID_MOST_COL + " = ? AND " + VOLUME_ID_LEAST_COL
			+ " = ?";
	protected static final String SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;
	/**
	 * rs2Obj reads each column by name, so the order of SELECT * and any extra columns do not
	 * matter.
	 */
	protected static final String SELECT_STATEMENT = "SELECT * FROM " + TABLE_NAME;
	protected static final String SELECT_PK_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_WHERE_CLAUSE;
	/**
	 * The key columns are given after COLUMNS, matching obj2Statement, which binds the volume ID
	 * last.
	 */
	private static final String INSERT_STATEMENT = PeerStatements.insertStatement(TABLE_NAME, COLUMNS,
			VOLUME_ID_MOST_COL, VOLUME_ID_LEAST_COL);
	/**
	 * The SET list comes before the WHERE key, so one obj2Statement binding serves both insert and
	 * update.
	 */
	protected static final String UPDATE_STATEMENT = PeerStatements.updateStatement(TABLE_NAME, COLUMNS,
			WHERE_CLAUSE);
	protected static final String DELETE_STATEMENT = "DELETE FROM " + TABLE_NAME + " " + WHERE_CLAUSE;
	private static final String ORDER_BY_NAME = " ORDER BY " + VOLUME_NAME_COL;

	public VolumePeer() {
	}

	public static Volume doGetByPK(UUID volumeID) throws OMException, OMNotFoundException {
		// The Volume passed in carries the requested ID, and rs2Obj fills the rest of it from the
		// row.
		return PeerStatements.selectOne(new Volume(volumeID), SELECT_PK_STATEMENT, volumeID);
	}

	public static Volume doGetByVolumeName(String volumeName) throws OMException, OMNotFoundException {
		// The new UUID is only a placeholder: rs2Obj replaces it with the ID stored in the
		// matching row.
		return PeerStatements.selectOne(new Volume(new UUID()), SELECT_STATEMENT + " WHERE " + VOLUME_NAME_COL
				+ " = ?", volumeName);
	}

	public static Records doGetAllOrderByName(int offset, int limit) throws OMException, OMNotFoundException {
		// The new VolumePeer acts only as the row mapper, supplying newObject and rs2Obj for each
		// row in the page.
		return PeerStatements.select(new VolumePeer(), SELECT_STATEMENT + ORDER_BY_NAME, offset, limit);
	}

	/** The volumes that the user may use: all of them for a super user. */
	public static Records doGetAllByUser(User user, int offset, int limit) throws OMException, OMNotFoundException {
		// A super user gets every volume with the same name order and paging, with no permission
		// check.
		if (user.isSuperUser()) {
			return doGetAllOrderByName(offset, limit);
		}
		// A volume is kept when at least one permission row links this user to its ID, so
		// duplicate permission rows still yield the volume only once.
		String sql = SELECT_STATEMENT + " WHERE EXISTS (SELECT * FROM " + UserVolumePermissionsPeer.TABLE_NAME
				+ " WHERE " + UserVolumePermissionsPeer.USER_ID_MOST + " = ? AND "
				+ UserVolumePermissionsPeer.USER_ID_LEAST + " = ? AND " + UserVolumePermissionsPeer.VOLUME_ID_MOST
				+ " = " + VOLUME_ID_MOST + " AND " + UserVolumePermissionsPeer.VOLUME_ID_LEAST + " = "
				+ VOLUME_ID_LEAST + ")" + ORDER_BY_NAME;
		// The user ID fills the two placeholders in the subquery; the volume IDs come from the
		// outer row.
		return PeerStatements.select(new VolumePeer(), sql, offset, limit, user.getUserID());
	}

	/** The volume with its quota and usage as stored now. */
	public static Volume doLoadUsageAndQuota(Volume volume) throws OMException, OMNotFoundException {
		// Rereads the whole row and returns a new Volume; the object passed in is left unchanged.
		return doGetByPK(volume.getVolumeID());
	}

	public static void doChangeUsage(Volume volume, long change) throws OMException {
		// The database adds the delta itself, so concurrent changes are not lost to a
		// read-then-write. A negative change lowers usage: with 500 stored, a change of -200
		// leaves 300. The change is bound before the ID because its placeholder comes first.
		PeerStatements.update("UPDATE " + TABLE_NAME + " SET " + DISK_USAGE_COL + " = " + DISK_USAGE_COL + " + ? "
				+ WHERE_CLAUSE, change, volume.getVolumeID());
	}

	/** Sets the volume's usage to the sum of the usage of its hosts. */
	public static void doSyncDiskUsageWithHosts(Volume volume) throws OMException {
		// With no hosts the SUM is NULL, and COALESCE turns it into 0. The volume ID is bound
		// twice: first for the subquery and then for the outer WHERE.
		PeerStatements.update("UPDATE " + TABLE_NAME + " SET " + DISK_USAGE_COL + " = (SELECT COALESCE(SUM("
				+ HostPeer.DISK_USAGE_COL + "), 0) FROM " + HostPeer.TABLE_NAME + " WHERE "
				+ HostPeer.VOLUME_ID_MOST_COL + " = ? AND " + HostPeer.VOLUME_ID_LEAST_COL + " = ?) " + WHERE_CLAUSE,
				volume.getVolumeID(), volume.getVolumeID());
	}

	public static long doSumDiskUsageAllVolumes() throws OMException {
		// An empty table yields 0 instead of NULL.
		return PeerStatements.queryLong("SELECT COALESCE(SUM(" + DISK_USAGE_COL + "), 0) FROM " + TABLE_NAME);
	}

	/**
	 * Adds the former Linux control panel host limit to the Linux host limit (unlimited if either is),
	 * turns the control panel module on for those volumes, and clears the former limit.
	 */
	public static void doConvertMaxLinuxControlPanelHosts() throws OMException {
		// Example: 5 Linux hosts and 3 control panel hosts become 8. If either is -1, the result
		// is -1. The clearing comes last in the SET list, so the sum reads the old value, and rows
		// already at 0 are skipped, so running this again changes nothing.
		PeerStatements.update("UPDATE " + TABLE_NAME + " SET " + MAX_LINUX_HOSTS_COL + " = CASE WHEN "
				+ MAX_LINUX_HOSTS_COL + " = -1 OR " + MAX_LINUX_CP_HOSTS_COL + " = -1 THEN -1 ELSE "
				+ MAX_LINUX_HOSTS_COL + " + " + MAX_LINUX_CP_HOSTS_COL + " END, " + FLAGS_COL + " = bitwiseOr("
				+ FLAGS_COL + ", ?), " + MAX_LINUX_CP_HOSTS_COL + " = 0 WHERE " + MAX_LINUX_CP_HOSTS_COL + " <> 0",
				BaseVolume.CONTROL_PANEL_MODULE_ENABLED);
	}

	@Override
	protected BaseObject newObject() {
		// The fresh UUID is overwritten by rs2Obj when a row is mapped into this object.
		return new Volume(new UUID());
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		BaseVolume volume = (BaseVolume) obj;
		volume.setVolumeID(new UUID(rs.getLong(VOLUME_ID_MOST_COL), rs.getLong(VOLUME_ID_LEAST_COL)));
		volume.volumeName = rs.getString(VOLUME_NAME_COL);
		// A missing pool ID gives a volume with no pool.
		UUID poolID = PeerStatements.getUUID(rs, STORAGE_POOL_ID_MOST_COL, STORAGE_POOL_ID_LEAST_COL);
		if (poolID == null) {
			volume.storagePool = null;
		} else {
			try {
				// This runs one extra query for each row mapped.
				volume.storagePool = StoragePoolPeer.doGetByPK(poolID);
			} catch (OMNotFoundException e) {
				// If the pool row is gone, the volume keeps a StoragePool that holds only the ID,
				// so the link is not lost on the next save.
				volume.storagePool = new StoragePool(poolID);
			}
		}
		// A null quota is saved as -1 by obj2Statement and comes back here as a Quota of -1.
		volume.quota = new Quota(rs.getLong(QUOTA_COL));
		volume.diskUsage = rs.getLong(DISK_USAGE_COL);
		volume.maxLinuxTypeHosts = rs.getInt(MAX_LINUX_HOSTS_COL);
		volume.maxWindowsTypeHosts = rs.getInt(MAX_WINDOWS_HOSTS_COL);
		volume.maxCdpForMySqlAddons = rs.getInt(MAX_CDP_FOR_MYSQL_ADDONS_COL);
		volume.maxArchivingAddons = rs.getInt(MAX_ARCHIVING_ADDONS_COL);
		volume.flags = rs.getInt(FLAGS_COL);
		// This marks the object as matching its stored row.
		markObjectSaved(obj);
	}

	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseVolume volume = (BaseVolume) obj;
		// The values follow COLUMNS in order and end with the volume ID for the key. A null pool
		// binds a null UUID, and a null quota binds -1.
		PeerStatements.bind(ps, volume.volumeName,
				uuid(volume.storagePool == null ? null : volume.storagePool.getStoragePoolID()),
				volume.quota == null ? -1L : volume.quota.getQuota(), volume.diskUsage, volume.maxLinuxTypeHosts,
				volume.maxWindowsTypeHosts, volume.maxCdpForMySqlAddons, volume.maxArchivingAddons, volume.flags,
				volume.volumeID);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		// Only the volume ID is bound, filling the two WHERE_CLAUSE placeholders.
		PeerStatements.bind(ps, ((BaseVolume) obj).getVolumeID());
	}

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		try {
			obj2Statement(obj, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			// The SQLException is wrapped, so callers see only OMException, with the volume's text
			// in the message.
			throw new OMException("Cannot insert volume " + obj, e);
		}
		// This is reached only after a successful executeUpdate, so a failed insert leaves the
		// object unsaved.
		markObjectSaved(obj);
	}

	/**
	 * These getters let the Peer base class run its generic insert, update, delete and select with
	 * this table's SQL.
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

	/**
	 * DATABASE_NAME and PRIMARYKEY are not declared in this class, so they come from its
	 * supertypes.
	 */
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
