/*
 * Maps users to rows of the BackupUser table, with the user ID split into Most and Least columns.
 * The other columns hold the username, e-mail address, password and flag bits. Finders look users
 * up by ID or username, list them ordered by username, filter them by flag bits, or list those an
 * administrator may manage through a correlated subquery on UserUserPermissionsPeer's table.
 * doSetUserFlags changes flag bits in SQL without loading the user, while rs2Obj and obj2Statement
 * handle full rows.
 */
package com.dalralin.backup.server.om;

import static com.dalralin.backup.server.om.PeerStatements.hasBits;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database operations of the users.
 */
public class UserPeer extends Peer {
	private static final long serialVersionUID = 1L;

	protected static final String TABLE_NAME = "BackupUser";
	protected static final String USER_ID_MOST_COL = "userIDMost";
	protected static final String USER_ID_LEAST_COL = "userIDLeast";
	protected static final String USERNAME_COL = "username";
	protected static final String EMAIL_ADDRESS_COL = "emailAddress";
	protected static final String PASSWORD_COL = "userPassword";
	protected static final String FLAGS_COL = "userFlags";

	protected static final String USER_ID_MOST = TABLE_NAME + "." + USER_ID_MOST_COL;
	protected static final String USER_ID_LEAST = TABLE_NAME + "." + USER_ID_LEAST_COL;

	protected static final int numColumns = 4;
	protected static final String[] COLUMNS = { USERNAME_COL, EMAIL_ADDRESS_COL, PASSWORD_COL, FLAGS_COL };
	protected static final String WHERE_CLAUSE = "WHERE " + USER_ID_MOST_COL + " = ? AND " + USER_ID_LEAST_COL
			+ " = ?";
	protected static final String SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;
	protected static final String SELECT_STATEMENT = "SELECT * FROM " + TABLE_NAME;
	protected static final String SELECT_PK_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_WHERE_CLAUSE;
	private static final String INSERT_STATEMENT = PeerStatements.insertStatement(TABLE_NAME, COLUMNS,
			USER_ID_MOST_COL, USER_ID_LEAST_COL);
	protected static final String UPDATE_STATEMENT = PeerStatements.updateStatement(TABLE_NAME, COLUMNS,
			WHERE_CLAUSE);
	protected static final String DELETE_STATEMENT = "DELETE FROM " + TABLE_NAME + " " + WHERE_CLAUSE;
	private static final String BY_USERNAME = SELECT_STATEMENT + " WHERE " + USERNAME_COL + " = ?";
	private static final String ORDER_BY_NAME = " ORDER BY " + USERNAME_COL;

	public UserPeer() {
	}

	public static User doGetByPK(UUID userID) throws OMException, OMNotFoundException {
		return PeerStatements.selectOne(new User(userID), SELECT_PK_STATEMENT, userID);
	}

	public static User doGetByUsername(String username) throws OMException, OMNotFoundException {
		// The placeholder ID of the new User is replaced by rs2Obj with the stored one.
		return PeerStatements.selectOne(new User(new UUID()), BY_USERNAME, username);
	}

	public static User doGetByUsername(String username, Connection connection) throws OMException, OMNotFoundException {
		// Runs the same lookup on the caller's connection, so it takes part in whatever work the
		// caller is doing on that connection.
		return PeerStatements.selectOne(new User(new UUID()), connection, BY_USERNAME, username);
	}

	public static Records doGetAllOrderByUserName(int offset, int limit) throws OMException, OMNotFoundException {
		return PeerStatements.select(new UserPeer(), SELECT_STATEMENT + ORDER_BY_NAME, offset, limit);
	}

	/** The users that the administrator may manage. */
	public static Records doGetAllUsersByAdmin(UUID adminID, int offset, int limit)
			throws OMException, OMNotFoundException {
		// For each outer user row, the EXISTS subquery looks for a permission row whose admin ID
		// equals adminID and whose user ID equals that user's ID. The table-qualified names keep
		// the inner and outer columns apart, and adminID fills the two admin placeholders.
		String sql = SELECT_STATEMENT + " WHERE EXISTS (SELECT * FROM " + UserUserPermissionsPeer.TABLE_NAME + " WHERE "
				+ UserUserPermissionsPeer.ADMIN_ID_MOST + " = ? AND " + UserUserPermissionsPeer.ADMIN_ID_LEAST
				+ " = ? AND " + UserUserPermissionsPeer.USER_ID_MOST + " = " + USER_ID_MOST + " AND "
				+ UserUserPermissionsPeer.USER_ID_LEAST + " = " + USER_ID_LEAST + ")" + ORDER_BY_NAME;
		return PeerStatements.select(new UserPeer(), sql, offset, limit, adminID);
	}

	/** The users that have all bits of the flags set. */
	public static Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException {
		// flags is passed twice, as both parameters of the hasBits condition.
		return PeerStatements.select(new UserPeer(), SELECT_STATEMENT + " WHERE " + hasBits(FLAGS_COL) + ORDER_BY_NAME,
				offset, limit, flags, flags);
	}

	/** Sets or clears the bits of a flag of the user. */
	public static void doSetUserFlags(UUID userID, int flag, boolean on) throws OMException, OMNotFoundException {
		// bitwiseOr and bitwiseAnd are called in the SQL. Turning a flag on ORs it in; turning it
		// off ANDs with its complement. With stored flags 0110 and flag 0010, on keeps 0110 and
		// off gives 0100, and the other bits stay as they were.
		int rows = PeerStatements.update("UPDATE " + TABLE_NAME + " SET " + FLAGS_COL + " = "
				+ (on ? "bitwiseOr(" : "bitwiseAnd(") + FLAGS_COL + ", ?) " + WHERE_CLAUSE, on ? flag : ~flag, userID);
		// No matching row means no such user, reported with the not-found exception from getOMNFE.
		if (rows == 0) {
			throw getOMNFE();
		}
	}

	@Override
	protected BaseObject newObject() {
		return new User(new UUID());
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		BaseUser user = (BaseUser) obj;
		user.setUserID(new UUID(rs.getLong(USER_ID_MOST_COL), rs.getLong(USER_ID_LEAST_COL)));
		user.username = rs.getString(USERNAME_COL);
		user.emailAddress = rs.getString(EMAIL_ADDRESS_COL);
		user.password = rs.getString(PASSWORD_COL);
		user.flags = rs.getInt(FLAGS_COL);
		markObjectSaved(obj);
	}

	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseUser user = (BaseUser) obj;
		// Values follow COLUMNS order, with the user ID last for the key columns of
		// INSERT_STATEMENT or the WHERE of UPDATE_STATEMENT.
		PeerStatements.bind(ps, user.username, user.emailAddress, user.password, user.flags, user.userID);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		PeerStatements.bind(ps, ((BaseUser) obj).getUserID());
	}

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		try {
			// Marked saved only after a successful insert; a failure is reported as OMException.
			obj2Statement(obj, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException("Cannot insert user " + obj, e);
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
