/*
 * Builds and runs the SQL for the Host table, and reads every host together with its volume
 * through an outer join, so rs2Obj can fill both objects from one row. Lookups and counts skip
 * rows whose flags carry BaseHost.DELETED, except doGetByPKIncludeDeleted and doLoadUsageAndQuota,
 * which uses it. Arguments are bound in the order their placeholders appear, and a single UUID
 * argument supplies both the Most and the Least placeholder. obj2Statement writes the COLUMNS
 * values and then the host id, which suits both the insert and the update statement built from
 * COLUMNS with the key last. rs2Obj is its reverse.
 */
package com.dalralin.backup.server.om;

import static com.dalralin.backup.server.om.PeerStatements.hasBits;
import static com.dalralin.backup.server.om.PeerStatements.hasNoBits;
import static com.dalralin.backup.server.om.PeerStatements.uuid;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Database operations of the hosts. A host row is read together with its volume's row.
 */
public class HostPeer extends Peer {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(HostPeer.class.getName());

	protected static final String TABLE_NAME = "Host";
	/**
	 * A host id is a UUID split over two long columns, one for the most and one for the least
	 * significant half.
	 */
	protected static final String HOST_ID_MOST_COL = "hostIDMost";
	protected static final String HOST_ID_LEAST_COL = "hostIDLeast";
	protected static final String VOLUME_ID_MOST_COL = "hostVolumeIDMost";
	protected static final String VOLUME_ID_LEAST_COL = "hostVolumeIDLeast";
	protected static final String HOST_NAME_COL = "hostName";
	protected static final String DESCRIPTION_COL = "hostDescription";
	protected static final String HOST_TYPE_COL = "hostType";
	protected static final String FLAGS_COL = "hostFlags";
	protected static final String QUOTA_COL = "hostQuota";
	protected static final String DISK_USAGE_COL = "hostDiskUsage";
	protected static final String LAST_SET_ID_COL = "hostLastSetID";
	protected static final String MODULUS_COL = "hostModulus";
	protected static final String PUBLIC_EXPONENT_COL = "hostPublicExponent";
	protected static final String LAST_BACKUP_TASK_FINISH_TIME_COL = "lastBackupTaskFinishTime";
	protected static final String LAST_BACKUP_TASK_FINISH_STATE_COL = "lastBackupTaskFinishState";
	protected static final String LAST_BACKUP_TASK_TASK_RUN_ID_COL = "lastBackupTaskTaskRunID";
	protected static final String REMOTE_PORT_COL = "hostRemotePort";
	protected static final String TIMEOUT_COL = "hostTimeout";

	/**
	 * These table-qualified forms are for queries that join Volume or other tables, where a bare
	 * column name could be ambiguous. WHERE_CLAUSE keeps bare names because update and delete
	 * touch Host alone.
	 */
	protected static final String HOST_ID_MOST = TABLE_NAME + "." + HOST_ID_MOST_COL;
	protected static final String HOST_ID_LEAST = TABLE_NAME + "." + HOST_ID_LEAST_COL;
	protected static final String VOLUME_ID_MOST = TABLE_NAME + "." + VOLUME_ID_MOST_COL;
	protected static final String VOLUME_ID_LEAST = TABLE_NAME + "." + VOLUME_ID_LEAST_COL;
	protected static final String HOST_NAME = TABLE_NAME + "." + HOST_NAME_COL;

