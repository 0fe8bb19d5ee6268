/*
 * Tests DBStuff against a live database. It covers plain and parameterized queries, update counts
 * and a stored procedure call. It also checks that a query still succeeds after the connection has
 * been closed, either by DBStuff itself or by the caller who handed it in.
 */
package quaromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Runs against the MariaDB database and user of MessageResources.properties, set up by
 * sql/setup.sql.
 */
public class DBStuffTest {

	@Test
	public void queriesUpdatesAndCallsAProcedure() throws Exception {
		DBStuff db = new DBStuff("US", "quaromex");
		try {
			ResultSet rs = db.getFromDB("SELECT name FROM items WHERE id = 1");
			assertTrue(rs.next());
			assertEquals("apple", rs.getString(1));

			// Removes any row 99 left by an earlier failed run, so the insert count below is
			// exactly 1. This delete's own count is not checked, because the row is usually
			// absent.
			db.update("DELETE FROM items WHERE id = ?", new Object[] { 99 });
			assertEquals(1, db.update("INSERT INTO items (id, name) VALUES (?, ?)", new Object[] { 99, "plum" }));
			rs = db.getFromDB("SELECT name FROM items WHERE id = ? AND name = ?", new Object[] { 99, "plum" });
			assertTrue(rs.next());
			// JDBC call escape syntax. The procedure's result is then read by the column label
			// "name".
			rs = db.execSP("{call item_name(?)}", new Object[] { 99 });
			assertTrue(rs.next());
			assertEquals("plum", rs.getString("name"));
			assertEquals(1, db.update("DELETE FROM items WHERE id = ?", new Object[] { 99 }));
			assertFalse(db.getFromDB("SELECT name FROM items WHERE id = ?", new Object[] { 99 }).next());
		} finally {
			db.close();
		}
	}

	@Test
	public void reconnectsAfterClose() throws Exception {
		DBStuff db = new DBStuff();
		db.close();
		// A query after close() is expected to open a new connection rather than fail.
		assertTrue(db.getFromDB("SELECT 1").next());
		db.close();
	}

	@Test
	public void reconnectsFromSettingsWhenTheHandedConnectionIsClosed() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:mysql://localhost/quaromex", "quaromex", "quaromex");
		DBStuff db = new DBStuff(conn);
		assertTrue(db.getFromDB("SELECT 1").next());
		conn.close();
		// The handed connection is closed by now. DBStuff must open its own connection from its
		// settings, and SELECT DATABASE() proves it reached the same schema.
		ResultSet rs = db.getFromDB("SELECT DATABASE()");
		assertTrue(rs.next());
		assertEquals("quaromex", rs.getString(1));
		db.close();
	}
}
