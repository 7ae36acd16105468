package com.garvotra.httpeek;

import com.garvotra.util.General;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Category;

/**
 * Accepts proxy connections on its own thread and hands each allowed socket to the session.
 */
public class ServerDaemon extends Thread {
	public static Category log = Category.getInstance(ServerDaemon.class.getName());
	
	//Starts up and runs the main HTTP Proxy thread.

	private boolean blocked = false;
	private ServerSocket serverSocket;
	private HTTPSession session = null;
	private boolean daemonRunning = false;

	public HTTPSession getHTTPSession () { return this.session; }
	public void setHTTPSession (HTTPSession session) { this.session = session; }

	public ServerDaemon () {
		// As a daemon thread it will not keep the JVM alive on exit. This must be set before
		// start().
		setDaemon(true);
		setName("ServerDaemon");
	}

	/**
	 * Binds the listening port. Returns false if the bind fails, for example when the port is in
	 * use, so the caller can report it.
	 */
	public boolean initializeServer(int port) {
		//Initialize the server.
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException ioe) {
			log.warn(ioe.toString(), ioe);
			return false;
		}
		return true;
	}

	public boolean daemonIsRunning () { return this.daemonRunning; } 

	public void startDaemon () {
		//Start the server daemon.
		this.blocked = false;
		daemonRunning = true;
		// A Thread can start only once. A second call throws IllegalThreadStateException, so each
		// start needs a new ServerDaemon.
		this.start();
	}

	/**
	 * The flag is set before the socket is closed, so the SocketException from the pending
	 * accept() finds blocked true and the loop ends.
	 */
	public void shutdownDaemon () {
		//Stop the daemon from accepting connections and stop the running instance.
		//Stop threads (i.e. HTTP Transactions) that are running on the session.
		this.getHTTPSession().blockAll();
		//Stop this ServerDaemon.
		this.blocked = true;
		//Close the main Server Socket.
		try {
			serverSocket.close();
		} catch (IOException e) {
			log.error(e.toString());
		}
		daemonRunning = false;
	}

	public void block() { 
		//Stops this ServerDaemon from continuing.
		this.blocked = true; 
		this.shutdownDaemon();
	}

	public boolean isBlocked() { return this.blocked; }

	public void run() {
		// Beginning-of-session scripts run once on this thread, before the first connection is
		// accepted.
		if (this.getHTTPSession() != null) { this.getHTTPSession().processBeginningOfSessionScripts(); }
		try {
			Socket newServer;

			while (!this.blocked) {
				try {
					//Get a new socket.
					newServer = serverSocket.accept();
					//Pass off the socket to a new HTTP transaction manager.
					//Don't take any further connections from people who aren't allowed.
					if (!General.ipAddressAllowedToConnect(newServer.getInetAddress().getHostAddress())) { 
						// Sockets from addresses that are not allowed are closed and skipped
						// without creating a transaction.
						try {
							if (newServer != null) {
								newServer.close(); 
							}
						} catch (IOException e) {
							log.error(e.toString());
						}
						continue; 
					}
					//Get the HTTP transaction manager to insert/start this new transaction.
					this.session.insertHTTPTransaction(newServer);
				} catch (SocketException e) {
					//This exception is triggered when the server socket is closed.
				} catch (IOException ioe) {
					//Shut down the server.
					log.error(ioe.toString(), ioe);
					// Any other I/O failure while accepting shuts the server down, which also ends
					// the loop.
					this.block();
				} catch (NullPointerException e) {
					//Shut down the server.				
					log.error("Failed to start the proxy server: " + e.getMessage(), e);
					this.block();
				}
			}
		} catch (Exception e) {
			// Anything escaping the accept loop is logged here, and the thread then ends.
			log.error("An unexpected error occurred. The error was: " + e.getMessage(), e);
		}
	}
}
