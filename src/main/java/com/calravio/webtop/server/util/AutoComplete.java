/*
 * Stores autocompletion entries per field in an embedded HSQLDB database under the user context
 * directory and answers prefix lookups on them. add, delete and get each call init() first, which
 * opens the database once, creates the table if it is missing and starts a GC thread that deletes
 * stale rows. add and delete replace or remove the row keyed by (field, value), and get wraps its
 * matches in a RecordSet that reads every row and closes the statement. The static db reference is
 * shared by all callers, and shutdown() clears it so the next call reopens the database.
 */
package com.calravio.webtop.server.util;

import com.calravio.webtop.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

/**
 * Database abstraction for the autocomplete functionality in the Webtop.
 */
public class AutoComplete {

	/**
	 * Row limit used by get(field, value), and the initial capacity of each RecordSet's vector.
	 */
	public final static int MAX_NUMBER_OF_RESULTS = 50;
	
	/**
	 * Null until init() opens the database; DB.shutdown() and DB.createScript() set it back to
	 * null so the next init() reopens it.
	 */
	private static DB db = null;

	/**
	 * The cleanup thread that init() started; shutdown() ends it.
	 */
	private static Thread gc = null;
	
	private static class DB {
		Connection m_conn;

		public DB(String file) throws Exception {
			// Loads the HSQLDB driver class so DriverManager can resolve the jdbc:hsqldb: URL.
			Class.forName("org.hsqldb.jdbcDriver");

			// A plain path after the jdbc:hsqldb: prefix opens a file-based database, and sa with
			// an empty password is HSQLDB's default account.
			m_conn = DriverManager.getConnection("jdbc:hsqldb:" + file, "sa", "");
			
			// Failures of these cache and log settings are ignored, so the connection stays usable
			// if the database rejects them.
			try {
				update("SET PROPERTY \"hsqldb.cache_file_scale\" 8");			
				update("SET PROPERTY \"hsqldb.cache_scale\" 8");
				update("SET PROPERTY \"hsqldb.cache_size_scale\" 9");
				update("SET PROPERTY \"hsqldb.applog\" 1");
			} catch (SQLException e) {
				// ignored
			} 
			
		}

		/**
		 * SHUTDOWN COMPACT closes the database and rewrites its files before the connection is
		 * closed; clearing db makes the next init() open it again.
		 */
		public void shutdown() throws SQLException {
			if (m_conn != null) {
				final Statement st = m_conn.createStatement();
	
				st.execute("SHUTDOWN COMPACT");
	
				m_conn.close();
			}
			db = null;
		}
		