	/**
	 * Must equal COLUMNS.length, which is 16: the non-key columns, in the exact order
	 * obj2Statement binds them. Adding a column means changing COLUMNS, this count, rs2Obj and
	 * obj2Statement together.
	 */
	protected static final int numColumns = 16;
	protected static final String[] COLUMNS = { VOLUME_ID_MOST_COL, VOLUME_ID_LEAST_COL, HOST_NAME_COL,
			DESCRIPTION_COL, HOST_TYPE_COL, FLAGS_COL, QUOTA_COL, DISK_USAGE_COL, LAST_SET_ID_COL, MODULUS_COL,
			PUBLIC_EXPONENT_COL, LAST_BACKUP_TASK_FINISH_TIME_COL, LAST_BACKUP_TASK_FINISH_STATE_COL,
			LAST_BACKUP_TASK_TASK_RUN_ID_COL, REMOTE_PORT_COL, TIMEOUT_COL };
	protected static final String WHERE_CLAUSE = "WHERE " + HOST_ID_MOST_COL + " = ? AND " + HOST_ID_LEAST_COL
			+ " = ?";
	protected static final String SELECT_PK_WHERE_CLAUSE = "WHERE " + HOST_ID_MOST + " = ? AND " + HOST_ID_LEAST
			+ " = ?";
	/**
	 * Has one placeholder, for the DELETED mask. Every query using it binds BaseHost.DELETED at
	 * that position, so moving NOT_DELETED within a query also moves its argument.
	 */
	private static final String NOT_DELETED = hasNoBits(FLAGS_COL);
	/**
	 * The outer join keeps hosts whose volume id is null or matches no Volume row; for those hosts
	 * the Volume columns come back null.
	 */
	protected static final String SELECT_STATEMENT = "SELECT * FROM " + TABLE_NAME + " LEFT OUTER JOIN "
			+ VolumePeer.TABLE_NAME + " ON " + VOLUME_ID_MOST + " = " + VolumePeer.VOLUME_ID_MOST + " AND "
			+ VOLUME_ID_LEAST + " = " + VolumePeer.VOLUME_ID_LEAST;
	/**
	 * Has no deleted filter, so it finds deleted hosts too.
	 */
	protected static final String SELECT_PK_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_WHERE_CLAUSE;
	private static final String INSERT_STATEMENT = PeerStatements.insertStatement(TABLE_NAME, COLUMNS,
			HOST_ID_MOST_COL, HOST_ID_LEAST_COL);
	protected static final String UPDATE_STATEMENT = PeerStatements.updateStatement(TABLE_NAME, COLUMNS,
			WHERE_CLAUSE);
	protected static final String DELETE_STATEMENT = "DELETE FROM " + TABLE_NAME + " " + WHERE_CLAUSE;
	private static final String ORDER_BY_NAME = " ORDER BY " + HOST_NAME;
	/**
	 * Counts the hosts of one volume that are not deleted. It binds the volume id and then the
	 * DELETED mask, and callers may append more conditions after it.
	 */
	private static final String COUNT = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + VOLUME_ID_MOST_COL
			+ " = ? AND " + VOLUME_ID_LEAST_COL + " = ? AND " + NOT_DELETED;

	public HostPeer() {
	}

	/** Joins the host (and its volume) whose id is in the given columns, to read it with rs2Obj. */
	static String joinHost(String hostIDMostColumn, String hostIDLeastColumn) {
		// The host is joined with an inner join, so caller rows whose host id matches no host drop
		// out. The volume gets the same outer join as in SELECT_STATEMENT, so the columns rs2Obj
		// expects are present.
		return " JOIN " + TABLE_NAME + " ON " + HOST_ID_MOST + " = " + hostIDMostColumn + " AND " + HOST_ID_LEAST
				+ " = " + hostIDLeastColumn + " LEFT OUTER JOIN " + VolumePeer.TABLE_NAME + " ON " + VOLUME_ID_MOST
				+ " = " + VolumePeer.VOLUME_ID_MOST + " AND " + VOLUME_ID_LEAST + " = " + VolumePeer.VOLUME_ID_LEAST;
	}

	/** Reads the joined host of the current row. */
	static Host readHost(ResultSet rs) throws OMException, SQLException {
		// rs2Obj replaces the id given here with the one read from the row.
		Host host = new Host(new UUID());
		host.getPeer().rs2Obj(host, rs);
		return host;
	}

	private static String select(String where) {
		return SELECT_STATEMENT + " WHERE " + where;
	}

	public static Host doGetByPK(UUID hostID) throws OMException, OMNotFoundException {
		// The id fills both id placeholders, and the DELETED mask follows for NOT_DELETED.
		return PeerStatements.selectOne(new Host(hostID), select(HOST_ID_MOST + " = ? AND " + HOST_ID_LEAST
				+ " = ? AND " + NOT_DELETED), hostID, BaseHost.DELETED);
	}

	public static Host doGetByPKIncludeDeleted(UUID hostID) throws OMException, OMNotFoundException {
		return PeerStatements.selectOne(new Host(hostID), SELECT_PK_STATEMENT, hostID);
	}

	public static Records doGetAllOrderByHostName(int offset, int limit) throws OMException, OMNotFoundException {
		return PeerStatements.select(new HostPeer(), select(NOT_DELETED) + ORDER_BY_NAME, offset, limit,
				BaseHost.DELETED);
	}

