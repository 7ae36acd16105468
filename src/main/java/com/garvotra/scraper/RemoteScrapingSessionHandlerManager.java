package com.garvotra.scraper;

import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * A RemoteScrapingSessionHandlerManager is responsible for managing remote
 * control scraping sessions. It creates a new instance of the
 * RemoteScrapingSessionHandler object for each new socket connection,
 * which is responsible for servicing the requests.
 */
public class RemoteScrapingSessionHandlerManager {

    // -----------------
    //     VARIABLES
    // -----------------

    /** The category to use for logging */
    public static Category log = Category.getInstance(RemoteScrapingSessionHandlerManager.class.getName());

    /** The RemoteScrapingSessionHandlers which are currently handling sessions */
    private HashSet remoteScrapingSessionHandlers = new HashSet();

    // ---------------------
    //     CONSTRUCTORS
    // ---------------------

    /**
     * Initiates a new RemoteScrapingSessionHandlerManager.
     */
    public RemoteScrapingSessionHandlerManager() {
        super();
    }

    // -----------------
    //     METHODS
    // -----------------

    /**
     * Sets up a new handler to service the specified socket connection.
     * 
     * @param socket the connected socket object to handle the session
     */
    public synchronized void insertRemoteScrapingSessionHandler(Socket socket) {
        RemoteScrapingSessionHandler handler = new RemoteScrapingSessionHandler(socket);
        remoteScrapingSessionHandlers.add(handler);
        handler.setManager(this);
        handler.startService();
        handler = null;
    }

    /**
     * Called when a remote scraping session has completed.  As a result, it is no longer
     * needed, so it can be removed.
     * 
     * @param handler the RemoteScrapingSessionHandler which needs to be removed
     */
    public synchronized void removeRemoteScrapingSessionHandler(RemoteScrapingSessionHandler handler) {
        RemoteScrapingSessionHandler tmpHandler = null;
        for (Iterator i = remoteScrapingSessionHandlers.iterator(); i.hasNext();) {
            tmpHandler = (RemoteScrapingSessionHandler) i.next();
            if (handler.equals(tmpHandler)) {
                remoteScrapingSessionHandlers.remove(tmpHandler);
                break;
            }
        }
    }

    /**
     * Gets the number of currently running RemoteScrapingSessionHandlers
     * 
     * @return the number of currently running RemoteScrapingSessionHandlers
     */
    public synchronized int getNumRemoteScrapingSessionHandlers() {
        return remoteScrapingSessionHandlers.size();
    }
}
