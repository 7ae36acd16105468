/*
 * Serves one socket client on its own thread. run reads commands one line at a time and keeps a
 * single current scraping session, which SSNEW loads as a copy from ScrapingSessionManager. Most
 * requests get one reply line: data, an ER#-prefixed error, or an empty line as an
 * acknowledgement. dataRecordToString and dataSetToString flatten records and sets to URL-encoded
 * key=value text. All replies go through the shared writer out, which scrapingSessionCompleted
 * also uses to mark the end of a scrape. The manager must be set before startService starts the
 * thread, because every exit path of run calls back into it.
 */
package com.garvotra.scraper;

import com.garvotra.Settings;
import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;
import com.garvotra.controller.ControllerMain;
import com.garvotra.util.General;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * A RemoteScrapingSessionHandler is the object responsible for servicing
 * remote scraping-session requests over a socket connection.
 * This class is instantiated by the RemoteScrapingSessionHandlerManager
 * which manages the sessions.
 */
public class RemoteScrapingSessionHandler extends Thread implements ScrapingSessionNotifiable {

    // -----------------
    //     VARIABLES
    // -----------------

    /** The category to use for logging */
    public static Category log = Category.getInstance(RemoteScrapingSessionHandler.class.getName());

    /** The socket the remote session is connected to */
    private Socket socket;

    /** A flag denoting that the service for this connection has been blocked */
    private boolean blocked = false;

    /** The RemoteScrapingSessionHandlerManager controlling this handler */
    private RemoteScrapingSessionHandlerManager manager = null;

    /** The OutputStream for sending data to the client */
    private BufferedWriter out = null;

    // ---------------------
    //     CONSTRUCTORS
    // ---------------------

    /**
     * Initiates a new RemoteScrapingSessionHandler for the specificed socket.
     * 
     * @param socket the socket the remote session is connected to
     */
    public RemoteScrapingSessionHandler(Socket socket) {
        super();
        setName("RemoteScrapingSessionHandler");
        // The socket is only stored here. Its streams are opened in run, so nothing is read or
        // written until startService starts the thread.
        this.socket = socket;
    }

    // -----------------------------
    //     CONFIGURATION METHODS
    // -----------------------------

    /**
     * Sets the RemoteScrapingSessionHandlerManager controlling this handler.
     * 
     * @param manager the manager
     */
    public void setManager(RemoteScrapingSessionHandlerManager manager) {
        // This must be called before startService, because the normal end of run and both of its
        // error handlers call removeRemoteScrapingSessionHandler on this field.
        this.manager = manager;
    }

    // -----------------
    //     METHODS
    // -----------------

    /**
     * Starts handling remote connections.
     */
    public void startService() {
        // The flag is cleared before the thread starts. A Thread can be started only once, so each
        // handler serves a single connection.
        blocked = false;
        start();
    }

    /**
     * Disconnects from the remote session.
     */
    public void disconnect() {
        try {
            // Closing the socket from another thread makes a read blocked in run fail, which ends
            // the session through one of run's error handlers.
            if (socket != null)	socket.close();
        } catch (IOException e) {
            // Close failures are only logged, so block and the error paths in run never see them.
            log.error(e.toString());
        }
    }

    /**
     * Marks this handler as blocked and closes its connection.
     */
    public void block() {
        // The flag stays true until startService clears it. block closes the connection but does
        // not remove the handler from the manager.
        blocked = true;
        disconnect();
    }

    /**
     * Determines whether or not this session has been blocked.
     * 
     * @return true if this session has been blocked; false otherwise
     */
    public boolean isBlocked() {
        return blocked;
    }

    /**
    * Begins reading incoming requests/data.
     */
    public void run() {

        // This outer handler catches anything the inner IOException handler does not, such as
        // runtime errors from a command. It logs the error, closes the socket and unregisters the
        // handler.
        try {

            // The session lives across requests. SSNEW replaces it, and every command except
            // SSNEW, DISCONNECT, STOP, DBHOTSWAP and unknown ones refuses to run while it is null.
            ScrapingSession scrapingSession = null;
            RemoteScrapingSessionCommand command = null;

            try {
                // Open a stream for writing our results directly to the client
                out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), Settings.getDefaultCharacterSet()));