		/**
		 * SHUTDOWN SCRIPT closes the database through this instance's connection and clears the
		 * shared reference; any exception is printed, not thrown.
		 */
		public void createScript() throws SQLException {
			try {
				init();
				final Statement st = m_conn.createStatement();
				st.execute("SHUTDOWN SCRIPT");
				m_conn.close();
				db = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * update() calls this after every statement.
		 */
		public void commit() throws SQLException {
			final Statement st = m_conn.createStatement();			
			st.execute("COMMIT");
			st.close();
		}

		/**
		 * Synchronized on this DB instance, which is a separate lock from the class lock held by
		 * add and delete. The statement stays open until a RecordSet has read the rows.
		 */
		private synchronized ResultSet query(String expression) throws SQLException {
			final Statement st = m_conn.createStatement();

			return st.executeQuery(expression);
		}

		/**
		 * Runs one DDL or DML statement, prints it when the update count is -1, closes the
		 * statement and commits, so each change is committed before update() returns.
		 */
		private synchronized void update(String expression) throws SQLException {
			final Statement st = m_conn.createStatement();
			final int i = st.executeUpdate(expression);			

			if (i == -1) {
				System.out.println("db error : " + expression);
			}
			
			st.close();

			commit();
		}

		/**
		 * Prints each row to standard output with columns separated by spaces, one line per row.
		 */
		public void dump(ResultSet result) throws SQLException {
			final ResultSetMetaData meta = result.getMetaData();
			final int colmax = meta.getColumnCount();
			int i;
			Object o;

			while (result.next()) {
				for (i = 0; i < colmax; ++i) {
					o = result.getObject(i + 1);
					System.out.print(o.toString() + " ");
				}

				System.out.println(" ");
			}
		}
	}
	

	/**
	 * Cleanup loop. A new thread is started each time init() opens the database, and ends when
	 * shutdown() interrupts it.
	 */
	private static class GC implements Runnable {

		private long m_wait;
		private long m_delete;

		/**
		 * Every waitLimit seconds, deletes autocompletions not used
		 * within the last deleteLimit seconds.
		 */
		public GC(long waitLimit, long deleteLimit) {			
			// Seconds become milliseconds for Thread.sleep and for comparison with lastUsed, which
			// add() stores in epoch milliseconds. With init()'s 43200 and 2592000 the thread
			// sleeps 43,200,000 ms (12 hours) and deletes rows older than 2,592,000,000 ms (30
			// days).
			m_wait = waitLimit * 1000L;
			m_delete = deleteLimit * 1000L;
		}

		public void run() {
			while (true) {
				try {
					Thread.sleep(m_wait);
				} catch (InterruptedException e) {
					// An interrupt during sleep ends the thread; shutdown() stops it this way.
					return;
				}

				try {
					long time = new Date().getTime();
					// Rows whose lastUsed is earlier than now minus m_delete are removed; any
					// exception, including one from a cleared db, is printed and the loop goes on.
					db.update("DELETE FROM autocomplete WHERE lastUsed < "
							+ (time - m_delete));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// With a deleteLimit under 2 seconds the loop makes only one pass.
				if (m_delete < 2000L) {
					break;
				}
			}
		}
	}
	
	private static String escapeQuotes(String s) {
		// Doubling single quotes lets the value sit inside a SQL string literal.
		return s.replaceAll("'", "''");
	}
	

	/**
	 * Adds a new autocompletion with empty description.
	 */
	public synchronized static void add(String field, String value) {
			add(field, value, "");
	}
	
	/**
	 * Adds a new autocompletion.
	 */	
	public synchronized static void add(String field, String value, String description) {
		// With a null or empty description the existing row's description is looked up first and
		// kept, then the row is deleted and reinserted with a new lastUsed; e.g. adding value
		// "Paris" with "" after "Paris" with "France" reinserts "France" with the current time.
		try {
			init();
			field = StringUtil.stringToIdentifier(field);
			
			if (description == null || description.equals("")) {
				String query = "SELECT " + "TOP " + 1 + " value, description FROM autocomplete WHERE field='"
						+ escapeQuotes(field) + "' AND value='" + escapeQuotes(value) + "'";

				ResultSet rs = db.query(query);

				if (rs != null) {
					RecordSet ar = new RecordSet(rs);
					// TOP 1 limits the lookup to at most one row.
					if (ar.getLength() == 1)
						description = ar.getDescription(0);
				}
			}
			
			// (field, value) is the primary key, so deleting before inserting replaces the row; a
			// failed delete is printed and the insert still runs.
			try {
				db.update("DELETE FROM autocomplete WHERE field='" + escapeQuotes(field) + "' AND value='"
						+ escapeQuotes(value) + "'");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			db.update("INSERT INTO autocomplete(field, value, description, lastUsed) VALUES('"
						+ escapeQuotes(field) + "', '" + escapeQuotes(value) + "', '" + escapeQuotes(description) + "', "
						+ (new Date()).getTime() + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
    private static synchronized void init() throws Exception {	
		// Does nothing once db is set.
		if (db == null) {			
			String udir = WebtopProperties.getInstance().getUserContextDirectory();
			
			if (!udir.endsWith("/") && !udir.endsWith("\\")) {				
				udir += "/";
			}
			
			// dir is both a created directory and the database path; deleting dir.lck removes
			// HSQLDB's lock file so the database can be opened after a run that did not shut it
			// down.
			String dir = udir + "autocomplete";						
			new File(dir).mkdir();
			new File(dir + ".lck").delete();			
			db = new DB(dir);
			
			// SET IGNORECASE TRUE makes VARCHAR columns created afterwards case-insensitive, so
			// get()'s LIKE prefix matches ignore case; if the table already exists CREATE fails
			// and the index statement is skipped.
			try {
				db.update("SET IGNORECASE TRUE");
				db.update("CREATE CACHED TABLE autocomplete (field VARCHAR(128), value VARCHAR(128), description VARCHAR(128), lastUsed BIGINT, PRIMARY KEY (field, value))");
				
				db.update("CREATE INDEX descindex ON autocomplete (field, description)");				
			} catch (SQLException e) {
				// table exists, ignored
			}
			
			// Every 12 hours deletes entries unused for 30 days; a new thread starts each time the
			// database is reopened.
			gc = new Thread(new GC(43200, 2592000));
			gc.start();
		}    	
    }
    
	/**
	 * Shuts the database down.
	 */
	public synchronized static void shutdown() {
		// Does nothing if the database is not open; db.shutdown() clears db before the GC thread
		// is interrupted.
		if (db != null) {
			try {
				db.shutdown();
				gc.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes the specified autocomplete entry.
	 */		
	public synchronized static void delete(String field, String value) {
		try {			
			init();
			field = StringUtil.stringToIdentifier(field);
			
			try {				
				db.update("DELETE FROM autocomplete WHERE field='" + escapeQuotes(field) + "' AND value='"
						+ escapeQuotes(value) + "'");
			} catch (Exception e) {
				e.printStackTrace();
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Queries autocompletion records whose value or description begins with the specified string.
	 */
	public static RecordSet get(String field, String value, int limit) {
		try {				
			init();			
			field = StringUtil.stringToIdentifier(field);
			
			// limit goes into TOP; a null or empty value selects rows of the field up to the
			// limit, otherwise value must prefix either column, e.g. "Par" gives LIKE 'Par%'.
			String query = "SELECT " + "TOP " + limit + " value, description FROM autocomplete WHERE field = '"
					+ escapeQuotes(field) + "'";
			
			if (value != null && value.length() > 0) {
				query += " AND (value LIKE '" + escapeQuotes(value) + "%' OR description LIKE '" + escapeQuotes(value) + "%')";				
			}

			final ResultSet rs = db.query(query);

			// Callers get null here and also when any exception is printed below.
			if (rs == null) {
				return null;
			} else {
				return new RecordSet(rs);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static RecordSet get(String field, String value) {
		// Caps the result at 50 rows.
		return get(field, value, MAX_NUMBER_OF_RESULTS);
	}
	
	/**
	 * Rows are read fully at construction and kept as [value, description] pairs; then the
	 * statement that made the result set is closed.
	 */
	public static class RecordSet {
		private Vector m_records;

		public RecordSet(ResultSet rs) throws SQLException {
			m_records = new Vector(MAX_NUMBER_OF_RESULTS);

			while (rs.next()) {
				// Column 1 is value and column 2 is description, matching get()'s SELECT order.
				m_records.addElement(new String[] { rs.getString(1), rs.getString(2) });
			}
			// This close releases the statement opened in DB.query.
			rs.getStatement().close();
		}

		public int getLength() {
			return m_records.size();
		}

		public String getValue(int index) {
			String[] row = (String[]) m_records.elementAt(index);
			return row[0];
		}

		public String getDescription(int index) {
			String[] row = (String[]) m_records.elementAt(index);
			return row[1];
		}
		
		/**
		 * One line per row in the form "value (description)".
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < getLength(); i++) {					
				sb.append(getValue(i) + " (" + getDescription(i) + ")\n");
			}
			
			return sb.toString();
		}
	}
}
