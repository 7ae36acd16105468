package com.garvotra.util;

import com.garvotra.Settings;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Path;

/**
 * This class contains database related methods.
 */
public class DataMain
{

	/**
	 * A Category is the log4j 1.x logger type, and this one is shared by every static method here.
	 */
	private static Category log = Category.getInstance(DataMain.class.getName());

	public static final String defaultDatabasePath = General.WORKING_DIR + "resource/db/ss";
	public static final String cacheDatabasePath = General.WORKING_DIR + "resource/db/cache";
	/**
	 * Each of these two connections is opened once and reused by later calls for its database
	 * path. Only closeConnection ever resets defaultConnection.
	 */
	private static Connection defaultConnection = null;
	private static Connection cacheConnection = null;

	/**
	 * Returns the cached connection for the given database, or opens a new one
	 * if there is none yet.  If the default database (defined by
	 * {@link #defaultDatabasePath}) is being used, then the user can override
	 * the default port by setting the "DatabasePort" value in the {@link Settings}.
	 *
	 * @return
	 */
	private static Connection getConnection(String databasePath) throws SQLException
	{
		// A null, empty or default path all select the server database, so getConnection() with no
		// argument uses "" to mean the default.
		if ((defaultDatabasePath.equals(databasePath) || "".equals(databasePath) || (databasePath == null)))
		{
			databasePath = defaultDatabasePath;
		}

		if ((databasePath.equals(defaultDatabasePath) && (defaultConnection != null)))
		{
			return defaultConnection;
		}
		else if ((databasePath.equals(cacheDatabasePath) && (cacheConnection != null)))
		{
			return cacheConnection;
		}

		try
		{
			// Loading the class registers the HSQLDB driver with DriverManager. A failure here is
			// only logged, so the connect call below then throws an SQLException.
			Class.forName("org.hsqldb.jdbcDriver").newInstance();
		}
		catch (Exception e)
		{
			log.error("An error occurred while initializing the JDBC driver. The error was: " + e.getMessage() + ".", e);
		}

		try
		{
			if (databasePath.equals(defaultDatabasePath))
			{
				// create a default connection to the hypersonic server
				defaultConnection = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost" + (getDatabasePort() == -1 ? "" : ":" + getDatabasePort()) + "/ss_server", "sa", "");
				return defaultConnection;
			}
			else if (databasePath.equals(cacheDatabasePath))
			{
				// The cache database is opened in-process straight from its files, not through the
				// server.
				cacheConnection = DriverManager.getConnection("jdbc:hsqldb:" + databasePath, "sa", "");
				return cacheConnection;
			}
		}
		catch (SQLException se)
		{
			throw se;
		}

		// Any other path opens nothing and returns defaultConnection, which may be null.
		return defaultConnection;
	}

	private static Connection getConnection() throws SQLException
	{
		return getConnection("");
	}

	/**
	 * Returns the value of the "DatabasePort" from the {@link Settings}; -1 is
	 * returned if the value is not set or is not a number.
	 *
	 * @return
	 */
	public static int getDatabasePort()
	{
		// -1 means "use the HSQLDB default port", both here and in StartHypersonic.
		String port = Settings.getProperties().getProperty("DatabasePort");
		if ((port == null) || (port.length() < 1))
		{
			return -1;
		}
		else
		{
			try
			{
				return Integer.parseInt(port);
			}
			catch (Exception e)
			{
				return -1;
			}
		}
	}

	/**
	 * Closes the default database connection.
	 */
	public static void closeConnection()
	{
		try
		{
			if (defaultConnection == null)
			{
				return;
			}
			else if (defaultConnection.isClosed())
			{
				return;
			}
			else if (General.areMultipleApplicationsOpen())
			{
				// just return without doing anything; multiple GarvoTra applications are open, and one
				// of them has just exited, so we would like to keep the database open for the ones that are still open
				return;
			}

			// don't shutdown the database if the connection is in read-only mode
			if (!isReadOnly())
			{
				// This must run before close(), because execute() only works while the default
				// connection is open.
				execute("SHUTDOWN COMPACT;");
			}

			defaultConnection.close();
			defaultConnection = null;
		}
		catch (SQLException se)
		{
			log.error("An error occurred while closing the database connection. The error was " + se.getMessage() + ".", se);
		}
	}

