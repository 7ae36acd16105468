package com.garvotra.util;

import com.garvotra.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;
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
	 * The DDL that creates every table of the default database; it is run each time the default
	 * connection is opened and only creates the tables that do not exist yet.
	 */
	public static final String schemaFilePath = General.WORKING_DIR + "resource/db/schema.sql";
	/**
	 * Database backups go into a time-stamped folder under this one.
	 */
	public static final String backupFolderPath = General.WORKING_DIR + "resource/db/backup/";
	/**
	 * Each of these two connections is opened once and reused by later calls for its database
	 * path. Only closeConnection and verifyConnection reset defaultConnection.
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
				createSchema(defaultConnection);
				return defaultConnection;
			}
			else if (databasePath.equals(cacheDatabasePath))
			{
				// The cache database is opened in-process straight from its files, not through the
				// server. DataSet creates its columns as VARCHAR without a length, which HSQLDB 2.x
				// only accepts with sql.enforce_size=false.
				cacheConnection = DriverManager.getConnection("jdbc:hsqldb:" + databasePath + ";sql.enforce_size=false", "sa", "");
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
	 * Creates the tables of the default database that do not exist yet, by running the
	 * statements of {@link #schemaFilePath} (separated by semicolons; lines starting with "--"
	 * are comments). A statement that fails is logged and the others still run.
	 *
	 * @param conn connection to the default database
	 */
	private static void createSchema(Connection conn)
	{
		StringBuffer ddl = new StringBuffer();
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(schemaFilePath));
			try
			{
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					if (!line.trim().startsWith("--"))
					{
						ddl.append(line).append("\n");
					}
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException ioe)
		{
			log.error("The database schema file " + schemaFilePath + " could not be read. The error was: " + ioe.getMessage(), ioe);
			return;
		}

		String[] statements = ddl.toString().split(";");
		for (int i = 0; i < statements.length; i++)
		{
			if (statements[i].trim().length() == 0)
			{
				continue;
			}
			try
			{
				Statement stmt = conn.createStatement();
				try
				{
					stmt.execute(statements[i]);
				}
				finally
				{
					stmt.close();
				}
			}
			catch (SQLException se)
			{
				log.error("An error occurred while creating the database schema. The error was " + se.getMessage() + ".", se);
				log.error("SQL\twas: " + statements[i].trim());
			}
		}
	}

	/**
	 * Returns <code>true</code> if the default database can be used: either the open connection
	 * answers a trivial query, or a new connection could be opened.  Never throws.
	 *
	 * @return
	 */
	public static boolean verifyConnection()
	{
		if (isConnected())
		{
			try
			{
				Statement stmt = defaultConnection.createStatement();
				try
				{
					stmt.executeQuery("VALUES(1)").close();
					return true;
				}
				finally
				{
					stmt.close();
				}
			}
			catch (SQLException se)
			{
				log.warn("The database connection has been lost: " + se.getMessage());
			}
		}

		// The old connection (if any) is of no use any more, so one new attempt is made.
		try
		{
			if (defaultConnection != null)
			{
				defaultConnection.close();
			}
		}
		catch (SQLException se)
		{
			// the connection is dropped anyway
		}
		defaultConnection = null;

		try
		{
			return getConnection() != null;
		}
		catch (SQLException se)
		{
			log.error("Unable to reconnect to the database. The error was " + se.getMessage() + ".", se);
			return false;
		}
	}

	/**
	 * Backs up the default database into a new time-stamped folder under
	 * {@link #backupFolderPath}.
	 *
	 * @return the path of the backup folder, or <code>null</code> if the backup failed
	 */
	public static String backupDatabase()
	{
		String backupPath = new File(backupFolderPath + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date())).getAbsolutePath() + File.separator;

		try
		{
			Connection conn = getConnection();
			new File(backupPath).mkdirs();
			// The statement runs in the database server's process, so the path is absolute. The
			// path cannot be a statement parameter; it is built here, not taken from the user.
			Statement stmt = conn.createStatement();
			try
			{
				stmt.execute("BACKUP DATABASE TO '" + backupPath.replace("'", "''") + "' BLOCKING AS FILES");
			}
			finally
			{
				stmt.close();
			}
		}
		catch (SQLException se)
		{
			log.error("An error occurred while backing up the database. The error was " + se.getMessage() + ".", se);
			return null;
		}

		return backupPath;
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

			try
			{
				rs = stmt.executeQuery(SQL);
			}
			catch (SQLException qe)
			{
				stmt.close();
				throw qe;
			}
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

			try
			{
				stmt.execute(SQL);
			}
			catch (SQLException qe)
			{
				stmt.close();
				throw qe;
			}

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

			try
			{
				stmt.execute(SQL);
			}
			finally
			{
				stmt.close();
			}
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

			try
			{
				stmt.execute(SQL);
			}
			finally
			{
				stmt.close();
			}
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
	 * Prepares a statement on the default database and sets its parameters in order. A
	 * <code>null</code> parameter is stored as SQL NULL.
	 */
	private static PreparedStatement prepareStatement(String SQL, Object[] parameters) throws SQLException
	{
		PreparedStatement stmt = getConnection().prepareStatement(SQL);
		for (int i = 0; i < parameters.length; i++)
		{
			stmt.setObject(i + 1, parameters[i]);
		}
		return stmt;
	}

	/**
	 * Executes a SELECT SQL statement with parameters (? placeholders) on the default database.
	 * As with {@link #executeSelect(String)}, the caller closes the ResultSet with
	 * {@link #closeResultSet(ResultSet)}; <code>null</code> is returned on error.
	 *
	 * @param SQL
	 * @param parameters
	 * @return
	 */
	public static ResultSet executePreparedSelect(String SQL, Object... parameters)
	{
		try
		{
			PreparedStatement stmt = prepareStatement(SQL, parameters);
			try
			{
				return stmt.executeQuery();
			}
			catch (SQLException qe)
			{
				stmt.close();
				throw qe;
			}
		}
		catch (SQLException se)
		{
			log.error("An error occurred while executing the SQL statement. The error was " + se.getMessage() + ".", se);
			return null;
		}
	}

	/**
	 * Executes an INSERT SQL statement with parameters (? placeholders) on the default database
	 * and returns the ID of the row that was inserted (-1 if there was an error, 0 if the database
	 * is not connected), as {@link #executeInsert(String)} does.
	 *
	 * @param SQL
	 * @param parameters
	 * @return
	 */
	public static int executePreparedInsert(String SQL, Object... parameters)
	{
		if (!isConnected())
		{
			return 0;
		}

		try
		{
			PreparedStatement stmt = prepareStatement(SQL, parameters);
			try
			{
				stmt.execute();
			}
			finally
			{
				stmt.close();
			}

			// IDENTITY() gives the last identity value generated on this connection.
			Statement identityStmt = getConnection().createStatement();
			try
			{
				ResultSet rs = identityStmt.executeQuery("CALL IDENTITY()");
				rs.next();
				return rs.getInt(1);
			}
			finally
			{
				identityStmt.close();
			}
		}
		catch (SQLException se)
		{
			log.error("An error occurred while executing the SQL statement. The error was " + se.getMessage() + ".", se);
			return -1;
		}
	}

	/**
	 * Executes an UPDATE or DELETE SQL statement with parameters (? placeholders) on the default
	 * database. Like {@link #executeUpdate(String)}, it does nothing while the database is not
	 * connected.
	 *
	 * @param SQL
	 * @param parameters
	 */
	public static void executePreparedUpdate(String SQL, Object... parameters)
	{
		if (!isConnected())
		{
			return;
		}

		try
		{
			PreparedStatement stmt = prepareStatement(SQL, parameters);
			try
			{
				stmt.execute();
			}
			finally
			{
				stmt.close();
			}
		}
		catch (SQLException se)
		{
			log.error("An error occurred while executing the SQL statement. The error was " + se.getMessage() + ".", se);
			log.error("SQL\twas: " + SQL);
		}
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
				// The statement is fetched first: a closed ResultSet (HSQLDB 2.x) no longer
				// gives its statement.
				Statement stmt = rs.getStatement();
				rs.close();

				if (stmt != null)
				{
					stmt.close();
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
	 * separate process, waits for its lock file to appear and connects to it.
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
			// The server runs in the working directory and is given the database path, so the
			// database is the one under WORKING_DIR whatever the current directory is.
			hypersonicLauncher.setDir(new File(General.WORKING_DIR));
			hypersonicLauncher.createArg().setValue(String.valueOf(getDatabasePort()));
			hypersonicLauncher.createArg().setValue(defaultDatabasePath);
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

			// Connect now, so that inserts and updates (which only use an open connection) work
			// from the start. The server may need a moment after creating its lock file.
			for (int i = 0; i < 10 && !isConnected(); i++)
			{
				try
				{
					getConnection();
				}
				catch (SQLException se2)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			if (!isConnected())
			{
				log.error("Unable to connect to the database server.");
			}
		}
	}

}
