/*
 * Maps disk devices between database rows and Disk objects, using SQL strings that the static
 * initializer builds once from the decoded STRINGS fragments and from column names taken from
 * BaseDevicePeer, HostPeer and VolumePeer. Each public lookup comes in a pair: one overload
 * borrows an embedded connection from DataEngine, calls the overload that takes a Connection, and
 * closes the connection in a finally block. The Connection overload prepares a statement, binds
 * the host id halves and/or flag values, and either passes it to the inherited select helpers or
 * pages the rows itself. rs2Obj fills a Disk and its owning Host from one joined row, and
 * obj2Statement binds a disk in the column order of INSERT_STATEMENT.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DiskPeer extends BaseDevicePeer {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DiskPeer.class.getName());
	/**
	 * Sizes the COLUMNS array in setup, so adding a column means raising this count and adding a
	 * matching assignment there.
	 */
	protected static int numColumns = 3;
	protected static String[] COLUMNS = null;
	protected static String WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	protected static String SELECT_PK_STATEMENT = null;
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_FLAGS_STATEMENT = null;
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT = null;
	protected static String IS_DISK_TYPE = null;
	protected static String SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = null;
	// SQL fragments and messages; must be decoded before setup() runs
	private static final String[] STRINGS = decodeStrings(new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "" });
	
	static {
		// Static initializers run in textual order, so STRINGS is decoded and the "= null" field
		// initializers have already run before this block; moved above them, those initializers
		// would wipe out what setup assigns.
		setup();
	}

	// Each string is stored XOR-ed with a repeating five-character key
	private static String[] decodeStrings(String[] encoded) {
		// The result has the same length as the input, and each string keeps its length; the key
		// depends only on the character position modulo 5, so positions 0, 5 and 10 use key 60
		// while position 4 uses 109.
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 60;
					break;
				case 1:
					key = 37;
					break;
				case 2:
					key = 95;
					break;
				case 3:
					key = 114;
					break;
				default:
					key = 109;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			// Interning makes equal decoded fragments share one String instance.
			decoded[index] = new String(chars).intern();
		}
		return decoded;
	}

	protected static void setup() {
		DiskPeer peer = null;
		// A single instance is enough, because initUpdateStatement only reads it while building
		// the update text.
		peer = new DiskPeer();
		
		// The order type, flags, size must stay in step with numColumns.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = DEVICE_TYPE;
		COLUMNS[1] = DEVICE_FLAGS;
		COLUMNS[2] = DEVICE_SIZE;
		// IS_DISK_TYPE must exist before the statements below append it, and
		// SELECT_PK_WHERE_CLAUSE before initSelectPKStatement reads it; StringBuffer.append of a
		// null String inserts the text "null" instead of failing.
		IS_DISK_TYPE = initIsDiskType();
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();		
		UPDATE_STATEMENT = initUpdateStatement(peer);
		SELECT_PK_STATEMENT = initSelectPKStatement();
		
		// Lists six columns in the order type, flags, size, path, host most, host least, which is
		// exactly the parameter order obj2Statement binds (indices 1 to 6).
		INSERT_STATEMENT = new StringBuffer()
				.append(STRINGS[14]).append(TABLE_NAME)
				.append(STRINGS[20]).append(DEVICE_TYPE)
				.append(STRINGS[15]).append(DEVICE_FLAGS).append(STRINGS[15])
				.append(DEVICE_SIZE)
				.append(STRINGS[15]).append(DEVICE_PATH)
				.append(STRINGS[15]).append(HOST_ID_MOST)
				.append(STRINGS[15]).append(HOST_ID_LEAST)
				.append(STRINGS[11]).toString();
		
		// Filters on the disk type and on host id most/least (parameters 1 and 2), then pairs the
		// disk's host id with HostPeer's and HostPeer's volume ids with VolumePeer's, so each row
		// also carries the host columns that rs2Obj reads.
		SELECT_ALL_HOST_ID_STATEMENT = new StringBuffer(
				SELECT_STATEMENT).append(" ")
				.append(STRINGS[2]).append(IS_DISK_TYPE)
				.append(STRINGS[9])
				.append(HOST_ID_MOST).append(STRINGS[3])
				.append(HOST_ID_LEAST).append(STRINGS[3])
				.append(HostPeer.HOST_ID_MOST).append(STRINGS[8])
				.append(HOST_ID_MOST).append(STRINGS[9]).append(HostPeer.HOST_ID_LEAST)
				.append(STRINGS[8]).append(HOST_ID_LEAST)
				.append(STRINGS[9]).append(VolumePeer.VOLUME_ID_MOST).append(STRINGS[8])
				.append(HostPeer.VOLUME_ID_MOST).append(STRINGS[9]).append(VolumePeer.VOLUME_ID_LEAST)
				.append(STRINGS[8]).append(HostPeer.VOLUME_ID_LEAST)
				.append(STRINGS[16]).append(DEVICE_PATH)
				.append(STRINGS[13]).toString();
		// Same as the host query, but the flags expression built from STRINGS[12], DEVICE_FLAGS
		// and STRINGS[17] comes first; callers bind the flag value twice (parameters 1 and 2), so
		// the host id becomes parameters 3 and 4.
		SELECT_ALL_HOST_ID_FLAGS_STATEMENT = new StringBuffer(
				SELECT_STATEMENT).append(" ")
				.append(STRINGS[2]).append(IS_DISK_TYPE)
				.append(STRINGS[9]).append(STRINGS[12] + DEVICE_FLAGS + STRINGS[17])
				.append(STRINGS[3])
				.append(HOST_ID_MOST).append(STRINGS[3])
				.append(HOST_ID_LEAST).append(STRINGS[3])
				.append(HostPeer.HOST_ID_MOST).append(STRINGS[8])
				.append(HOST_ID_MOST).append(STRINGS[9]).append(HostPeer.HOST_ID_LEAST)
				.append(STRINGS[8]).append(HOST_ID_LEAST)
				.append(STRINGS[9]).append(VolumePeer.VOLUME_ID_MOST).append(STRINGS[8])
				.append(HostPeer.VOLUME_ID_MOST).append(STRINGS[9]).append(VolumePeer.VOLUME_ID_LEAST)
				.append(STRINGS[8]).append(HostPeer.VOLUME_ID_LEAST)
				.append(STRINGS[16]).append(DEVICE_PATH)
				.append(STRINGS[13]).toString();
		// Reads only the path column from TABLE_NAME with no host or volume pairing, so its rows
		// cannot feed rs2Obj; doGetAllPathsByHostEnabled reads them directly.
		SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = new StringBuffer(
				STRINGS[10]).append(DEVICE_PATH_COL)
				.append(STRINGS[18]).append(TABLE_NAME)
				.append(" ")
				.append(STRINGS[2]).append(IS_DISK_TYPE)
				.append(STRINGS[9]).append(STRINGS[12] + DEVICE_FLAGS + STRINGS[17])
				.append(STRINGS[3])
				.append(HOST_ID_MOST).append(STRINGS[3])
				.append(HOST_ID_LEAST).append(STRINGS[19])
				.append(STRINGS[16]).append(DEVICE_PATH)
				.append(STRINGS[13]).toString();
		// No host filter: only the two flag parameters are bound, and the host and volume pairing
		// stays so rs2Obj still finds host columns.
		SELECT_ALL_BY_FLAGS_STATEMENT = new StringBuffer(
				SELECT_STATEMENT).append(" ")
				.append(STRINGS[2]).append(IS_DISK_TYPE)
				.append(STRINGS[9]).append(STRINGS[12] + DEVICE_FLAGS + STRINGS[17])
				.append(STRINGS[3])
				.append(HostPeer.HOST_ID_MOST).append(STRINGS[8])
				.append(HOST_ID_MOST).append(STRINGS[9]).append(HostPeer.HOST_ID_LEAST)
				.append(STRINGS[8]).append(HOST_ID_LEAST)
				.append(STRINGS[9]).append(VolumePeer.VOLUME_ID_MOST).append(STRINGS[8])
				.append(HostPeer.VOLUME_ID_MOST).append(STRINGS[9]).append(VolumePeer.VOLUME_ID_LEAST)
				.append(STRINGS[8]).append(HostPeer.VOLUME_ID_LEAST)
				.append(STRINGS[16]).append(DEVICE_PATH)
				.append(STRINGS[13]).toString();		
	}
	
	protected static String initIsDiskType() {
		StringBuffer sb = new StringBuffer();
		
		// device type 1 is a disk
		sb.append(DEVICE_TYPE); sb.append(STRINGS[1]);
		// The type is written into the SQL as a literal, so it takes no bind parameter and leaves
		// the parameter numbering of every query unchanged.
		sb.append(1);
		
		return sb.toString();
	}
	
	protected static String initSelectPKStatement() {
		StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
		
		sb.append(" "); sb.append(SELECT_PK_WHERE_CLAUSE);
		
		return sb.toString();
	}
	
	protected static String initWhereClause() {
		StringBuffer sb = new StringBuffer(STRINGS[2]);
		
		// The three key columns path, host id most and host id least are returned by
		// getWHERE_CLAUSE.
		sb.append(DEVICE_PATH); sb.append(STRINGS[3]);
		sb.append(HOST_ID_MOST); sb.append(STRINGS[3]);
		sb.append(HOST_ID_LEAST); sb.append(STRINGS[4]);
		sb.append("");
		
		return sb.toString();
	}
	
	protected static String initSelectPKWhereClause() {
		StringBuffer sb = new StringBuffer(STRINGS[2]);
		
		// The key columns come first, so parameters 1 to 3 are the path and host id halves bound
		// in doGetByPKPS; the pairings after them add no parameters.
		sb.append(DEVICE_PATH); sb.append(STRINGS[3]);
		sb.append(HOST_ID_MOST); sb.append(STRINGS[3]);
		sb.append(HOST_ID_LEAST); sb.append(STRINGS[3]);
		sb.append(HostPeer.HOST_ID_MOST); sb.append(STRINGS[8]);
		sb.append(HOST_ID_MOST); sb.append(STRINGS[9]);
		sb.append(HostPeer.HOST_ID_LEAST); sb.append(STRINGS[8]);
		sb.append(HOST_ID_LEAST); sb.append(STRINGS[9]);
		sb.append(VolumePeer.VOLUME_ID_MOST); sb.append(STRINGS[8]);
		sb.append(HostPeer.VOLUME_ID_MOST); sb.append(STRINGS[9]);
		sb.append(VolumePeer.VOLUME_ID_LEAST); sb.append(STRINGS[8]);
		sb.append(HostPeer.VOLUME_ID_LEAST);
		sb.append("");
		
		return sb.toString();
	}
	
	private static Disk doGetByPKPS(String devicePath, Host host, PreparedStatement stmt) throws OMException, OMNotFoundException {
		Disk obj = null;
		
		// The path is given in the constructor, but the host id is only bound as a parameter, so
		// host must be non-null here and in the debug log above.
		obj = new Disk(devicePath);
		
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[22] + devicePath + STRINGS[15] + host.getHostID().toString() + "");
		}		
		
		try {
			stmt.setString(1, devicePath);
			stmt.setLong(2, host.getHostID().getMostSignificantBits());
			stmt.setLong(3, host.getHostID().getLeastSignificantBits());			
			// Wraps SQLException in OMException; OMNotFoundException, declared by this method, is
			// not caught here.
			_doSelect(obj, stmt);			
			
			return obj;
		} catch (SQLException e) {
			throw new OMException(STRINGS[23], e);
		}
	}
	
	public static Disk doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException {
		Connection conn = null;
		Disk obj = null;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			obj = doGetByPK(devicePath, host, conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			// Runs on success and on failure, so the borrowed connection is closed even when the
			// lookup throws.
			closeConnection(conn);
		}
		
		return obj;
	}

	public static Disk doGetByPK(String devicePath, Host host, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement stmt = null;
		Disk obj = null;
		try {
			// The caller owns conn and must close it; only the statement is closed here.
			stmt = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			
			obj = doGetByPKPS(devicePath, host, stmt);
		} catch (SQLException e) {
			throw new OMException(STRINGS[6], e);
		} finally {
			closePreparedStmt(stmt);
		}
		
		return obj;
	}	
	
	public static Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		Records records = null;
		Connection conn = null;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			records = doGetAllHost(host, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(conn);
		}
		return records;
	}
	
	public static Records doGetAllHost(Host host, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
		Records records = null;
		PreparedStatement stmt = null;
		
		try {
			stmt = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_STATEMENT);
			stmt.setLong(1, host.getHostID().getMostSignificantBits());
			stmt.setLong(2, host.getHostID().getLeastSignificantBits());
			// Offset and limit are handed to the inherited multiple-select helper, with a fresh
			// DiskPeer for it to use.
			records = _doMultipleSelect(new DiskPeer(), stmt, offset, limit);
			
			return records;
		} catch (SQLException e) {
			throw new OMException(STRINGS[21], e);
		} finally {
			closePreparedStmt(stmt);
		}
	}	
	
	public static Records doGetAllHostEnabled(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		Records records = null;
		Connection conn = null;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			records = doGetAllHostEnabled(host, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(conn);
		}
		return records;
	}	
	
	public static Records doGetAllHostEnabled(Host host, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
		Records records = null;
		PreparedStatement stmt = null;
		
		try {
			stmt = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_FLAGS_STATEMENT);
			// The same ENABLED value fills both flag parameters of
			// SELECT_ALL_HOST_ID_FLAGS_STATEMENT.
			stmt.setInt(1, BaseDevice.ENABLED);
			stmt.setInt(2, BaseDevice.ENABLED);
			stmt.setLong(3, host.getHostID().getMostSignificantBits());
			stmt.setLong(4, host.getHostID().getLeastSignificantBits());
			records = _doMultipleSelect(new DiskPeer(), stmt, offset, limit);
			
			return records;
		} catch (SQLException e) {
			throw new OMException(STRINGS[7], e);
		} finally {
			closePreparedStmt(stmt);
		}
	}				
	
	public static Records doGetAllPathsByHostEnabled(Host host, int offset, int limit) throws OMException {
		Records records = null;
		Connection conn = null;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			records = doGetAllPathsByHostEnabled(host, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(conn);
		}
		return records;
	}	
	
	public static Records doGetAllPathsByHostEnabled(Host host, Connection conn, int offset, int limit) throws OMException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Holds path strings, not Disk objects, and stays empty when nothing matches.
		Records records = new Records();
		
		try {
			stmt = Peer.prepareSelectStatement(conn, SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT);
			stmt.setInt(1, BaseDevice.ENABLED);
			stmt.setInt(2, BaseDevice.ENABLED);
			stmt.setLong(3, host.getHostID().getMostSignificantBits());
			stmt.setLong(4, host.getHostID().getLeastSignificantBits());
			rs = stmt.executeQuery();
			
			// absolute is 1-based, so offset 10 and limit 5 read rows 11 to 15; an offset past the
			// last row returns false and no path is added. absolute and last need a scrollable
			// result set, and JDBC throws SQLException on a forward-only one.
			if (rs.absolute(offset + 1)) {
				do {
					// Checked before adding, so at most limit paths are kept; a limit of 0 adds
					// none, and a negative limit never matches and reads every remaining row.
					if (records.size() == limit) {
						break;
					}
					records.add(rs.getString(DEVICE_PATH_COL));
				} while (rs.next());
			}
			// Moves to the last row, whose number is the total number of matching paths; when the
			// page is empty, the total is left unset.
			if (records.size() > 0) {
				rs.last();
				records.setTotalRecordsAvailable(rs.getRow());
			}
		} catch (SQLException e) {
			throw new OMException(STRINGS[5], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(stmt);
		}
		return records;
	}		
	
	public static Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException {
		Records records = null;
		Connection conn = null;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			records = doGetByFlags(flags, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(conn);
		}
		return records;
	}
	
	public static Records doGetByFlags(int flags, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
		Records records = null;
		PreparedStatement stmt = null;
		
		try {
			stmt = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);			
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[26] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(STRINGS[25] + stmt.getParameterMetaData().getParameterCount());
			}
			
			// Both flag parameters receive the same flags value, just as ENABLED is bound twice in
			// the host queries.
			stmt.setInt(1, flags);
			stmt.setInt(2, flags);
			
			records = _doMultipleSelect(new DiskPeer(), stmt, offset, limit);
			
			return records;
		} catch (SQLException e) {
			throw new OMException(STRINGS[24], e);
		} finally {
			closePreparedStmt(stmt);
		}
	}		
	
	@Override
	protected BaseObject newObject() {
		// The path starts as null and is set by rs2Obj from the row.
		return new Disk(null);
	}

	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement stmt)
			throws SQLException {
		// Any object that is not a BaseDisk fails this cast, and getHost must return a host with
		// an id, because indices 5 and 6 read it.
		BaseDisk disk = (BaseDisk) obj;
		
		stmt.setInt(1, disk.getDeviceType());
		stmt.setInt(2, disk.getFlags());
		stmt.setLong(3, disk.getSize());
		stmt.setString(4, disk.getDevicePath());
		stmt.setLong(5, disk.getHost().getHostID().getMostSignificantBits());
		stmt.setLong(6, disk.getHost().getHostID().getLeastSignificantBits());
	}
	
	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		BaseDisk disk = (BaseDisk) obj;
		Host host = null;
		
		// A placeholder host that the host peer fills from the same row; this only works because
		// the select statements pair in the host columns.
		host = new Host(new UUID());		
		
		disk.setDevicePath(rs.getString(DEVICE_PATH_COL));
		disk.setFlags(rs.getInt(DEVICE_FLAGS_COL));
		disk.setDeviceType(rs.getInt(DEVICE_TYPE_COL));		
		disk.setSize(rs.getLong(DEVICE_SIZE_COL));
		
		host.getPeer().rs2Obj(host, rs);
		disk.setHost(host);
		
		// Called only after every disk field and the host are set.
		markObjectSaved(disk);
	}

	/**
	 * These getters expose the static strings built in setup to the base class; each would be null
	 * if setup had not run.
	 */
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}
	
	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}
	
	@Override
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}
	
	@Override
	protected int getNumColumns() {
		return numColumns;
	}
	
	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}
}
