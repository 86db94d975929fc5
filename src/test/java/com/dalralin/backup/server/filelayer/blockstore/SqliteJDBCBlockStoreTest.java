/*
 * Tests the SQLite-backed block store on a file in a temporary folder. The first test writes
 * blocks through three writers, committing two and discarding one. It then reopens the file and
 * reads blocks back per handle, each handle seeing the latest version of every block. The second
 * test wraps the store's JDBC connection in a proxy that records every Statement created, and
 * checks each one is closed afterwards.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The SQLite block store: blocks put under handles and read back, the latest version per handle. */
public class SqliteJDBCBlockStoreTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * n bytes all set to v, so each written block can be told apart by its fill value.
	 */
	private static byte[] bytes(int n, int v) {
		byte[] b = new byte[n];
		java.util.Arrays.fill(b, (byte) v);
		return b;
	}

	@Test
	public void blocksArePutAndReadBackByHandle() throws Exception {
		File file = new File(dir.getRoot(), "blocks.db");
		BlockStoreContext context = new BlockStoreContext();
		SqliteJDBCBlockStore store = new SqliteJDBCBlockStore(file, 100,
				SqliteJDBCBlockStore.VacuumMode.VACUUM_MODE_INCREMENTAL, context);
		store.openConnection();
		// The 7 and 4096 given here come back from getSetId and getBlockSource after the reopen.
		store.configure(7L, "/var/lib/mysql", 4096, EncryptionType.NONE);

		// Writers get handles 1, 2 and 3 in order, as the reads below assume: handle 1 writes
		// blocks 0 and 2, and handle 2 writes a new block 2.
		BlockWriteHandle first = store.openWriter(3, CompressionType.ZLIB);
		first.write(new BlockData(0L, bytes(16, 1), false, bytes(4096, 1), 0L));
		first.write(new BlockData(2L, bytes(16, 2), false, bytes(4096, 2), 1L));
		first.finish(true);
		BlockWriteHandle second = store.openWriter(3, CompressionType.NONE);
		second.write(new BlockData(2L, bytes(16, 3), false, bytes(100, 3), 0L));
		second.finish(true);
		BlockWriteHandle dropped = store.openWriter(3, CompressionType.NONE);
		dropped.write(new BlockData(0L, bytes(16, 4), false, bytes(10, 4), 0L));
		// finish(false) discards this writer, so its block 0 must not show through handle 2.
		dropped.finish(false);
		store.close();

		// Reopened with the short constructor and initialize, so the settings come from the file
		// rather than from arguments.
		store = new SqliteJDBCBlockStore(file, context);
		store.openConnection();
		store.initialize();
		assertEquals(7L, store.getSetId());
		assertEquals(4096, store.getBlockSource());
		BlockReadHandle one = store.openReader(1L);
		// The count is the highest block number plus one, 3 for blocks 0 and 2; block 1 was never
		// written and reads as null.
		assertEquals(3L, one.getBlockCount());
		assertArrayEquals(bytes(4096, 2), one.readBlock(2L));
		assertNull(one.readBlock(1L));
		one.close();
		BlockReadHandle two = store.openReader(2L);
		assertArrayEquals(bytes(100, 3), two.readBlock(2L));
		// Handle 2 wrote only block 2, so block 0 falls through to handle 1's version.
		assertArrayEquals(bytes(4096, 1), two.readBlock(0L));
		// The record behind the version that handle 2 sees, with that write's hash and its 100
		// bytes of data.
		BlockRecord record = store.findBlock(2L, 2L);
		assertEquals(100, record.getData().length);
		assertArrayEquals(bytes(16, 3), record.getHash());
		two.close();
		store.close();
	}

	@Test
	public void allocatingAndOpeningHandlesLeavesNoStatementOpen() throws Exception {
		SqliteJDBCBlockStore store = new SqliteJDBCBlockStore(new File(dir.getRoot(), "blocks.db"), 100,
				SqliteJDBCBlockStore.VacuumMode.VACUUM_MODE_INCREMENTAL, new BlockStoreContext());
		store.openConnection();
		store.configure(7L, "/var/lib/mysql", 4096, EncryptionType.NONE);
		final Connection real = store.connection;
		final List<Statement> made = new ArrayList<Statement>();
		// Every call is forwarded to the real connection, and every Statement returned is recorded
		// so that the ones the store makes can be checked afterwards.
		store.connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, m, args) -> {
					Object result = m.invoke(real, args);
					if (result instanceof Statement) {
						made.add((Statement) result);
					}
					return result;
				});
		store.openWriter(3, CompressionType.NONE).finish(true);
		store.openReader(1L).close();
		try {
			// Handle 9 was never written, so this goes down the failure path, whose statements
			// must be closed too.
			store.openReader(9L);
			fail("a missing handle was opened");
		} catch (BlockStoreException expected) {
		}
		// Without this, an empty list would let the closed checks pass without checking anything.
		assertFalse(made.isEmpty());
		for (Statement statement : made) {
			assertTrue(statement.isClosed());
		}
		store.close();
	}
}