                // Open a stream for reading requests from the client
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), Settings.getDefaultCharacterSet()));
                String inputLine = null, outputLine = null;

                // A null from readLine means the client closed its side. That leaves the loop the
                // same way DISCONNECT does and runs the normal cleanup below.
                while ((inputLine = in.readLine()) != null) {

                    inputLine = RemoteScrapingSessionCommand.replaceCarriageReturnAndNewLineReplacers(inputLine);

                    command = new RemoteScrapingSessionCommand(inputLine);

                    // Commands are matched by calling equals with a keyword string. Commands with
                    // no return value still write an empty line so the client's one-line read
                    // completes.
                    if (command.equals("DISCONNECT")) {
                        break;
                    }
                    else if (command.equals("SSNEW")) {
                        // Hot-swap the scraping system in case any of the files used have been changed
                        General.doFullHotSwapFromFiles();

                        // Load the specified scraping session
                        scrapingSession = ScrapingSessionManager.getInstance().getScrapingSessionCopy(command.getParameter(0));
                        // A null copy also discards any earlier session, because the assignment
                        // above has already happened. Later commands then report the not-set error
                        // until a successful SSNEW.
                        if (scrapingSession == null) {
                            sendToClient("ER#Invalid scraping session.");
                            continue;
                        } else {
                            // Making this handler the parent of the session's notifiable gives the
                            // session a route back to this handler's ScrapingSessionNotifiable
                            // callbacks, such as scrapingSessionCompleted.
                            FileScrapingSessionNotifiable notifiable = new FileScrapingSessionNotifiable(scrapingSession.getName());
                            notifiable.setParentScrapingSessionNotifiable(this);
                            scrapingSession.setScrapingSessionNotifiable(notifiable);
                            // New sessions start non-lazy. SETLAZYSCRAPE can change this before
                            // SCRAPE is sent.
                            scrapingSession.setDoLazyScrape(false);
                        }

                        // There is no return value
                        out.newLine();
                        out.flush();
                    }
                    else if (command.equals("SETVAR")) {
                        if (scrapingSession == null) {
                            sendToClient("ER#Scraping session was either invalid or has not been set.");
                            continue;
                        }
                        // Parameter 0 is passed as the variable name and parameter 1 as its value.
                        // The empty line acknowledges the call.
                        scrapingSession.setVariable(command.getParameter(0), command.getParameter(1));
                        sendToClient("");
                    }
                    else if (command.equals("SETTIMEOUT")) {
                        if (scrapingSession == null) {
                            sendToClient("ER#Scraping session was either invalid or has not been set.");
                            continue;
                        }
                        try {
                            // A value such as "abc" makes parseInt throw. The client gets an ER#
                            // line and the session keeps its previous timeout.
                            scrapingSession.setTimeout(Integer.parseInt(command.getParameter(0)));
                        } catch (NumberFormatException nfe) {
                            sendToClient("ER#The value " + command.getParameter(0) + " is not a valid timeout.");
                            continue;
                        }

                        // There is no return value
                        out.newLine();
                        out.flush();
                    }
                    else if (command.equals("SETLAZYSCRAPE")) {
                        if (scrapingSession == null) {
                            sendToClient("ER#Scraping session was either invalid or has not been set.");
                            continue;
                        }
                        // Only "true" in any letter case turns lazy scraping on. Any other value,
                        // for example "yes", turns it off.
                        scrapingSession.setDoLazyScrape(command.getParameter(0).toUpperCase().equals("TRUE"));

                        // There is no return value
                        out.newLine();
                        out.flush();
                    }
                    else if (command.equals("GETVAR")) {
                        if (scrapingSession == null) {
                            sendToClient("ER#Scraping session was either invalid or has not been set.");
                            continue;
                        }
                        Object val = scrapingSession.getVariable(command.getParameter(0));

                        // Records are sent as DR# followed by key=value pairs, and sets as DS#
                        // followed by all their records. Strings pass through
                        // replaceCarriageReturnsAndNewLines before being written as a single reply
                        // line.
                        if (val instanceof DataRecord) {
                            val = "DR#" + dataRecordToString((DataRecord) val);
                        } else if (val instanceof DataSet) {
                            // Load the DataSet from cache if it is not currently loaded
                            ((DataSet) val).loadFromCache();

                            // All data records are embedded in a single response
                            val = "DS#" + dataSetToString((DataSet) val);
                        } else if (val instanceof String) {
                            val = RemoteScrapingSessionCommand.replaceCarriageReturnsAndNewLines((String) val);
                        }

                        // A missing variable produces an empty line, because sendToClient turns
                        // null into "". Any other type is sent through its toString.
                        sendToClient((val == null ? null : val.toString()));
                    }
                    else if (command.equals("GETDR") || command.equals("GETDRDS")) {

                        if (scrapingSession == null) {
                            sendToClient("ER#Scraping session was either invalid or has not been set.");
                            continue;
                        }
                        // GETDR reads a record index from parameter 1, while GETDRDS replies with
                        // the record count. Both first check that parameter 0 names a non-null
                        // DataSet.
                        Object dataSet = scrapingSession.getVariable(command.getParameter(0));

                        if (dataSet == null) {
                            sendToClient("ER#The variable " + command.getParameter(0) + " is null.");
                            continue;
                        }

                        if (!(dataSet instanceof DataSet)) {
                            sendToClient("ER#The variable " + command.getParameter(0) + " is not a DataSet.");
                            continue;
                        }

                        try {
                            if (command.equals("GETDR")) {
                                // Parameter 1 is parsed as the index. "abc" gives the
                                // invalid-index error, and if getDataRecord throws
                                // IndexOutOfBoundsException for, say, "7" on a three-record set,
                                // the reply reports that the set has 3 records.
                                DataRecord dataRecord = ((DataSet) dataSet).getDataRecord(Integer.parseInt(String.valueOf(command.getParameter(1))));
                                sendToClient("DR#" + dataRecordToString(dataRecord));
                            } else {
                                sendToClient(String.valueOf(((DataSet) dataSet).getNumDataRecords()));
                            }
                        } catch (NumberFormatException nfe) {
                            sendToClient("ER#The value " + command.getParameter(1) + " is not a valid index.");
                        } catch (IndexOutOfBoundsException aiobe) {
                            sendToClient("ER#The index " + command.getParameter(1) + " is not valid for this DataSet. The DataSet contains " + ((DataSet) dataSet).getNumDataRecords() + " records.");
                        }
                    }
                    else if (command.equals("GETALLVARS")) {
                        if (scrapingSession == null) {
                            sendToClient("ER#Scraping session was either invalid or has not been set.");
                            continue;
                        }
                        sendToClient(scrapingSession.getAllSessionVariablesAsURLEncodedString());
                    }
                    else if (command.equals("TIMEDOUT")) {
                        if (scrapingSession == null) {
                            sendToClient("ER#Scraping session was either invalid or has not been set.");
                            continue;
                        }
                        sendToClient(scrapingSession.sessionTimedOut() ? "true" : "false");
                    }
                    else if (command.equals("SCRAPE")) {
                        if (scrapingSession == null) {
                            sendToClient("ER#Scraping session was either invalid or has not been set.");
                            continue;
                        }
                        // Lazy sessions are handed to ScrapingSessionManager, and the others start
                        // scraping themselves. After a lazy run this handler sends the completion
                        // line itself and leaves the loop, so that connection serves only one
                        // scrape.
                        if (scrapingSession.doLazyScrape()) ScrapingSessionManager.getInstance().runScrapingSession(scrapingSession);
                        else scrapingSession.startScraping();
                        if (scrapingSession.doLazyScrape()) {
                            // It has finished; break out of remote command loop so that the session is removed.
                            scrapingSessionCompleted();
                            break;
                        }
                    }
                    else if (command.equals("STOP")) {
                        // This ends the whole application, not just this connection, and no reply
                        // line is written.
                        ControllerMain.exitApp();
                    }
                    else if (command.equals("LOADSTATE")) {
                        if (scrapingSession == null) {
                            sendToClient("ER#Scraping session was either invalid or has not been set.");
                            continue;
                        }
                        if (log.isDebugEnabled()) log.debug("Loading state.");
                        try {
                            // Parameter 0 is handed to the session's state loader. An IOException
                            // is reported to the client, and the empty acknowledgement is skipped.
                            scrapingSession.getScrapingSessionState().loadState(command.getParameter(0));
                        } catch (IOException ioe) {
                            sendToClient("ER#The state could not be loaded: " + ioe.getMessage());
                            continue;
                        }
                        out.newLine(); out.flush();
                    }
                    else if (command.equals("DBHOTSWAP")) {
                        // This command needs no session. It reloads from the database and answers
                        // with an empty line.
                        General.doFullHotSwapFromDatabase();
                        out.newLine(); out.flush();
                    }
                    else {
                        // Every command gets one reply line, or the client waits for ever.
                        sendToClient("ER#Unknown command.");
                    }
                }

                // Close the stream for writing results to the client
                out.close(); in.close();

                // Close the socket connection
                socket.close();

                // Remove this object since it has finished
                manager.removeRemoteScrapingSessionHandler(this);
                // This cleanup runs only when the loop ends normally. Streams and socket are
                // closed, the handler is unregistered, and a non-lazy session is reset if
                // resetOnCompletion asks for it. Lazy sessions are left as they are.
                if (scrapingSession != null && !scrapingSession.doLazyScrape()) {
                    if (scrapingSession.resetOnCompletion()) scrapingSession.reset();
                }
            } catch (IOException ioe) {
                // On an IO failure the session is not reset, but the socket is still closed and
                // the handler is still removed from the manager.
                log.error("An IOException occurred.  The message was: " + ioe.getMessage(), ioe);
                disconnect();
                manager.removeRemoteScrapingSessionHandler(this);
            }

        } catch (Exception e) {
            log.error("An unexpected error occurred. The error was: " + e.getMessage(), e);
            disconnect();
            manager.removeRemoteScrapingSessionHandler(this);
        }
    }

    /**
     * Builds key=value pairs joined by &, in the order the record's keys enumeration gives. Values
     * are URL-encoded and keys are not, so a record with a="x y" and b="1" gives a=x+y&b=1.
     */
    private String dataRecordToString(DataRecord dataRecord) {
        StringBuffer convertedString = new StringBuffer();
        Object key = null;
        for (Enumeration e = dataRecord.keys(); e.hasMoreElements();) {
            key = e.nextElement();
            convertedString.append(key + "=" + URLEncoder.encode(dataRecord.get(key).toString()) + "&");
        }
        // Cut off the trailing separator, if any
        if (convertedString.length() == 0) return "";
        // The trailing & is dropped, so "a=1&b=2&" becomes "a=1&b=2". The empty check above keeps
        // substring from receiving an end index of -1.
        return convertedString.toString().substring(0, convertedString.toString().length() - 1);
    }

    private String dataSetToString(DataSet dataSet) {
        StringBuffer convertedString = new StringBuffer();
        int iterations = 0;
        // Each record's text is followed by one space, and trim removes the last one. Values
        // cannot contain raw spaces because URLEncoder turns them into +.
        for (Iterator i = dataSet.getAllDataRecords().iterator(); i.hasNext();) {
            convertedString.append(dataRecordToString((DataRecord) i.next()) + " ");
            iterations++;
        }

        // Cut off any extra space at the end
        return convertedString.toString().trim();
    }

    /**
     * Messages given to this ScrapingSessionNotifiable callback are discarded, and nothing reaches
     * the client.
     */
    public void log(String message) {}

    /**
     * Writes exactly one reply line and flushes at once, because the client waits for that line
     * before sending its next request. null is sent as an empty line.
     */
    private void sendToClient(String message) throws IOException {
        if (message == null) message = "";
        out.write(message);
        out.newLine();
        out.flush();
    }

    /**
     * An empty line marks the end of a scrape. out is null until run opens it, and write errors
     * are ignored because the client may already have gone.
     */
    public void scrapingSessionCompleted() {
        if (out != null) {
            try {
                out.newLine();
                out.flush();
            } catch (Exception e) {}
        }
    }
}
