package com.garvotra.httpeek;

import com.garvotra.business.BHTTPSession;
import com.garvotra.model.Folder;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class HTTPSessionManager {
    static public Logger log = Logger.getLogger(HTTPSessionManager.class);
    /**
     * Created and filled from the database on first access. Being a TreeSet, it iterates in the
     * elements' natural order.
     */
    private static TreeSet sessions = null;

    private static TreeSet getHTTPSessions() {
        if (sessions == null) {
            // Assigned before loading because loadHTTPSessions adds straight to this field. If
            // loading fails, the set stays partly filled and is never reloaded.
            sessions = new TreeSet();
            HTTPSessionManager.loadHTTPSessions();
        }
        return sessions;
    }

    public static Iterator getHTTPSessionsIterator() {
        return getHTTPSessions().iterator();
    }

    public static int getNumHTTPSesssions() {
        return getHTTPSessions().size();
    }

    private static void clearHTTPSessions() {
        getHTTPSessions().clear();
    }

    /**
     * Get the zero-index position of the specified httpsession in the sorted session set
     *@param session The httpsession to search for
     *@return The zero-index position of the specified httpsession, -1 if it is not found
     */
    public static int getSequenceForHTTPSession(HTTPSession session) {
        int tmpSequence = 0;
        Iterator iterator = HTTPSessionManager.getHTTPSessionsIterator();
        while (iterator.hasNext()) {
            HTTPSession tmpSession = (HTTPSession)iterator.next();
            // Matches by toString, not equals. The position counts in sorted iteration order.
            if (session.toString().equals(tmpSession.toString())) {
                return tmpSequence;
            }
            tmpSequence++;
        }
        return -1;
    }

    /**
     *  Gets the number of HTTPSessions with the specified name
     *
     * @param  name Name to compare against names of HTTPSessions
     * @return      The numHTTPSessionsWithName
     */
    public static int getNumHTTPSessionsWithName(String name) {
        int numHTTPSessions = 0;
        Iterator iterator = HTTPSessionManager.getHTTPSessionsIterator();
        while (iterator.hasNext()) {
            HTTPSession tmpSession = (HTTPSession)iterator.next();
            if (General.equalsUpperCase(tmpSession.getName(), name)) {
                numHTTPSessions++;
            }
        }
        return numHTTPSessions;
    }


    /**
     *  Adds a HTTPSession to the set of httpsessions.
     *
     * @param httpSession HTTPSession to be added to the set
     */
    public static void addHTTPSession(HTTPSession httpSession) {
        log.info("Adding an HTTP session.", new RuntimeException());//Logs the caller's stack trace
        if (httpSession == null) {
            log.debug("Returning because the HTTP session is null.");
            return;
        }
        log.debug("The HTTP session is: " + httpSession.getName());
        getHTTPSessions().add(httpSession);
        log.debug("Num HTTP sessions after adding: " + getHTTPSessions().size());
    }

    /**
     * Creates a new HTTPSession and adds it to the set of httpsessions.
     *@param folder Folder to be associated with the created httpsession
     *@return A new HTTPSession instance
     */
    public static HTTPSession addNewHTTPSession(Folder folder) {
        // The name is computed from the current set before this session joins it.
        HTTPSession httpSession = new HTTPSession(getNextDefaultHTTPSessionName());
        httpSession.setFolder(folder);
        getHTTPSessions().add(httpSession);
        return httpSession;
    }

    /**
     *  Return the next default HTTPSession name by
     * searching existing HTTPSession names for the
     * highest suffix number
     *
     * @return The next available default HTTPSession name
     */
    private static String getNextDefaultHTTPSessionName() {
        // Example: with "New Proxy Session" and "New Proxy Session2" present, this yields "New
        // Proxy Session3". With none present, it yields the bare name.
        String nextName = "New Proxy Session";
        String currentName;
        int nextID = 0;
        int endingInt;
        String ending;
        Iterator iterator = HTTPSessionManager.getHTTPSessionsIterator();
        while (iterator.hasNext()) {
            HTTPSession tmpHTTPSession = (HTTPSession)iterator.next();
            currentName = tmpHTTPSession.getName();
            // Trimmed so trailing spaces are not taken as a suffix.
            currentName = currentName.trim();
            if (General.startsWithUpperCase(currentName, nextName)) {//We found a starting match
                if (currentName.length() > nextName.length()) {//we are successful
                    ending = currentName.substring(nextName.length(), currentName.length());
                    try {
                        // A suffix such as " 5" or "abc" fails to parse and is skipped.
                        endingInt = Integer.parseInt(ending);
                        // A lower suffix seen after a higher one cannot lower nextID.
                        if (endingInt < nextID &&//We found a number less than the highest known number and the next available number has already been set
                        nextID != 0) {//We are going to skip this one because we already have a higher number
                            continue;
                        }
                        else {//This must be a higher number than what we are currently aware of
                            nextID = endingInt + 1;
                            continue;
                        }
                    }
                    catch (Exception xx) {
                        continue;//skip non-numeric attachments
                    }
                }
                else {//We did find a starting match and no ending characters exist
                    // A bare name only forces suffix 1 if no numeric suffix was found first.
                    if (nextID == 0) {//We haven't found another name yet
                        nextID++;
                    }
                }
            }
        }
        if (nextID != 0) {//Override the default of zero because we found a good number
            nextName = nextName + Integer.toString(nextID);
        }
        return nextName.trim();
    }

    /**
     * Removes every HTTPSession whose name matches the given session's name
     * (ignoring case) and detaches the given session from its folder.
     * @param httpSession HTTPSession to be removed
     */
    public static void removeHTTPSession(HTTPSession httpSession) {
        if (httpSession == null) {//Nothing to remove
            return;
        }
        Iterator iterator;
        HTTPSession tmpHTTPSession = null;
        iterator = HTTPSessionManager.getHTTPSessionsIterator();
        while (iterator.hasNext()) {
            tmpHTTPSession = (HTTPSession)iterator.next();

            // Every session whose name matches is removed, not just this instance. The set is
            // rebuilt rather than removed from in place, which avoids modifying the TreeSet during
            // its own iteration.
            if (General.equalsUpperCase(tmpHTTPSession.getName(), httpSession.getName())) {
                HashSet newSet = new HashSet();
                iterator = HTTPSessionManager.getHTTPSessionsIterator();
                while (iterator.hasNext()) {
                    HTTPSession tmpHTTPSession2 = (HTTPSession)iterator.next();
                    if (!General.equalsUpperCase(tmpHTTPSession2.getName(), httpSession.getName())) {
                        newSet.add(tmpHTTPSession2);
                    }

                }
                clearHTTPSessions();
                getHTTPSessions().addAll(newSet);
                // One rebuild already drops every match, so scanning further is pointless.
                break;

            }

        }
        // The folder is detached even if no session in the set had a matching name.
        if (httpSession.getFolder() != null) {
            httpSession.getFolder().removeChild(httpSession);
        }
    }

    /**
     * Load HTTPSessions from the database and add them to the HTTPSession set.
     */
    private static void loadHTTPSessions() {
        ResultSet rs = BHTTPSession.getAllHTTPSessions();
        try {
            // A null result set is treated as no stored sessions.
            while (rs != null &&
                    rs.next()) {
                sessions.add(new HTTPSession(rs.getInt("httpsessionid"), rs.getString("name"), rs.getInt("folderid"),
                        rs.getString("key_store_file_path"), rs.getString("key_store_password")));

            }
        }
        catch (SQLException se) {
            // The error is only logged; sessions read before the failure stay in the set.
            log.error(se.getMessage());
        }
        finally {
            // Runs on success and on failure, so the result set is always closed.
            DataMain.closeResultSet(rs);
        }
    }

    /**
     *  Saves needed httpsessions.
     */
    public static void save() {
        Iterator iterator = getHTTPSessionsIterator();
        while (iterator.hasNext()) {
            HTTPSession tmpSession = (HTTPSession)iterator.next();
            // Only sessions flagged as changed are written back.
            if (tmpSession.getNeedsToBeSaved()) {
                tmpSession.save();
            }
        }
    }

    /**
    *  Dump the contents of the HTTPSession collection to log
     */
    public static void dumpToLog() {
        Iterator iterator = getHTTPSessionsIterator();
        while (iterator.hasNext()) {
            HTTPSession tmpSession = (HTTPSession)iterator.next();
            tmpSession.dumpToLog();
        }
    }

}
