/*
 * Creates a BackupUser table in an in-memory Derby database before each test, inserts five users
 * out of alphabetical order, and drops the database afterwards. Pages come from
 * PeerStatements.select with a zero-based offset and a limit over a query sorted by username. The
 * total count covers every row, not just the page.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.util.om.Records;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Users stored and read back through UserPeer on an in-memory Derby database. */
public class RecordsPagingTest {
	private static final String URL = "jdbc:derby:memory:omRecordsTest";
	private static final String BY_NAME = "SELECT * FROM BackupUser ORDER BY username";

	private Connection connection;

	@Before
	public void setUp() throws Exception {
		// Derby's log goes to a file under target.
		System.setProperty("derby.stream.error.file", new File("target", "derby-test.log").getPath());
		// create=true makes the database on the first connection.
		connection = DriverManager.getConnection(URL + ";create=true");
		connection.createStatement().execute("CREATE TABLE BackupUser (userIDMost BIGINT NOT NULL, "
				+ "userIDLeast BIGINT NOT NULL, username VARCHAR(50), emailAddress VARCHAR(255), "
				+ "userPassword VARCHAR(50), userFlags INT, PRIMARY KEY (userIDMost, userIDLeast))");
		// The insertion order differs from the sorted order, so only the ORDER BY fixes which rows
		// land on a page.
		for (String name : new String[] { "erin", "alice", "dave", "bob", "carol" }) {
			User user = new User(name, name + "@example.com", "secret", BaseUser.ENABLED);
			Peer.doInsert(user, connection);
			// doInsert clears both flags once the row is written.
			assertTrue(!user.isNew() && !user.isModified());
		}
	}

	@After
	public void tearDown() throws SQLException {
		connection.close();
		try {
			// drop=true discards the in-memory database, so each test starts from an empty one.
			DriverManager.getConnection(URL + ";drop=true");
		} catch (SQLException dropped) {
			// Derby reports a dropped database with an exception
		}
	}

	@Test
	public void aPageHoldsAtMostTheLimitFromTheOffsetAndCountsAllRows() throws Exception {
		// Offset 1 skips alice, and limit 2 then takes bob and carol.
		Records page = PeerStatements.select(new UserPeer(), connection, BY_NAME, 1, 2);
		assertEquals(2, page.size());
		assertEquals("bob", ((User) page.get(0)).getUsername());
		assertEquals("carol", ((User) page.get(1)).getUsername());
		// The total counts all five rows, whatever the page size.
		assertEquals(5, page.getTotalRecordsAvailable());

		// Offset 4 leaves only erin, so a limit of 10 is a maximum, not a required size.
		Records last = PeerStatements.select(new UserPeer(), connection, BY_NAME, 4, 10);
		assertEquals(1, last.size());
		assertEquals("erin", ((User) last.get(0)).getUsername());
	}

	@Test(expected = OMNotFoundException.class)
	public void anOffsetPastTheLastRowFindsNothing() throws Exception {
		// Offset 5 equals the row count, so no row remains and OMNotFoundException is expected
		// rather than an empty page.
		PeerStatements.select(new UserPeer(), connection, BY_NAME, 5, 10);
	}

	@Test
	public void aStoredUserIsReadBackWithItsRights() throws Exception {
		User user = UserPeer.doGetByUsername("dave", connection);
		assertEquals("dave@example.com", user.getEmailAddress());
		// The ENABLED flag given at creation makes the user enabled without super-user rights.
		assertTrue(user.isEnabled() && !user.isSuperUser());
		assertTrue(!user.isNew() && !user.isModified());
	}
}
