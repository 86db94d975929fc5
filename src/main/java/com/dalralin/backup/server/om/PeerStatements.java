package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Runs the parameterised statements of the peers on a pooled connection. A parameter that is a
 * UUID takes two placeholders (most, then least significant bits); a null takes the placeholder's
 * own SQL type.
 */
final class PeerStatements {
	/** A parameter for a UUID that is not set: both of its placeholders are bound to null. */
	static final Object NULL_UUID = new Object();

	/**
	 * Only static helpers; never instantiated.
	 */
	private PeerStatements() {
	}

	/** An INSERT of the columns followed by the key columns. */
	static String insertStatement(String table, String[] columns, String... keyColumns) {
		StringBuffer sql = new StringBuffer("INSERT INTO ").append(table).append(" (");
		StringBuffer values = new StringBuffer();
		// n counts across both lists, so only the very first name has no comma before it.
		int n = 0;
		for (String[] list : new String[][] { columns, keyColumns }) {
			for (String column : list) {
				sql.append(n == 0 ? "" : ", ").append(column);
				values.append(n++ == 0 ? "?" : ", ?");
			}
		}
		return sql.append(") VALUES (").append(values).append(")").toString();
	}

	/** An UPDATE of the columns of the row that the where clause selects. */
	static String updateStatement(String table, String[] columns, String whereClause) {
		StringBuffer sql = new StringBuffer("UPDATE ").append(table).append(" SET ");
		for (int i = 0; i < columns.length; i++) {
			sql.append(i == 0 ? "" : ", ").append(columns[i]).append(" = ?");
		}
		return sql.append(" ").append(whereClause).toString();
	}

	/** A UUID parameter, or {@link #NULL_UUID} when the id is null. */
	static Object uuid(UUID id) {
		return id == null ? NULL_UUID : id;
	}

	/** A condition that all bits of a mask (two parameters: mask, mask) are set in a flags column. */
	static String hasBits(String column) {
		return "bitwiseAnd(" + column + ", ?) = ?";
	}

	/** A condition that none of the bits of a mask (one parameter: mask) is set in a flags column. */
	static String hasNoBits(String column) {
		return "bitwiseAnd(" + column + ", ?) = 0";
	}

	/** Binds the parameters from placeholder 1 on; returns the next free placeholder. */
	static int bind(PreparedStatement ps, Object... params) throws SQLException {
		int i = 1;
		for (Object p : params) {
			if (p instanceof UUID) {
				ps.setLong(i++, ((UUID) p).getMostSignificantBits());
				ps.setLong(i++, ((UUID) p).getLeastSignificantBits());
			} else if (p == NULL_UUID) {
				ps.setNull(i++, java.sql.Types.BIGINT);
				ps.setNull(i++, java.sql.Types.BIGINT);
			} else if (p == null) {
				// The null takes the SQL type the statement reports for this placeholder.
				ps.setNull(i, ps.getParameterMetaData().getParameterType(i));
				i++;
			} else if (p instanceof Integer) {
				ps.setInt(i++, (Integer) p);
			} else if (p instanceof Long) {
				ps.setLong(i++, (Long) p);
			} else if (p instanceof String) {
				ps.setString(i++, (String) p);
			} else if (p instanceof Double) {
				ps.setDouble(i++, (Double) p);
			} else if (p instanceof Date) {
				ps.setTimestamp(i++, new Timestamp(((Date) p).getTime()));
			} else if (p instanceof byte[]) {
				ps.setBytes(i++, (byte[]) p);
			} else {
				throw new SQLException("Unsupported parameter type " + p.getClass().getName());
			}
		}
		return i;
	}

