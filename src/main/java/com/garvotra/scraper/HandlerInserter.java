/*
 * Runs an allow-list check on one accepted socket in its own thread, closing rejected connections
 * and handing allowed ones to the server's session manager.
 */
package com.garvotra.scraper;

import com.garvotra.util.General;

import java.io.IOException;
import java.net.Socket;

class HandlerInserter extends Thread {

	Socket socket = null;
	private final ScrapingServer server;

	public HandlerInserter(ScrapingServer server, Socket socket) {
		this.server = server;
		setName("HandlerInserterThread");
		this.socket = socket;
	}

	public void run() {

		if (!General.ipAddressAllowedToConnect(socket.getInetAddress()
				.getHostAddress())) {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				ScrapingServer.log.error(e.toString());
			}
		} else {
			// From here the session manager owns the socket, and this thread does not close it.
			server.sessionManager.insertRemoteScrapingSessionHandler(socket);
		}
	}
}
