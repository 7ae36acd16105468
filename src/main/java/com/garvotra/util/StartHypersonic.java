package com.garvotra.util;

import org.apache.log4j.Category;
import org.hsqldb.Server;

/** 
 * A class for starting the Hypersonic database.
 */
public class StartHypersonic
{
	private static Category log = Category.getInstance(StartHypersonic.class.getName());

	public static void startServer(String port) {
		if (log.isInfoEnabled())
			log.info("Starting Hypersonic server...", new RuntimeException());
		Server server = new Server();
		server.setDatabasePath(0, "file:resource/db/ss");
		server.setDatabaseName(0, "ss_server");
		// Set the port only if a port is specified
		if(Integer.parseInt(port) > -1)
			server.setPort(Integer.parseInt(port));
		server.start();
	}
	
	public static void main(String args[])
	{
		startServer(args.length > 0 ? args[0] : "-1");
	}
}
