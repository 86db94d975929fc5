/*
 * Maps a user's permissions on a host to rows keyed by the user ID and the host ID together, each
 * stored as Most and Least columns. The permission bits are the single non-key column. rs2Obj
 * resolves both IDs into full User and Host objects through their peers. obj2Statement and psSetPK
 * bind the user before the host, matching WHERE_CLAUSE and the key order given to insertStatement.
 * The bulk deletes remove every permission of one host or one user and return how many rows went.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database operations of the rights of users on hosts.
 */
public class UserHostPermissionsPeer extends Peer {
	private static final long serialVersionUID = 1L;

	protected static final String TABLE_NAME = "UserCanAdminHost";
	protected static final String USER_ID_MOST_COL = "uhpUserIDMost";
	protected static final String USER_ID_LEAST_COL = "uhpUserIDLeast";
	protected static final String HOST_ID_MOST_COL = "uhpHostIDMost";
	protected static final String HOST_ID_LEAST_COL = "uhpHostIDLeast";
	protected static final String PERMISSIONS_COL = "uhpPermissions";

	/**
	 * Table-qualified names, for SQL that refers to this table alongside another one.
	 */
	protected static final String USER_ID_MOST = TABLE_NAME + "." + USER_ID_MOST_COL;
	protected static final String USER_ID_LEAST = TABLE_NAME + "." + USER_ID_LEAST_COL;
	protected static final String HOST_ID_MOST = TABLE_NAME + "." + HOST_ID_MOST_COL;
	protected static final String HOST_ID_LEAST = TABLE_NAME + "." + HOST_ID_LEAST_COL;

	protected static final int numColumns = 1;
	protected static final String[] COLUMNS = { PERMISSIONS_COL };
	/**
	 * Four placeholders: the two halves of the user ID, then the two of the host ID.
	 */
	protected static final String WHERE_CLAUSE = "WHERE " + USER_ID_MOST_COL + " = ? AND " + USER_ID_LEAST_COL
			+ " = ? AND " + HOST_ID_MOST_COL + " = ? AND " + HOST_ID_LEAST_COL + " = ?";
	protected static final String SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;
	protected static final String SELECT_STATEMENT = "SELECT * FROM " + TABLE_NAME;
	protected static final String SELECT_PK_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_WHERE_CLAUSE;
	private static final String INSERT_STATEMENT = PeerStatements.insertStatement(TABLE_NAME, COLUMNS,
			USER_ID_MOST_COL, USER_ID_LEAST_COL, HOST_ID_MOST_COL, HOST_ID_LEAST_COL);
	protected static final String UPDATE_STATEMENT = PeerStatements.updateStatement(TABLE_NAME, COLUMNS,
			WHERE_CLAUSE);
	protected static final String DELETE_STATEMENT = "DELETE FROM " + TABLE_NAME + " " + WHERE_CLAUSE;

	public UserHostPermissionsPeer() {
	}

	public static UserHostPermissions doGetByPK(UUID userID, UUID hostID) throws OMException, OMNotFoundException {
		// userID and hostID fill the four placeholders in that order; swapping them would look up
		// a different pair.
		return PeerStatements.selectOne(new UserHostPermissions(null, null), SELECT_PK_STATEMENT, userID, hostID);
	}

	public static int doDeleteAllByHost(UUID hostID) throws OMException {
		// Returns the number of rows deleted, which is zero when the host had no permissions.
		return PeerStatements.update("DELETE FROM " + TABLE_NAME + " WHERE " + HOST_ID_MOST_COL + " = ? AND "
				+ HOST_ID_LEAST_COL + " = ?", hostID);
	}

	public static int doDeleteAllByUser(UUID userID) throws OMException {
		return PeerStatements.update("DELETE FROM " + TABLE_NAME + " WHERE " + USER_ID_MOST_COL + " = ? AND "
				+ USER_ID_LEAST_COL + " = ?", userID);
	}

	@Override
	protected BaseObject newObject() {
		// User and host are left null here and set by rs2Obj from the row.
		return new UserHostPermissions(null, null);
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		BaseUserHostPermissions perms = (BaseUserHostPermissions) obj;
		UUID userID = new UUID(rs.getLong(USER_ID_MOST_COL), rs.getLong(USER_ID_LEAST_COL));
		UUID hostID = new UUID(rs.getLong(HOST_ID_MOST_COL), rs.getLong(HOST_ID_LEAST_COL));
		try {
			perms.user = UserPeer.doGetByPK(userID);
			// The host lookup includes deleted hosts. A missing user or host becomes an
			// OMException naming both IDs, so the permission row itself is not reported as not
			// found.
			perms.host = HostPeer.doGetByPKIncludeDeleted(hostID);
		} catch (OMNotFoundException e) {
			throw new OMException("User " + userID + " or host " + hostID + " of a permission not found", e);
		}
		perms.permissions = rs.getInt(PERMISSIONS_COL);
		markObjectSaved(obj);
	}

	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseUserHostPermissions perms = (BaseUserHostPermissions) obj;
		// The permission bits come first to match COLUMNS, then the key in WHERE_CLAUSE order;
		// user and host must both be set, since their IDs are read directly.
		PeerStatements.bind(ps, perms.permissions, perms.user.getUserID(), perms.host.getHostID());
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseUserHostPermissions perms = (BaseUserHostPermissions) obj;
		// Binds the user, then the host, which is the key order of WHERE_CLAUSE.
		PeerStatements.bind(ps, perms.user.getUserID(), perms.host.getHostID());
	}

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		try {
			obj2Statement(obj, ps);
			// Marked saved only once the insert has succeeded.
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException("Cannot insert host permissions " + obj, e);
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
