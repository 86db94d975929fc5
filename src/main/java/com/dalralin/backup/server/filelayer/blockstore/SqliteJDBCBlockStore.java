package com.dalralin.backup.server.filelayer.blockstore;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A block store in an SQLite database, through the sqlite-jdbc driver. The table blocks holds the
 * blocks by key and handle, handles the handles, and store_info the set, device, block size and
 * encryption the store was made for. A block read under a handle is the latest version written
 * under that handle or an earlier one.
 */
public class SqliteJDBCBlockStore extends SqliteBlockStoreBase {
	/** SQLite's auto_vacuum modes. */
	public enum VacuumMode {
		VACUUM_MODE_NONE(0), VACUUM_MODE_FULL(1), VACUUM_MODE_INCREMENTAL(2);

		private final int value;

		VacuumMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Only the create constructor sets this and vacuumMode; with 0 or less and null, configure
	 * leaves SQLite's defaults.
	 */
	private int minimumBlockRecordCount;
	private VacuumMode vacuumMode;
	private long setId = -1L;
	private int blockSize;

	/** For creating a new store. */
	protected SqliteJDBCBlockStore(File databaseFile, int minimumBlockRecordCount, VacuumMode vacuumMode,
			BlockStoreContext context) {
		super(databaseFile.getAbsolutePath(), context);
		this.minimumBlockRecordCount = minimumBlockRecordCount;
		this.vacuumMode = vacuumMode;
	}

	/** For opening an existing store. */
	protected SqliteJDBCBlockStore(File databaseFile, BlockStoreContext context) {
		super(databaseFile.getAbsolutePath(), context);
	}

	@Override
	public String getStoreType() {
		return "sqlite";
	}

	@Override
	protected String getDriverClassName() {
		return "org.sqlite.JDBC";
	}

	@Override
	protected String getConnectionUrl() {
		return "jdbc:sqlite:" + databasePath;
	}

	@Override
	protected String getCreateSchemaSql() {
		// The primary key allows one row per block per handle; last_access is written only by the
		// update statement.
		return "CREATE TABLE IF NOT EXISTS blocks (block_key INTEGER NOT NULL, handle_id INTEGER NOT NULL, "
				+ "block_size INTEGER NOT NULL, data BLOB, hash BLOB, last_access INTEGER, PRIMARY KEY (block_key, handle_id))";
	}

	@Override
	protected String getIndexSql() {
		return "CREATE INDEX IF NOT EXISTS blocks_by_handle ON blocks (handle_id)";
	}

	protected String getCreateHandlesSql() {
		return "CREATE TABLE IF NOT EXISTS handles (id INTEGER PRIMARY KEY, set_id INTEGER NOT NULL, "
				+ "compression INTEGER NOT NULL, modified INTEGER NOT NULL)";
	}

	protected String getCreateInfoSql() {
		return "CREATE TABLE IF NOT EXISTS store_info (set_id INTEGER NOT NULL, device_path TEXT, "
				+ "block_size INTEGER NOT NULL, encryption INTEGER NOT NULL)";
	}

	@Override
	protected String getSelectBlockSql() {
		// If block 7 was written under handles 2 and 5, asking for handle 4 gives handle 2's row,
		// handle 6 gives handle 5's, and handle 1 finds no row.
		return "SELECT length(data), block_size, data, hash FROM blocks WHERE block_key = ?1 AND handle_id <= ?2 "
				+ "ORDER BY handle_id DESC LIMIT 1";
	}

	@Override
	protected String getSelectDataSql() {
		return "SELECT data FROM blocks WHERE block_key = ?1 AND handle_id <= ?2 ORDER BY handle_id DESC LIMIT 1";
	}

	@Override
	protected String getInsertBlockSql() {
		// SQLite's REPLACE deletes the old row and inserts a new one, so a rewrite under the same
		// key and handle also resets last_access to null.
		return "INSERT OR REPLACE INTO blocks (block_key, handle_id, block_size, data, hash) VALUES (?1, ?2, ?3, ?4, ?5)";
	}

