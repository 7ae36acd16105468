package com.garvotra.util;

import org.apache.log4j.Category;
import org.hsqldb.Server;

/** 
 * A class for starting the Hypersonic database.
 */
public class StartHypersonic
{
	private static Category log = Category.getInstance(StartHypersonic.class.getName());

	/**
	 * Starts the server for the database at databasePath (the path of the database files
	 * without their extension, e.g. "/opt/app/resource/db/ss").
	 */
	public static void startServer(String port, String databasePath) {
		if (log.isInfoEnabled())
			log.info("Starting Hypersonic server...", new RuntimeException());
		Server server = new Server();
		server.setDatabasePath(0, "file:" + databasePath);
		server.setDatabaseName(0, "ss_server");
		// Set the port only if a port is specified
		if(Integer.parseInt(port) > -1)
			server.setPort(Integer.parseInt(port));
		server.start();
	}

	public static void startServer(String port) {
		startServer(port, "resource/db/ss");
	}
	
	/**
	 * Arguments: the port (-1 for the default port) and the database path; without a path the
	 * database under the current directory is used.
	 */
	public static void main(String args[])
	{
		if (args.length > 1)
			startServer(args[0], args[1]);
		else
			startServer(args.length > 0 ? args[0] : "-1");
	}
}
