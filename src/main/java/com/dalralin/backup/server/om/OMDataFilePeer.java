/*
 * Maps data file records to rows of the DataFile table, keyed by the data file id together with
 * the set id, the host UUID and the partition's device path. The storage disk reference is the
 * only data column, so an update changes only the disk columns. The finders and the bulk delete
 * pass SQL built from BY_SET_DEVICE to PeerStatements. Reading a row loads the host, set,
 * partition and disk with separate queries, and obj2Statement and psSetPK must bind in the
 * placeholder order of the statements below.
 */
package com.dalralin.backup.server.om;

import static com.dalralin.backup.server.om.PeerStatements.uuid;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database operations of the data files of the partition stores.
 */
public class OMDataFilePeer extends Peer {
	private static final long serialVersionUID = 1L;

	protected static final String TABLE_NAME = "DataFile";
	protected static final String DATA_FILE_ID_COL = "dataFileID";
	protected static final String SET_ID_COL = "dfSetID";
	protected static final String HOST_ID_MOST_COL = "dfHostIDMost";
	protected static final String HOST_ID_LEAST_COL = "dfHostIDLeast";
	protected static final String DEVICE_PATH_COL = "dfDevicePath";
	protected static final String STORAGE_DISK_ID_MOST_COL = "dfStorageDiskIDMost";
	protected static final String STORAGE_DISK_ID_LEAST_COL = "dfStorageDiskIDLeast";

	/**
	 * Must equal COLUMNS.length.
	 */
	protected static final int numColumns = 2;
	protected static final String[] COLUMNS = { STORAGE_DISK_ID_MOST_COL, STORAGE_DISK_ID_LEAST_COL };
	/**
	 * Four placeholders but three parameters, because the host UUID fills two.
	 */
	private static final String BY_SET_DEVICE = SET_ID_COL + " = ? AND " + HOST_ID_MOST_COL + " = ? AND "
			+ HOST_ID_LEAST_COL + " = ? AND " + DEVICE_PATH_COL + " = ?";
	/**
	 * Five placeholders: data file id, set id, the two host id halves, device path.
	 */
	protected static final String WHERE_CLAUSE = "WHERE " + DATA_FILE_ID_COL + " = ? AND " + BY_SET_DEVICE;
	protected static final String SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;
	protected static final String SELECT_STATEMENT = "SELECT * FROM " + TABLE_NAME;
	protected static final String SELECT_PK_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_WHERE_CLAUSE;
	/**
	 * Seven placeholders: the two disk id halves, then the five key values, in the order
	 * obj2Statement binds them.
	 */
	private static final String INSERT_STATEMENT = PeerStatements.insertStatement(TABLE_NAME, COLUMNS,
			DATA_FILE_ID_COL, SET_ID_COL, HOST_ID_MOST_COL, HOST_ID_LEAST_COL, DEVICE_PATH_COL);
	/**
	 * Two disk placeholders, then the five of the key, so obj2Statement's seven values fit this as
	 * well.
	 */
	protected static final String UPDATE_STATEMENT = PeerStatements.updateStatement(TABLE_NAME, COLUMNS,
			WHERE_CLAUSE);
	protected static final String DELETE_STATEMENT = "DELETE FROM " + TABLE_NAME + " " + WHERE_CLAUSE;
	private static final String ORDER_BY_ID = " ORDER BY " + DATA_FILE_ID_COL;

	public OMDataFilePeer() {
	}

	public static Records doGetByDisk(StorageDisk disk, int offset, int limit) throws OMException, OMNotFoundException {
		return PeerStatements.select(new OMDataFilePeer(), SELECT_STATEMENT + " WHERE " + STORAGE_DISK_ID_MOST_COL
				+ " = ? AND " + STORAGE_DISK_ID_LEAST_COL + " = ?" + ORDER_BY_ID, offset, limit,
				disk.getStorageDiskID());
	}

	public static Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, int offset, int limit)
			throws OMException, OMNotFoundException {
		return PeerStatements.select(new OMDataFilePeer(), SELECT_STATEMENT + " WHERE " + BY_SET_DEVICE + ORDER_BY_ID,
				offset, limit, setID, hostID, devicePath);
	}

	public static int doDeleteAllSetDevice(Set set, Partition partition) throws OMException {
		// The host comes from the set, not the partition. The delete commits on its own connection
		// and returns the number of rows removed, 0 when none matched.
		return PeerStatements.update("DELETE FROM " + TABLE_NAME + " WHERE " + BY_SET_DEVICE, set.getSetID(),
				set.getHost().getHostID(), partition.getDevicePath());
	}

	@Override
	protected BaseObject newObject() {
		return new OMDataFile();
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		OMDataFile file = (OMDataFile) obj;
		file.dataFileID = rs.getLong(DATA_FILE_ID_COL);
		long setID = rs.getLong(SET_ID_COL);
		UUID hostID = new UUID(rs.getLong(HOST_ID_MOST_COL), rs.getLong(HOST_ID_LEAST_COL));
		String devicePath = rs.getString(DEVICE_PATH_COL);
		// Null only when both disk columns are null. Since getLong returns 0 for SQL null, a row
		// with only the most half null yields a UUID with most bits 0 and the stored least bits.
		UUID diskID = PeerStatements.getUUID(rs, STORAGE_DISK_ID_MOST_COL, STORAGE_DISK_ID_LEAST_COL);
		try {
			// The host is read first, then the set and partition are looked up under it; deleted
			// hosts and sets still load. Any missing one becomes an OMException.
			Host host = HostPeer.doGetByPKIncludeDeleted(hostID);
			file.set = SetPeer.doGetByPKIncludeDeleted(setID, host);
			file.partition = PartitionPeer.doGetByPK(devicePath, host);
			// A null disk id leaves the file without a disk.
			file.disk = diskID == null ? null : StorageDiskPeer.doGetByPK(diskID);
		} catch (OMNotFoundException e) {
			throw new OMException("Set, partition or disk of data file " + file.dataFileID + " not found", e);
		}
		markObjectSaved(obj);
	}

	/** Binds the disk, then the key. */
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		OMDataFile file = (OMDataFile) obj;
		// uuid() turns a missing disk into NULL_UUID, so both disk placeholders get a BIGINT null
		// and the count stays at seven.
		PeerStatements.bind(ps, uuid(file.disk == null ? null : file.disk.getStorageDiskID()), file.dataFileID,
				file.set.getSetID(), file.set.getHost().getHostID(), file.partition.getDevicePath());
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		OMDataFile file = (OMDataFile) obj;
		// Binds the five WHERE_CLAUSE placeholders for the key-based statements.
		PeerStatements.bind(ps, file.dataFileID, file.set.getSetID(), file.set.getHost().getHostID(),
				file.partition.getDevicePath());
	}

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		try {
			// Uses the same seven-value binding as the update, which matches INSERT_STATEMENT's
			// column order.
			obj2Statement(obj, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException("Cannot insert data file " + obj, e);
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