	@Override
	protected String getUpdateSql() {
		return "UPDATE blocks SET last_access = ?3 WHERE block_key = ?1 AND handle_id = ?2";
	}

	@Override
	protected String getMaxIdSql() {
		// An empty handles table gives 0 here rather than null.
		return "SELECT COALESCE(MAX(id), 0) FROM handles";
	}

	@Override
	protected String getInsertHandleSql() {
		return "INSERT INTO handles (id, set_id, compression, modified) VALUES (?1, ?2, ?3, ?4)";
	}

	@Override
	protected String getSelectHandleSql() {
		return "SELECT set_id, compression, modified FROM handles WHERE id = ?1";
	}

	@Override
	protected String getCountRefsSql() {
		return "SELECT COUNT(*) FROM blocks WHERE block_key = ?1";
	}

	@Override
	protected String getCountVersionsSql() {
		// Since the primary key allows only one row per handle for a key, this count always equals
		// the count of references above.
		return "SELECT COUNT(DISTINCT handle_id) FROM blocks WHERE block_key = ?1";
	}

	@Override
	protected synchronized void configure(long setId, String devicePath, int pageSize, EncryptionType encryptionType)
			throws BlockStoreException {
		try {
			Statement stmt = connection.createStatement();
			try {
				if (vacuumMode != null) {
					// In SQLite, auto_vacuum takes effect only if it is set before any table
					// exists, which is why it comes before the schema.
					stmt.execute("PRAGMA auto_vacuum = " + vacuumMode.getValue());
				}
				if (minimumBlockRecordCount > 0) {
					stmt.execute("PRAGMA cache_size = " + minimumBlockRecordCount);
				}
				// The blocks table, its index, handles and store_info, each only if it does not
				// exist yet.
				createSchema();
				stmt.execute(getIndexSql());
				stmt.execute(getCreateHandlesSql());
				stmt.execute(getCreateInfoSql());
			} finally {
				stmt.close();
			}
			// Each configure call adds a row, and initialize reads the first row the query
			// returns.
			PreparedStatement info = connection.prepareStatement(
					"INSERT INTO store_info (set_id, device_path, block_size, encryption) VALUES (?, ?, ?, ?)");
			try {
				info.setLong(1, setId);
				info.setString(2, devicePath);
				info.setInt(3, pageSize);
				info.setInt(4, encryptionType.getValue());
				info.executeUpdate();
			} finally {
				info.close();
			}
			// The fields are set and the statements prepared only once the commit has succeeded; a
			// failure before that leaves them at -1 and 0.
			connection.commit();
			this.setId = setId;
			this.blockSize = pageSize;
			prepareStatements();
		} catch (SQLException e) {
			throw new BlockStoreException("Cannot create the block store " + databasePath, e);
		}
	}

	@Override
	protected synchronized void initialize() throws BlockStoreException {
		try {
			Statement stmt = connection.createStatement();
			try {
				ResultSet rs = stmt.executeQuery("SELECT set_id, block_size FROM store_info");
				try {
					// The BlockStoreException thrown here is not an SQLException, so it passes the
					// catch below with its own message.
					if (!rs.next()) {
						throw new BlockStoreException(databasePath + " is not a block store");
					}
					setId = rs.getLong(1);
					blockSize = rs.getInt(2);
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
			prepareStatements();
		} catch (SQLException e) {
			throw new BlockStoreException("Cannot open the block store " + databasePath, e);
		}
	}

	@Override
	public long getSetId() {
		return setId;
	}

	@Override
	public int getBlockSize() {
		return blockSize;
	}

	@Override
	public synchronized long getBlockCount(long handleId) throws BlockStoreException {
		try {
			PreparedStatement stmt = connection.prepareStatement(
					"SELECT COALESCE(MAX(block_key) + 1, 0) FROM blocks WHERE handle_id <= ?");
			try {
				stmt.setLong(1, handleId);
				ResultSet rs = stmt.executeQuery();
				try {
					return rs.next() ? rs.getLong(1) : 0L;
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException("Cannot count the blocks of handle " + handleId, e);
		}
	}
}
