/*
 * Keeps a process-wide, lazily loaded list of ScrapeableSession records backed by
 * BScrapingSession. The first access through getScrapeableSessions loads the stored rows and trims
 * the list to Settings.getMaximumNumberOfScrapeableSessions by dropping the oldest runs that are
 * not in process. It then links each record to the prior run of the same scraping session for its
 * previous elapsed time and record count. Lookups iterate over a copy of the list, removal deletes
 * the log file and the stored row, and save persists in-process runs and detaches completed ones.
 * Most public methods synchronize on the class, and that lock guards the shared list.
 */
package com.garvotra.scraper;

import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.server.ScrapingSessionServerLog;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ScrapeableSessionManager {
    
    public static Logger log = Logger.getLogger(ScrapeableSessionManager.class);
    /**
     * Null means not loaded yet; isLoaded, load and reload depend on that.
     */
    private static ArrayList scrapeableSessions = null;
    
    /**
     * Not synchronized itself; it is reached through synchronized callers such as
     * getScrapeableSessions and reload.
     */
    protected static void load() {
        if (isLoaded()) {
            return;
        }
        
        // The list is assigned before the loop, so the call from addScrapeableSession back into
        // getScrapeableSessions sees isLoaded as true and does not start a second load.
        scrapeableSessions = new ArrayList();
        ResultSet rs = BScrapingSession.getScrapeableSessions();
        Settings.getMaximumNumberOfScrapeableSessions();
        int numLoaded = 0;
        try {
            while (rs != null && rs.next()) {
                // Each row goes through the stored-values constructor, which rewrites an "In
                // Process" status to "Interrupted" and saves it.
                addScrapeableSession(new ScrapeableSession(rs.getInt("scrapeable_sessionid"), rs.getInt("scraping_sessionid"), rs.getLong("start_time"), rs.getLong("elapsed_time"), rs.getInt("num_records_scraped"), General.intToBoolean(rs.getInt("is_error")),
                        rs.getString("status"), rs.getString("error_message"), rs.getString("log_file_name"),
                        rs.getInt("relative_time_threshold"), rs.getInt("relative_records_scraped_threshold"),
                        rs.getString("saved_session_variables")));
                numLoaded++;
			}
		} catch (SQLException se) {
            // An SQL failure is only logged, and the rows read so far are kept; the finally block
            // still closes the result set.
            log.error(se.getMessage());
        } finally {
            DataMain.closeResultSet(rs);
        }
        // addScrapeableSession trims before each insert, so this final trim is what brings the
        // list down to the maximum after the last row.
        removeOldestScrapeableSessions();
        setPreviousValuesOnScrapeableSessions();
    }
    
    /**
     * Discards the in-memory records, including their links to live sessions, and rebuilds them
     * from storage.
     */
    public static synchronized void reload() {
        scrapeableSessions = null;
        load();
    }
    
    public static synchronized void replaceScrapingSession(ScrapingSession oldScrapingSession, ScrapingSession newScrapingSession) {
        if (oldScrapingSession == null || newScrapingSession == null) {
            return;
        }
        
        ScrapeableSession tmpScrapeableSession = null;
        Iterator iterator = getScrapeableSessionsIterator();
        while (iterator.hasNext()) {
            tmpScrapeableSession = (ScrapeableSession)iterator.next();
            // Matches with equals on the attached session and skips detached records. Both the
            // record and its session take the new ID, because getScrapingSessionID reads from the
            // session while one is attached.
            if (tmpScrapeableSession.getScrapingSession() != null && tmpScrapeableSession.getScrapingSession().equals(oldScrapingSession)) {
                tmpScrapeableSession.setScrapingSessionID(newScrapingSession.getID());
                tmpScrapeableSession.getScrapingSession().setID(newScrapingSession.getID());
            }
        }
    }
    
    public static boolean isLoaded() {
        return scrapeableSessions != null;
    }
    
    /**
     * Records with no earlier run of the same scraping session keep their previous values
     * unchanged, which is -1 if they were never set.
     */
    public static synchronized void setPreviousValuesOnScrapeableSessions() {

        ScrapeableSession tmpScrapeableSession = null;
        ScrapeableSession previousScrapeableSession = null;
        Iterator iterator = getScrapeableSessionsIterator();
        while (iterator.hasNext()) {
            tmpScrapeableSession = (ScrapeableSession)iterator.next();
            previousScrapeableSession = getPriorScrapeableSession(tmpScrapeableSession);
            if (previousScrapeableSession != null) {
                tmpScrapeableSession.setPreviousElapsedTime(previousScrapeableSession.getElapsedTime());
                tmpScrapeableSession.setPreviousNumRecordsScraped(previousScrapeableSession.getNumRecordsScraped());
            }
        }
    }
    
    /**
     * Sorts the stored list in place using ScrapeableSession.compareTo, which also changes the
     * order that the by-name lookup walks.
     */
    public static synchronized void sortScrapeableSessions() {
        Collections.sort(getScrapeableSessions());
    }
    
    
    private static synchronized ArrayList getScrapeableSessions() {
        load();
        return scrapeableSessions;
    }
    
    public static int getNumScrapeableSessions() {
        return getScrapeableSessions().size();
    }
    
    /**
     * Trimming runs before the add, so a list that already holds exactly the maximum ends one
     * over. For example, with a maximum of 5 and a size of 5 nothing is removed and the size
     * becomes 6, until the next add or load trims it.
     */
    public static synchronized void addScrapeableSession(ScrapeableSession scrapeableSession) {
        if (scrapeableSession == null) {
            return;
        }
        removeOldestScrapeableSessions();
        getScrapeableSessions().add(scrapeableSession);
	}

    /**
     * Removes the count minus the maximum, one entry at a time; for example, 8 entries with a
     * maximum of 5 removes three. Any step that finds no eligible entry removes nothing.
     */
    private static void removeOldestScrapeableSessions() {
        if (getNumScrapeableSessions() > Settings.getMaximumNumberOfScrapeableSessions()) {
            int numScrapeableSessionsToRemove = getNumScrapeableSessions() - Settings.getMaximumNumberOfScrapeableSessions();
            for (int i = 0; i < numScrapeableSessionsToRemove; i++) {
                removeOldestScrapeableSession();
            }
        }
    }

    /**
     * Iterates over a copy, so callers outside the lock never see the list change under them.
     */
    public static synchronized Iterator getScrapeableSessionsIterator() {
        return new ArrayList(getScrapeableSessions()).iterator();
    }

    public static synchronized void removeScrapeableSession(int id) {
        ScrapeableSession scrapeableSession = getScrapeableSession(id);
        removeScrapeableSession(scrapeableSession);
    }
    
    public static synchronized void removeScrapeableSession(ScrapeableSession scrapeableSession) {
        if (scrapeableSession == null) {
            return;
        }
        // Up to ten attempts are made; the loop stops once removeLog reports success and the file
        // under the log folder path no longer exists. The stored row is deleted even if every
        // attempt fails.
        if (scrapeableSession.getRemoveLogFileOnCompletion()) {
            // retry a few times until the log file is really gone
            for (int i = 0; i < 10; i++) {
                boolean deleteSucceeded = ScrapingSessionServerLog.removeLog(scrapeableSession.getLogFileName());
                boolean fileExists = new File(ScrapingSessionServerLog.getLogFolderPath() + scrapeableSession.getLogFileName()).exists();
                if (deleteSucceeded && !fileExists) {
                    break;
                }
            }
        }
        BScrapingSession.deleteScrapeableSession(scrapeableSession.getID());
        getScrapeableSessions().remove(scrapeableSession);
        // Other records may have taken their previous values from the removed one, so every link
        // is rebuilt.
        setPreviousValuesOnScrapeableSessions();
	}
    
    /**
     * Picks the earliest start time among records whose status is not "In Process". When no record
     * is eligible the candidate stays null, and removeScrapeableSession returns without changing
     * anything.
     */
    private static synchronized void removeOldestScrapeableSession() {
        ScrapeableSession tmpScrapeableSession = null;
        ScrapeableSession candidateScrapeableSession = null;
        Iterator iterator = getScrapeableSessionsIterator();
        while (iterator.hasNext()) {
            tmpScrapeableSession = (ScrapeableSession)iterator.next();
            if (candidateScrapeableSession == null 
                    || tmpScrapeableSession.getStartTime() < candidateScrapeableSession.getStartTime()) {
                if (!tmpScrapeableSession.getStatus().equals("In Process")) {
                    candidateScrapeableSession = tmpScrapeableSession;
                }
            }
        }
        
        removeScrapeableSession(candidateScrapeableSession);
    }
    
    public static synchronized ScrapeableSession getScrapeableSession(int id) {
        ScrapeableSession tmpScrapeableSession = null;
        Iterator iterator = getScrapeableSessionsIterator();
        while (iterator.hasNext()) {
            tmpScrapeableSession = (ScrapeableSession)iterator.next();
            if (tmpScrapeableSession.getID() == id) {
                return tmpScrapeableSession;
            }
        }
        return null;
    }
    
    /**
     * Among records whose name matches by General.equalsUpperCase, returns the one with the latest
     * start time; when start times are equal, the first in list order is kept.
     */
    public static synchronized ScrapeableSession getMostRecentScrapeableSession(String scrapingSessionName) {
        if (scrapingSessionName == null) {
            return null;
        }
        ScrapeableSession tmpScrapeableSession = null;
        ScrapeableSession candidateScrapeableSession = null;
        Iterator iterator = getScrapeableSessionsIterator();
        while (iterator.hasNext()) {
            tmpScrapeableSession = (ScrapeableSession)iterator.next();
            if ((tmpScrapeableSession.getScrapingSessionName() != null) && (General.equalsUpperCase(tmpScrapeableSession.getScrapingSessionName(), scrapingSessionName))) {
                if (candidateScrapeableSession == null) {
                    candidateScrapeableSession = tmpScrapeableSession;
                } else {
                    if (candidateScrapeableSession.getStartTime() < tmpScrapeableSession.getStartTime()) {
                         candidateScrapeableSession = tmpScrapeableSession;
                    }                   
                }
            }
        }
        return candidateScrapeableSession;
    }
    
    public static synchronized ScrapeableSession getScrapeableSession(ScrapingSession scrapingSession) {
        if (scrapingSession == null) {
            return null;
        }
        ScrapeableSession tmpScrapeableSession = null;
        Iterator iterator = getScrapeableSessionsIterator();
        while (iterator.hasNext()) {
            tmpScrapeableSession = (ScrapeableSession)iterator.next();
            // Compares the hashCode of the attached session rather than using equals, and returns
            // the first record in list order whose session hash equals the argument's.
            if ((tmpScrapeableSession.getScrapingSession() != null) && (tmpScrapeableSession.getScrapingSession().hashCode() == scrapingSession.hashCode())) {
                return tmpScrapeableSession;
            }
        }
        return null;
    }
    
    /**
     * Returns the first match in list order, not the most recent; getMostRecentScrapeableSession
     * picks by start time instead.
     */
    public static synchronized ScrapeableSession getScrapeableSession(String scrapingSessionName) {
        if (scrapingSessionName == null) {
            return null;
        }
        ScrapeableSession tmpScrapeableSession = null;
        Iterator iterator = getScrapeableSessionsIterator();
        while (iterator.hasNext()) {
            tmpScrapeableSession = (ScrapeableSession)iterator.next();
            if ((tmpScrapeableSession.getScrapingSessionName() != null) && (General.equalsUpperCase(tmpScrapeableSession.getScrapingSessionName(), scrapingSessionName))) {
                return tmpScrapeableSession;
            }
        }
        return null;
    }
    
    /**
     * Not synchronized itself; only the lookup holds the class lock.
     */
    public static void nullScrapingSessionReference(ScrapingSession scrapingSession) {
        if (scrapingSession == null) {
            return;
        }
        ScrapeableSession tmpScrapeableSession = getScrapeableSession(scrapingSession);
        if (tmpScrapeableSession != null) {
            tmpScrapeableSession.nullScrapingSessionReference();
        }
    }
    
    /**
     * Changes the status only in memory; nothing is saved here.
     */
    public static void setScrapeableSessionStatus(ScrapingSession scrapingSession, String status) {
        if (scrapingSession == null) {
            return;
        }
        ScrapeableSession tmpScrapeableSession = getScrapeableSession(scrapingSession);
        if (tmpScrapeableSession != null) {
            tmpScrapeableSession.setStatus(status);
        }
    }
    
    public static void completeScrapeableSession(ScrapingSession scrapingSession) {
        // only for enterprise edition or better
        if (!Settings.isEditionEnterpriseOrBetter()) {
            return;
        }
        
        ScrapeableSession scrapeableSession = getScrapeableSession(scrapingSession);
        if (scrapeableSession == null) {
            return;
        }
        if (scrapeableSession.getScrapingSession() != null) {
            scrapeableSession.completeScrapingSession();
        }
        // Saving after the snapshot makes the stored row hold the final values; a record that is
        // already detached is saved as it stands.
        scrapeableSession.save();
    }
    
    /**
     * "In Process" records are saved on every call. "Completed" records are saved once and then
     * detached, so later calls skip them. Records with any other status are not saved here.
     */
    public synchronized static void save() {
        ScrapeableSession tmpScrapeableSession = null;
        Iterator iterator = getScrapeableSessionsIterator();
        while (iterator.hasNext()) {
            tmpScrapeableSession = (ScrapeableSession) iterator.next();
            if (tmpScrapeableSession.getStatus().equals("In Process")) {
                tmpScrapeableSession.save();
            } else if (tmpScrapeableSession.getStatus().equals("Completed")) {
                if (tmpScrapeableSession.containsReferenceToScrapingSession()) {
                    tmpScrapeableSession.save();
                    tmpScrapeableSession.nullScrapingSessionReference();
                }
            }
        }
    }
	
	/**
	 * Returns the run with the same scraping session ID and the latest start time strictly before
	 * the given one, that is, the smallest positive gap. For example, with a target start of 100
	 * and others at 40 and 90, the gaps are 60 and 10, so 90 wins; a run that also starts at 100
	 * is not counted.
	 */
	public synchronized static ScrapeableSession getPriorScrapeableSession(ScrapeableSession scrapeableSession) {
        if (scrapeableSession == null) {
            return null;
        }
        
        ScrapeableSession candiateScrapeableSession = null;
        // Forces the load so that scrapeableSessions is non-null before it is used as the lock
        // object below.
        getScrapeableSessions();
        
        synchronized (scrapeableSessions) {
            ScrapeableSession tmpScrapeableSession = null;
            Iterator iterator = getScrapeableSessionsIterator();
            while (iterator.hasNext()) {
                tmpScrapeableSession = (ScrapeableSession)iterator.next();
                if (tmpScrapeableSession.getScrapingSessionID() == scrapeableSession.getScrapingSessionID() &&
                        tmpScrapeableSession.getStartTime() < scrapeableSession.getStartTime()) {
                    if (candiateScrapeableSession == null) {
                        candiateScrapeableSession = tmpScrapeableSession;
                    } else {
                        if ((scrapeableSession.getStartTime() - tmpScrapeableSession.getStartTime()) < (scrapeableSession.getStartTime() - candiateScrapeableSession.getStartTime())) {
                            candiateScrapeableSession = tmpScrapeableSession;
                        }
                    }
                }
            }
        }
        return candiateScrapeableSession;
    }
}