	/** The hosts that the user has any permissions on. */
	public static Records doGetAllByUser(UUID userID, int offset, int limit)
			throws OMException, OMNotFoundException {
		// EXISTS yields each host at most once, however many permission rows the user has on it.
		// Binding follows the text: the DELETED mask first, then the user id.
		String sql = select(NOT_DELETED + " AND EXISTS (SELECT * FROM " + UserHostPermissionsPeer.TABLE_NAME
				+ " WHERE " + UserHostPermissionsPeer.USER_ID_MOST + " = ? AND " + UserHostPermissionsPeer.USER_ID_LEAST
				+ " = ? AND " + UserHostPermissionsPeer.HOST_ID_MOST + " = " + HOST_ID_MOST + " AND "
				+ UserHostPermissionsPeer.HOST_ID_LEAST + " = " + HOST_ID_LEAST + ")") + ORDER_BY_NAME;
		return PeerStatements.select(new HostPeer(), sql, offset, limit, BaseHost.DELETED, userID);
	}

	public static Records doGetByVolume(Volume volume, int offset, int limit) throws OMException, OMNotFoundException {
		// The volume id comes first and then DELETED, matching the order of the placeholders.
		return PeerStatements.select(new HostPeer(), select(VOLUME_ID_MOST + " = ? AND " + VOLUME_ID_LEAST
				+ " = ? AND " + NOT_DELETED) + ORDER_BY_NAME, offset, limit, volume.getVolumeID(), BaseHost.DELETED);
	}

	/** The hosts that have all bits of the flags set; deleted hosts are left out. */
	public static Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException {
		// hasBits takes the mask twice, so flags is bound twice before the DELETED mask.
		return PeerStatements.select(new HostPeer(), select(hasBits(FLAGS_COL) + " AND " + NOT_DELETED)
				+ ORDER_BY_NAME, offset, limit, flags, flags, BaseHost.DELETED);
	}

	public static Host doGetByHostName(String hostName) throws OMException, OMNotFoundException {
		return PeerStatements.selectOne(new Host(new UUID()), select(HOST_NAME + " = ? AND " + NOT_DELETED), hostName,
				BaseHost.DELETED);
	}

	/** Another host than the given one with this name. */
	public static Host doGetByHostNameExcludeHost(String hostName, Host host) throws OMException, OMNotFoundException {
		// The NOT clause leaves out the given host, so a host that keeps its own name finds no
		// other host. Arguments go name, DELETED mask, then the excluded host's id.
		return PeerStatements.selectOne(new Host(new UUID()), select(HOST_NAME + " = ? AND " + NOT_DELETED
				+ " AND NOT (" + HOST_ID_MOST + " = ? AND " + HOST_ID_LEAST + " = ?)"), hostName, BaseHost.DELETED,
				host.getHostID());
	}

	public static Host doGetByDescription(String description) throws OMException, OMNotFoundException {
		return PeerStatements.selectOne(new Host(new UUID()), select(DESCRIPTION_COL + " = ? AND " + NOT_DELETED),
				description, BaseHost.DELETED);
	}

	/** Another host than the given one with this description. */
	public static Host doGetByDescriptionExcludeHost(String description, Host host)
			throws OMException, OMNotFoundException {
		return PeerStatements.selectOne(new Host(new UUID()), select(DESCRIPTION_COL + " = ? AND " + NOT_DELETED
				+ " AND NOT (" + HOST_ID_MOST + " = ? AND " + HOST_ID_LEAST + " = ?)"), description, BaseHost.DELETED,
				host.getHostID());
	}

	public static int doCountHostsByVolume(Volume volume) throws OMException {
		// COUNT(*) comes back as a long and is narrowed to int.
		return (int) PeerStatements.queryLong(COUNT, volume.getVolumeID(), BaseHost.DELETED);
	}

	public static int doCountHostsByVolumeAndType(Volume volume, int hostType) throws OMException {
		// The type condition is appended after COUNT's own conditions, so hostType is bound last.
		return (int) PeerStatements.queryLong(COUNT + " AND " + HOST_TYPE_COL + " = ?", volume.getVolumeID(),
				BaseHost.DELETED, hostType);
	}

