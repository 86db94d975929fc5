/*
 * Maps an administrator's right over a user to a row that consists only of its two keys, the user
 * ID and the admin ID, each split into Most and Least columns. With no other columns, binding an
 * object for insert is the same as binding its key, so obj2Statement delegates to psSetPK. rs2Obj
 * loads both sides as full User objects through UserPeer. The bulk deletes clear the rows tied to
 * an administrator, or to a user on either side.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database operations of the rights of administrators on users.
 */
public class UserUserPermissionsPeer extends Peer {
	private static final long serialVersionUID = 1L;

	protected static final String TABLE_NAME = "UserCanAdminUser";
	protected static final String USER_ID_MOST_COL = "uupUserIDMost";
	protected static final String USER_ID_LEAST_COL = "uupUserIDLeast";
	protected static final String ADMIN_ID_MOST_COL = "uupAdminIDMost";
	protected static final String ADMIN_ID_LEAST_COL = "uupAdminIDLeast";

	/**
	 * These qualified names are used in the correlated subquery of UserPeer.doGetAllUsersByAdmin.
	 */
	protected static final String USER_ID_MOST = TABLE_NAME + "." + USER_ID_MOST_COL;
	protected static final String USER_ID_LEAST = TABLE_NAME + "." + USER_ID_LEAST_COL;
	protected static final String ADMIN_ID_MOST = TABLE_NAME + "." + ADMIN_ID_MOST_COL;
	protected static final String ADMIN_ID_LEAST = TABLE_NAME + "." + ADMIN_ID_LEAST_COL;

	/**
	 * Zero, because every column of this table is part of the key.
	 */
	protected static final int numColumns = 0;
	protected static final String[] COLUMNS = {};
	protected static final String WHERE_CLAUSE = "WHERE " + USER_ID_MOST_COL + " = ? AND " + USER_ID_LEAST_COL
			+ " = ? AND " + ADMIN_ID_MOST_COL + " = ? AND " + ADMIN_ID_LEAST_COL + " = ?";
	protected static final String SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;
	protected static final String SELECT_STATEMENT = "SELECT * FROM " + TABLE_NAME;
	protected static final String SELECT_PK_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_WHERE_CLAUSE;
	/**
	 * With COLUMNS empty, the insert lists only the user and admin key columns, in the order
	 * psSetPK binds them.
	 */
	private static final String INSERT_STATEMENT = PeerStatements.insertStatement(TABLE_NAME, COLUMNS,
			USER_ID_MOST_COL, USER_ID_LEAST_COL, ADMIN_ID_MOST_COL, ADMIN_ID_LEAST_COL);
	/** The row is its key: a saved permission is changed by deleting it and inserting the new one. */
	protected static final String UPDATE_STATEMENT = null;
	protected static final String DELETE_STATEMENT = "DELETE FROM " + TABLE_NAME + " " + WHERE_CLAUSE;

	public UserUserPermissionsPeer() {
	}

	public static UserUserPermissions doGetByPK(UUID userID, UUID adminID) throws OMException, OMNotFoundException {
		// The user ID comes before the admin ID, matching WHERE_CLAUSE.
		return PeerStatements.selectOne(new UserUserPermissions(null, null), SELECT_PK_STATEMENT, userID, adminID);
	}

	public static int doDeleteAllByAdmin(UUID adminID) throws OMException {
		return PeerStatements.update("DELETE FROM " + TABLE_NAME + " WHERE " + ADMIN_ID_MOST_COL + " = ? AND "
				+ ADMIN_ID_LEAST_COL + " = ?", adminID);
	}

	public static int doDeleteAllByUserOrAdmin(UUID userID) throws OMException {
		// userID is passed twice so the same ID fills both the user pair and the admin pair of
		// placeholders; rows where the user is managed and rows where the user administers are
		// both removed.
		return PeerStatements.update("DELETE FROM " + TABLE_NAME + " WHERE (" + USER_ID_MOST_COL + " = ? AND "
				+ USER_ID_LEAST_COL + " = ?) OR (" + ADMIN_ID_MOST_COL + " = ? AND " + ADMIN_ID_LEAST_COL + " = ?)",
				userID, userID);
	}

	@Override
	protected BaseObject newObject() {
		return new UserUserPermissions(null, null);
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		BaseUserUserPermissions perms = (BaseUserUserPermissions) obj;
		UUID userID = new UUID(rs.getLong(USER_ID_MOST_COL), rs.getLong(USER_ID_LEAST_COL));
		UUID adminID = new UUID(rs.getLong(ADMIN_ID_MOST_COL), rs.getLong(ADMIN_ID_LEAST_COL));
		try {
			perms.user = UserPeer.doGetByPK(userID);
			perms.admin = UserPeer.doGetByPK(adminID);
		} catch (OMNotFoundException e) {
			// A missing user or administrator becomes an OMException naming both IDs rather than a
			// not-found for this row.
			throw new OMException("User " + userID + " or administrator " + adminID + " not found", e);
		}
		markObjectSaved(obj);
	}

	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		psSetPK(obj, ps);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseUserUserPermissions perms = (BaseUserUserPermissions) obj;
		// Order is user, then admin, as in WHERE_CLAUSE and INSERT_STATEMENT; both must be set,
		// since their IDs are read directly.
		PeerStatements.bind(ps, perms.user.getUserID(), perms.admin.getUserID());
	}

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		try {
			obj2Statement(obj, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException("Cannot insert user permissions " + obj, e);
		}
		// Marked saved only after the insert has succeeded.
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
