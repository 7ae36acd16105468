/*
 * Starts the HSQLDB server that StartHypersonic.main runs, with a free port and a database path
 * under a scratch folder. It then checks that a JDBC client can create, fill and query a table in
 * the database ss_server, and that the lock file exists while the server is open and is gone after
 * SHUTDOWN. Finally it removes the folder.
 */
package com.garvotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * StartHypersonic.main, the database server process that DataMain.startHypersonic spawns: it
 * serves the database ss_server from the path it is given on the port it is given.
 */
public class StartHypersonicTest
{
	@Test
	public void mainServesTheDatabaseAtTheGivenPathAndPort() throws Exception
	{
		File folder = new File("start-hypersonic-test").getCanonicalFile();
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed at once so that
		// the server can bind that port.
		ServerSocket freePort = new ServerSocket(0);
		port = freePort.getLocalPort();
		freePort.close();

		// The path ends in the prefix "ss", so the server's files are named ss.* inside the
		// folder, ss.lck among them.
		StartHypersonic.main(new String[] { String.valueOf(port), folder.getPath() + File.separator + "ss" });

		Connection connection = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + port + "/ss_server", "sa", "");
		Statement statement = connection.createStatement();
		statement.execute("CREATE TABLE probe (id INTEGER)");
		statement.execute("INSERT INTO probe VALUES (7)");
		ResultSet rs = statement.executeQuery("SELECT id FROM probe");
		assertTrue(rs.next());
		assertEquals(7, rs.getInt("id"));
		assertTrue(new File(folder, "ss.lck").exists());

		statement.execute("SHUTDOWN");
		connection.close();
		assertFalse(new File(folder, "ss.lck").exists());
		for (File file : folder.listFiles())
		{
			file.delete();
		}
		folder.delete();
	}
}