	public static int doCountHostsByVolumeAndFlags(Volume volume, int flags) throws OMException {
		return (int) PeerStatements.queryLong(COUNT + " AND " + hasBits(FLAGS_COL), volume.getVolumeID(),
				BaseHost.DELETED, flags, flags);
	}

	/** The number of hosts of the type on all volumes; deleted hosts are left out. */
	public static int doCountHostsByType(int hostType) throws OMException {
		return (int) PeerStatements.queryLong("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + HOST_TYPE_COL
				+ " = ? AND " + NOT_DELETED, hostType, BaseHost.DELETED);
	}

	/** The host with its quota and usage as stored now. */
	public static Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException {
		// Returns a new Host read fresh from the table, whether deleted or not. The host passed in
		// is not updated.
		return doGetByPKIncludeDeleted(host.getHostID());
	}

	public static void doChangeUsage(Host host, long change) throws OMException {
		// The addition happens inside one UPDATE, so the stored value is adjusted rather than
		// overwritten. For example, a usage of 1000 with a change of -200 becomes 800.
		PeerStatements.update("UPDATE " + TABLE_NAME + " SET " + DISK_USAGE_COL + " = " + DISK_USAGE_COL + " + ? "
				+ WHERE_CLAUSE, change, host.getHostID());
	}

	/** Sets the host's usage to the sum of the known usage of its sets. */
	public static void doSyncDiskUsageWithSets(Host host) throws OMException {
		// Only sets with usage above 0 count, and COALESCE turns the empty sum of a host without
		// such sets into 0. The host id is bound twice: once for the subquery and once for
		// WHERE_CLAUSE.
		PeerStatements.update("UPDATE " + TABLE_NAME + " SET " + DISK_USAGE_COL + " = (SELECT COALESCE(SUM("
				+ SetPeer.DISK_USAGE_COL + "), 0) FROM " + SetPeer.TABLE_NAME + " WHERE " + SetPeer.HOST_ID_MOST_COL
				+ " = ? AND " + SetPeer.HOST_ID_LEAST_COL + " = ? AND " + SetPeer.DISK_USAGE_COL + " > 0) "
				+ WHERE_CLAUSE, host.getHostID(), host.getHostID());
	}

	public static void doUpdatePublicKey(Host host) throws OMException {
		// The modulus is stored as BigInteger.toByteArray, the form that rs2Obj turns back with
		// new BigInteger, so getModulus must not return null here. bitwiseOr adds HOST_INIT_DONE
		// while the other flag bits stay as they are.
		PeerStatements.update("UPDATE " + TABLE_NAME + " SET " + MODULUS_COL + " = ?, " + PUBLIC_EXPONENT_COL
				+ " = ?, " + FLAGS_COL + " = bitwiseOr(" + FLAGS_COL + ", ?) " + WHERE_CLAUSE,
				host.getModulus().toByteArray(), host.getPublicExponent(), BaseHost.HOST_INIT_DONE, host.getHostID());
	}

	public static void doUpdateLastBackupTaskFields(UUID hostID, Date finishTime, int finishState, long taskRunID)
			throws OMException {
		// Writes only the three last-backup columns and is keyed by the id alone, so no Host
		// object is needed.
		PeerStatements.update("UPDATE " + TABLE_NAME + " SET " + LAST_BACKUP_TASK_FINISH_TIME_COL + " = ?, "
				+ LAST_BACKUP_TASK_FINISH_STATE_COL + " = ?, " + LAST_BACKUP_TASK_TASK_RUN_ID_COL + " = ? "
				+ WHERE_CLAUSE, finishTime, finishState, taskRunID, hostID);
	}

	/** Gives every host without a description its host name as description. */
	public static void doSetNullDescriptionToHostName(Connection connection) throws OMException {
		// Runs on the given connection and changes only rows whose description is NULL, so a
		// second run changes nothing.
		PeerStatements.update(connection, "UPDATE " + TABLE_NAME + " SET " + DESCRIPTION_COL + " = " + HOST_NAME_COL
				+ " WHERE " + DESCRIPTION_COL + " IS NULL");
	}

	/** Turns hosts of the former Linux control panel type into Linux hosts with the control panel flag. */
	public static void doConvertLinuxControlPanelHostTypeHosts() throws OMException {
		// Arguments go new type, flag to add, then old type, which is the order of the
		// placeholders.
		PeerStatements.update("UPDATE " + TABLE_NAME + " SET " + HOST_TYPE_COL + " = ?, " + FLAGS_COL + " = bitwiseOr("
				+ FLAGS_COL + ", ?) WHERE " + HOST_TYPE_COL + " = ?", BaseHost.LINUX_HOST_TYPE,
				BaseHost.CONTROL_PANEL_MODULE_ENABLED, BaseHost.LINUX_CONTROL_PANEL_HOST_TYPE);
	}