	/**
	 * Returns <code>true</code> if the database is currently connected.
	 *
	 * @return
	 */
	public static boolean isConnected()
	{
		if (defaultConnection == null)
		{
			return false;
		}
		else
		{
			try
			{
				return !defaultConnection.isClosed();
			}
			catch (SQLException se)
			{
				return false;
			}
		}
	}

	/**
	 * Sets the default database connection to read-only or not read-only (depends
	 * on the value of <code>isReadOnly</code>).  While the connection is read-only,
	 * {@link #closeConnection()} does not shut down the database.
	 *
	 * @param isReadOnly
	 */
	public static void setReadOnly(boolean isReadOnly)
	{
		if (defaultConnection != null)
		{
			try
			{
				defaultConnection.setReadOnly(isReadOnly);
			}
			catch (SQLException se)
			{
				log.error("An error occurred while closing the database connection. The error was " + se.getMessage() + ".", se);
			}
		}
	}

	/**
	 * Returns whether or not the default database connection is currently in read-only mode.
	 *
	 * @return
	 */
	public static boolean isReadOnly()
	{
		if (defaultConnection != null)
		{
			try
			{
				return defaultConnection.isReadOnly();
			}
			catch (SQLException se)
			{
				// Errors count as read-only so that closeConnection does not shut the database
				// down.
				return true;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * Executes a SELECT SQL statement and returns the results.  Note that the caller
	 * of this method should manually close the Connection (see {@link #closeConnection()})
	 * and the ResultSet (see {@link #closeResultSet(ResultSet)}) if desired, because the ResultSet may be
	 * used outside of the scope of this method.
	 *
	 * @param SQL
	 * @return
	 */
	public static ResultSet executeSelect(String SQL, String databasePath)
	{

		ResultSet rs = null;

		try
		{
			// The Statement is left open because the returned ResultSet depends on it.
			// closeResultSet closes both. The method returns null when the connection is missing
			// or the query fails.
			Connection conn = getConnection(databasePath);

			if (conn == null)
			{
				return null;
			}

			Statement stmt = conn.createStatement();

			rs = stmt.executeQuery(SQL);
		}
		catch (SQLException se)
		{
			log.error("An error occurred while executing the SQL statement. The error was " + se.getMessage() + ".", se);
		}

		return rs;
	}

	public static ResultSet executeSelect(String SQL)
	{
		return executeSelect(SQL, defaultDatabasePath);
	}

	/**
	 * Executes an INSERT SQL statement and returns the ID of the row that was inserted (-1 if
	 * there was an error, 0 if the database is not connected).
	 *
	 * @param SQL
	 * @param databasePath
	 * @return
	 */
	public static int executeInsert(String SQL, String databasePath)
	{

		// Only the default connection is checked, even when databasePath names the cache database.
		if (!isConnected())
		{
			return 0;
		}

		ResultSet rs = null;

		try
		{
			Connection conn = getConnection(databasePath);

			Statement stmt = conn.createStatement();

			stmt.execute(SQL);

			// IDENTITY() gives the last identity value generated on this connection. It must
			// therefore run right after the insert, on the same connection.
			SQL = "CALL IDENTITY()";

			rs = stmt.executeQuery(SQL);

			rs.next();

			return rs.getInt(1);
		}
		catch (SQLException se)
		{
			log.error("An error occurred while executing the SQL statement. The error was " + se.getMessage() + ".", se);
			return -1;
		}
		finally
		{
			closeResultSet(rs);
		}
	}

	public static int executeInsert(String SQL)
	{
		return executeInsert(SQL, defaultDatabasePath);
	}

	public static void executeUpdate(String SQL, String databasePath)
	{

		if (!isConnected())
		{
			return;
		}

		try
		{
			Connection conn = getConnection(databasePath);

			Statement stmt = conn.createStatement();

			stmt.execute(SQL);
		}
		catch (SQLException se)
		{
			log.error("An error occurred while executing the SQL statement. The error was " + se.getMessage() + ".", se);
		}
	}

	public static void executeUpdate(String SQL)
	{
		executeUpdate(SQL, defaultDatabasePath);
	}

	/**
	 * Both execute overloads go through executeDelete, and Statement.execute accepts any SQL, so
	 * they are not limited to DELETE.
	 */
	public static void execute(String SQL)
	{
		executeDelete(SQL);
	}

	public static void execute(String SQL, String databasePath)
	{
		executeDelete(SQL, databasePath);
	}

	public static void executeDelete(String SQL, String databasePath)
	{

		if (!isConnected())
		{
			return;
		}

		try
		{
			Connection conn = getConnection(databasePath);

			Statement stmt = conn.createStatement();

			stmt.execute(SQL);
		}
		catch (SQLException se)
		{
			log.error("An error occurred while executing the SQL statement. The error was " + se.getMessage() + ".", se);
			log.error("SQL\twas: " + SQL);
		}
	}

	public static void executeDelete(String SQL)
	{
		executeDelete(SQL, defaultDatabasePath);
	}

	/**
	 * This also closes the statement that executeSelect and executeInsert create for each call.
	 */
	public static void closeResultSet(ResultSet rs)
	{
		try
		{
			if (rs != null)
			{
				rs.close();

				if (rs.getStatement() != null)
				{
					rs.getStatement().close();
				}
			}
		}
		catch (SQLException se)
		{
			log.error("An error occurred while trying to close the ResultSet.  The error was:" + se.getMessage(), se);
		}
	}

	/**
	 * Returns <code>true</code> if the HyperSonic server lock file exists.
	 *
	 * @return
	 */
	private static boolean lockFileExists()
	{
		File databaseLockFile = new File(General.WORKING_DIR + "resource/db/ss.lck");
		return databaseLockFile.exists();
	}

	/**
	 * Deletes the HyperSonic server lock file.
	 */
	private static void deleteLockFile()
	{
		File databaseLockFile = new File(General.WORKING_DIR + "resource/db/ss.lck");
		databaseLockFile.delete();
	}

	/**
	 * If the HyperSonic server isn't already started, then this method starts it in a
	 * separate process and waits for its lock file to appear.
	 */
	public static void startHypersonic()
	{
		try
		{
			// A failed connection is taken to mean that the server is not running.
			getConnection();
		}
		catch (SQLException se)
		{
			// A lock file left behind by an earlier server run is removed before a new server is
			// started.
			if (lockFileExists())
			{
				deleteLockFile();
			}

			JavaLauncher hypersonicLauncher = new JavaLauncher();
			hypersonicLauncher.setClassname("com.garvotra.util.StartHypersonic");
			hypersonicLauncher.setFork(true);
			// need to set the classpath for the java launcher so that it can properly invoke the StartHypersonic class 
			Path classpath = new Path(hypersonicLauncher.getProject());
			classpath.setPath(System.getProperty("java.class.path"));
			hypersonicLauncher.setClasspath(classpath);
			hypersonicLauncher.setDir(new File("."));
			hypersonicLauncher.setArgs(String.valueOf(getDatabasePort()));
			// With spawn the server process keeps running after this method returns and after this
			// JVM exits.
			hypersonicLauncher.setSpawn(true);
			hypersonicLauncher.execute();

			File databaseLockFile = new File(General.WORKING_DIR + "resource/db/ss.lck");
			// The loop polls once a second, up to 31 times. It returns whether or not the lock
			// file has appeared, and an interrupt only cuts one sleep short.
			final int MAX_SLEEPS = 30;
			int numSleeps = 0;
			while ((!databaseLockFile.exists()) && numSleeps <= MAX_SLEEPS)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				numSleeps++;
			}

		}
	}

	/**
	 * An Ant Java task needs a project, name and target before it can run. Outside an Ant build
	 * nothing sets them, so they are set here; getProject() is used for the classpath Path.
	 */
	private static class JavaLauncher extends Java
	{
		public JavaLauncher()
		{
			super();
			this.project = new Project();
			this.project.init();
			this.taskType = "java";
			this.taskName = "java";
			this.target = new Target();
		}
	}

}