	static Records select(Peer peer, String sql, int offset, int limit, Object... params)
			throws OMException, OMNotFoundException {
		// Null until obtained, so the finally block can tell whether there is anything to close.
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return select(peer, connection, sql, offset, limit, params);
		} catch (SQLException e) {
			// Only SQLException is wrapped here; OMNotFoundException passes through unchanged.
			throw new OMException("Cannot get a database connection", e);
		} finally {
			close(connection);
		}
	}

	/**
	 * Runs on the caller's connection and leaves it open.
	 */
	static Records select(Peer peer, Connection connection, String sql, int offset, int limit, Object... params)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			ps = Peer.prepareSelectStatement(connection, sql);
			bind(ps, params);
			return Peer._doMultipleSelect(peer, ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException("Query failed: " + sql, e);
		} finally {
			if (ps != null) {
				Peer.closePreparedStmt(ps);
			}
		}
	}

	static <T extends BaseObject> T selectOne(T object, String sql, Object... params)
			throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return selectOne(object, connection, sql, params);
		} catch (SQLException e) {
			throw new OMException("Cannot get a database connection", e);
		} finally {
			close(connection);
		}
	}

	/**
	 * Fills the given object in place and returns that same object.
	 */
	static <T extends BaseObject> T selectOne(T object, Connection connection, String sql, Object... params)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			ps = Peer.prepareSelectStatement(connection, sql);
			bind(ps, params);
			Peer._doSelect(object, ps);
			return object;
		} catch (SQLException e) {
			throw new OMException("Query failed: " + sql, e);
		} finally {
			if (ps != null) {
				Peer.closePreparedStmt(ps);
			}
		}
	}

	/** Runs an update on its own connection and commits it; returns the number of rows changed. */
	static int update(String sql, Object... params) throws OMException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			// Commits after the statement so the change is kept once the connection is closed.
			int rows = update(connection, sql, params);
			connection.commit();
			return rows;
		} catch (SQLException e) {
			throw new OMException("Update failed: " + sql, e);
		} finally {
			close(connection);
		}
	}

	/**
	 * Never commits; the caller owns the transaction on this connection.
	 */
	static int update(Connection connection, String sql, Object... params) throws OMException {
		PreparedStatement ps = null;
		try {
			ps = Peer.prepareStatement(connection, sql);
			bind(ps, params);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException("Update failed: " + sql, e);
		} finally {
			if (ps != null) {
				Peer.closePreparedStmt(ps);
			}
		}
	}

	/** The first column of the first row as a long (a count or a sum); 0 when there is no row or it is null. */
	static long queryLong(String sql, Object... params) throws OMException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			ps = Peer.prepareStatement(connection, sql);
			bind(ps, params);
			rs = ps.executeQuery();
			// JDBC's getLong gives 0 for SQL NULL.
			return rs.next() ? rs.getLong(1) : 0L;
		} catch (SQLException e) {
			throw new OMException("Query failed: " + sql, e);
		} finally {
			// Closed in reverse order of opening: result set, statement, connection.
			if (rs != null) {
				Peer.closeResultSet(rs);
			}
			if (ps != null) {
				Peer.closePreparedStmt(ps);
			}
			close(connection);
		}
	}

	/** The generated key of the row just inserted through the statement. */
	static long generatedKey(PreparedStatement ps) throws SQLException {
		ResultSet keys = ps.getGeneratedKeys();
		try {
			if (!keys.next()) {
				throw new SQLException("No generated key returned");
			}
			// Only the first column of the first key row is read.
			return keys.getLong(1);
		} finally {
			keys.close();
		}
	}

	/**
	 * Null only when both columns are SQL NULL. If just one is null, its half reads as 0: most
	 * NULL and least 5 give UUID(0, 5).
	 */
	static UUID getUUID(ResultSet rs, String mostColumn, String leastColumn) throws SQLException {
		long most = rs.getLong(mostColumn);
		// wasNull refers to the last read column, so it is checked before the second getLong.
		boolean isNull = rs.wasNull();
		long least = rs.getLong(leastColumn);
		return (isNull && rs.wasNull()) ? null : new UUID(most, least);
	}

	static Date getDate(ResultSet rs, String column) throws SQLException {
		Timestamp t = rs.getTimestamp(column);
		// Copied into a plain java.util.Date, so callers never get a Timestamp.
		return t == null ? null : new Date(t.getTime());
	}

	private static void close(Connection connection) throws OMException {
		if (connection != null) {
			Peer.closeConnection(connection);
		}
	}
}