	public static void doUnsetAllDeletedFlags() throws OMException {
		// There is no WHERE, so every row is changed. ANDing with the complement of DELETED clears
		// just that bit and keeps all the others.
		PeerStatements.update("UPDATE " + TABLE_NAME + " SET " + FLAGS_COL + " = bitwiseAnd(" + FLAGS_COL + ", ?)",
				~BaseHost.DELETED);
	}

	@Override
	protected BaseObject newObject() {
		return new Host(new UUID());
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		BaseHost host = (BaseHost) obj;
		// Columns are read by bare name, so the joined result must carry them under these names.
		host.setHostID(new UUID(rs.getLong(HOST_ID_MOST_COL), rs.getLong(HOST_ID_LEAST_COL)));
		// A null volume id in the host row means the host has no volume.
		UUID volumeID = PeerStatements.getUUID(rs, VOLUME_ID_MOST_COL, VOLUME_ID_LEAST_COL);
		if (volumeID != null) {
			Volume volume = new Volume(volumeID);
			// The volume is filled from the same joined row, which is why every host query joins
			// Volume.
			volume.getPeer().rs2Obj(volume, rs);
			host.volume = volume;
		} else {
			host.volume = null;
		}
		host.hostName = rs.getString(HOST_NAME_COL);
		host.description = rs.getString(DESCRIPTION_COL);
		host.hostType = rs.getInt(HOST_TYPE_COL);
		host.flags = rs.getInt(FLAGS_COL);
		// A stored quota of -1 comes back as a Quota of -1, which is the value obj2Statement
		// writes when quota is null.
		host.quota = new Quota(rs.getLong(QUOTA_COL));
		host.diskUsage = rs.getLong(DISK_USAGE_COL);
		host.lastSetID = rs.getLong(LAST_SET_ID_COL);
		byte[] modulus = rs.getBytes(MODULUS_COL);
		// A NULL modulus stays null instead of being passed to the BigInteger constructor.
		host.modulus = modulus == null ? null : new BigInteger(modulus);
		host.publicExponent = rs.getLong(PUBLIC_EXPONENT_COL);
		host.lastBackupTaskFinishTime = PeerStatements.getDate(rs, LAST_BACKUP_TASK_FINISH_TIME_COL);
		host.lastBackupTaskFinishState = rs.getInt(LAST_BACKUP_TASK_FINISH_STATE_COL);
		host.lastBackupTaskTaskRunID = rs.getLong(LAST_BACKUP_TASK_TASK_RUN_ID_COL);
		host.remotePort = rs.getInt(REMOTE_PORT_COL);
		host.timeout = rs.getInt(TIMEOUT_COL);
		// The object is marked saved only after every field has been read.
		markObjectSaved(obj);
	}

	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseHost host = (BaseHost) obj;
		// The order must follow COLUMNS and then the host id for both the insert and the update
		// statement. The null checks let a host without a volume, quota or modulus be written.
		PeerStatements.bind(ps, uuid(host.volume == null ? null : host.volume.getVolumeID()), host.hostName,
				host.description, host.hostType, host.flags, host.quota == null ? -1L : host.quota.getQuota(),
				host.diskUsage, host.lastSetID, host.modulus == null ? null : host.modulus.toByteArray(),
				host.publicExponent, host.lastBackupTaskFinishTime, host.lastBackupTaskFinishState,
				host.lastBackupTaskTaskRunID, host.remotePort, host.timeout, host.hostID);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		PeerStatements.bind(ps, ((BaseHost) obj).getHostID());
	}

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		// SQL errors become an OMException naming the host, and the object is marked saved only
		// after executeUpdate returns.
		try {
			obj2Statement(obj, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException("Cannot insert host " + obj, e);
		}
		markObjectSaved(obj);
	}

	/**
	 * These accessors expose this class's static statements and names through instance methods, so
	 * code holding a Peer gets the Host versions.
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
	 * DATABASE_NAME and PRIMARYKEY are inherited, not declared in this class.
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
