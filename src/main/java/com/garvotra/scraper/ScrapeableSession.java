/*
 * Represents one run of a scraping session as a record that is either bound to a live
 * ScrapingSession or rebuilt from stored values. While a live session is attached, many getters
 * copy its current value into the matching field before returning it, so the fields always hold
 * the last values read. Once the reference is dropped, the getters return those stored values.
 * Attaching a session through setScrapingSession writes the record through BScrapingSession and
 * hands the returned ID to the session. completeScrapingSession snapshots the live values before
 * detaching.
 */
package com.garvotra.scraper;

import com.garvotra.business.BScrapingSession;
import com.garvotra.client.util.WebConstants;
import com.garvotra.util.General;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Implements raw Comparable so that ScrapeableSessionManager can sort its list with
 * Collections.sort; compareTo defines the order.
 */
public class ScrapeableSession implements Comparable, WebConstants {
    
    public static Logger log = Logger.getLogger(ScrapeableSession.class);
    
    /**
     * -1 marks an ID that has not been assigned yet; save replaces it with whatever
     * BScrapingSession.setScrapeableSession returns.
     */
    private int scrapeableSessionID = -1;
    private int scrapingSessionID = -1;
    private String scrapingSessionName = null;
    private long startTime = -1; 
    private String host = null;
    private String port = null;
    private long elapsedTime = -1;
    /**
     * The previous* fields hold values from the prior run of the same scraping session, set by
     * ScrapeableSessionManager.setPreviousValuesOnScrapeableSessions; they stay -1 when no earlier
     * run is found.
     */
    private long previousElapsedTime = -1;
    private int numRecordsScraped = -1;
    private int previousNumRecordsScraped = -1;
    private boolean fatalErrorOccurred = false;
    private String status = null;
    private String errorMessage = null;
    private String logFileName = null;
    private int relativeTimeThreshold = -1;
    private int relativeRecordsScrapedThreshold = -1;
    private String savedSessionVariables = null;
    /**
     * Null for records built from stored values, and again after the record is detached from its
     * session.
     */
    private ScrapingSession session = null;
    /**
     * Stays true unless the session's notifiable is a FileScrapingSessionNotifiable, in which case
     * its getCloseLogFileOnCompletion value is copied in.
     */
    private boolean removeLogFileOnCompletion = true;

    /**
     * setScrapingSession runs first, so the record is saved and its ID is passed to the session
     * before the start time and log-file flag are copied; with a null session nothing is saved and
     * the ID stays -1.
     */
    public ScrapeableSession(ScrapingSession session) {
        setScrapingSession(session);
        
        if (session != null) {
            setStartTime(session.getStartTime());
            if (session.getScrapingSessionNotifiable() instanceof FileScrapingSessionNotifiable) {
                setRemoveLogFileOnCompletion(((FileScrapingSessionNotifiable)session.getScrapingSessionNotifiable()).getCloseLogFileOnCompletion());
            }
        }
    }
    
    /**
     * Rebuilds a record from stored values with no live session attached, so the getters return
     * exactly these values; the scraping session ID is used only to look up the name and log-file
     * flag through ScrapingSessionManager.
     */
    public ScrapeableSession(int scrapeableSessionID, int scrapingSessionID, long startTime, long elapsedTime, int numRecordsScraped, boolean fatalErrorOccurred, 
            String status, String errorMessage, String logFileName, int relativeTimeThreshold, int relativeRecordsScrapedThreshold, String savedSessionVariables) {
        setID(scrapeableSessionID);
        setScrapingSessionID(scrapingSessionID);
        setStartTime(startTime);
        setElapsedTime(elapsedTime);
        setNumRecordsScraped(numRecordsScraped);
        setFatalErrorOccurred(fatalErrorOccurred);
        setStatus(status);
        setErrorMessage(errorMessage);
        setLogFileName(logFileName);
        setRelativeTimeThreshold(relativeTimeThreshold);
        setRelativeRecordsScrapedThreshold(relativeRecordsScrapedThreshold);
        setSavedSessionVariables(savedSessionVariables);
        ScrapingSession tmpScrapingSession = ScrapingSessionManager.getInstance().getScrapingSession(getScrapingSessionID());
        if (tmpScrapingSession != null) {
            setScrapingSessionName(tmpScrapingSession.getName());
            if (tmpScrapingSession.getScrapingSessionNotifiable() instanceof FileScrapingSessionNotifiable) {
                setRemoveLogFileOnCompletion(((FileScrapingSessionNotifiable)tmpScrapingSession.getScrapingSessionNotifiable()).getCloseLogFileOnCompletion());
            }
        }
        
        // With no live session, getStatus returns the stored text, so a stored "In Process" cannot
        // belong to a run that is still going; it is marked "Interrupted" and written back at
        // once, which also refreshes the ID from the save.
        if (getStatus() != null) {
            if (getStatus().equals("In Process")) {
                setStatus("Interrupted");
                save();
            }
        }
    }
    
    public int getID() {
        return scrapeableSessionID;
    }
    
    private void setID(int scrapeableSessionID) {
        this.scrapeableSessionID = scrapeableSessionID;
    }
    
    /**
     * Re-reads the ID from the attached session on each call, so after
     * ScrapeableSessionManager.replaceScrapingSession changes the session's ID this getter reports
     * the new value.
     */
    public int getScrapingSessionID() {
        if (getScrapingSession() != null) {
            scrapingSessionID = getScrapingSession().getID();
        }
        return scrapingSessionID;
    }
    
    public void setScrapingSessionID(int scrapingSessionID) {
        this.scrapingSessionID = scrapingSessionID;
    }
    
    public String getScrapingSessionName() {
        if (getScrapingSession() != null) {
            scrapingSessionName = getScrapingSession().getName();
        }
        return scrapingSessionName;
    }
    
    private void setScrapingSessionName(String scrapingSessionName) {
        this.scrapingSessionName = scrapingSessionName;
    }
    
    public long getStartTime() {
        if (getScrapingSession() != null) {
            startTime = getScrapingSession().getStartTime();
        }
        return startTime;
    }
    
    private void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    
    /**
     * Builds a new formatter on each call because SimpleDateFormat is not thread-safe; it uses the
     * JVM default time zone, and any exception yields an empty string.
     */
    public String getStartTimeAsString() {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            String formattedDate = null;
            formattedDate = simpleDateFormat.format(new Date(getStartTime()));
            return formattedDate;
        } catch (Exception e) {
            return "";
        }
    }
    
    public String getHost() {
        return host;
    }
    private void setHost(String host) {
        this.host = host;
    }
    
    public String getPort() {
        return port;
    }
    private void setPort(String port) {
        this.port = port;
    }
    
    public long getElapsedTime() {
        if (getScrapingSession() != null) {
            elapsedTime = getScrapingSession().getElapsedRunningTime();
        }
        return elapsedTime;
    }
    
    private void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }
    
    public long getPreviousElapsedTime() {
        return previousElapsedTime;
    }
    
    public void setPreviousElapsedTime(long previousElapsedTime) {
        this.previousElapsedTime = previousElapsedTime;
    }
    
    public int getNumRecordsScraped() {
        if (getScrapingSession() != null) {
            numRecordsScraped = getScrapingSession().getNumRecordsScraped();
        }
        return numRecordsScraped;
    }
    
    public int getPreviousNumRecordsScraped() {
        return previousNumRecordsScraped;
    }
    
    public void setPreviousNumRecordsScraped(int previousNumRecordsScraped) {
        this.previousNumRecordsScraped = previousNumRecordsScraped;
    }
    
    private void setNumRecordsScraped(int numRecordsScraped) {
        this.numRecordsScraped = numRecordsScraped;
    }
    
    public boolean getFatalErrorOccurred() {
        if (getScrapingSession() != null) {
            fatalErrorOccurred = getScrapingSession().getFatalErrorOccurred();
        }
        return fatalErrorOccurred;
    }
    
    private void setFatalErrorOccurred(boolean fatalErrorOccurred) {
        this.fatalErrorOccurred = fatalErrorOccurred;
    }
    
    public String getStatus() {
        String tmpStatus = null;
        if (getScrapingSession() != null) {
        }
        // A null result from determineStatusFromScrapingSession leaves the stored status in place.
        tmpStatus = determineStatusFromScrapingSession();
        if (tmpStatus != null) {
            status = tmpStatus;
        }
        return status;
    }
    
    /**
     * "Interrupted" and "Completed" are final: once stored they win over the live session's state.
     * Otherwise a live session gives "In Process" while running, "Completed" when done, else
     * "Unknown". With no session and any other stored status the result is null; for example, a
     * stored "In Process" with no session gives null, so getStatus still returns "In Process".
     */
    private String determineStatusFromScrapingSession() {
        String tmpStatus = null;
        if ("Interrupted".equals(status)) {
            tmpStatus = "Interrupted";
        } else if ("Completed".equals(status)) {
            tmpStatus = "Completed";
        } else if (getScrapingSession() != null) {
            if (getScrapingSession().isRunning()) {
                tmpStatus = "In Process";
            } else if (getScrapingSession().isCompleted()) {
                tmpStatus = "Completed";               
            } else {
                tmpStatus = "Unknown";
            }
        }
        return tmpStatus;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    public String getErrorMessage() {
        if (getScrapingSession() != null) {
            errorMessage = getScrapingSession().getErrorMessage();
        }
        return errorMessage;
    }
    
    private void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    /**
     * Unlike the other getters, this reads the live log file name only while the field is null, so
     * the first name seen is kept for the rest of the record's life.
     */
    public String getLogFileName() {
        if (getScrapingSession() != null) {
            if (logFileName == null) {
                logFileName = getScrapingSession().getLogFileName();
            }
        }
        return logFileName;
    }
    
    private void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }
    
    public int getRelativeTimeThreshold() {
        if (getScrapingSession() != null) {
            relativeTimeThreshold = getScrapingSession().getRelativeTimeThreshold();
        }
        return relativeTimeThreshold;
    }
    
    private void setRelativeTimeThreshold(int relativeTimeThreshold) {
        this.relativeTimeThreshold = relativeTimeThreshold;
    }
    
    public int getRelativeRecordsScrapedThreshold() {
        if (getScrapingSession() != null) {
            relativeRecordsScrapedThreshold = getScrapingSession().getRelativeRecordsScrapedThreshold();
        }
        return relativeRecordsScrapedThreshold;
    }
    
    private void setRelativeRecordsScrapedThreshold(int relativeRecordsScrapedThreshold) {
        this.relativeRecordsScrapedThreshold = relativeRecordsScrapedThreshold;
    }
    
    public String getSavedSessionVariables() {
        return savedSessionVariables;
    }
    
    private void setSavedSessionVariables(String savedSessionVariables) {
        this.savedSessionVariables = savedSessionVariables;
    }
    
    public ScrapingSession getScrapingSession() {
        return session;
    }
    
    public void setScrapingSession(ScrapingSession session) {
        this.session = session;
        // Saving before passing the ID means the session receives the ID just assigned; passing
        // null only clears the reference and writes nothing.
        if (this.session != null) {
            save();
            this.session.setScrapeableSessionID(getID());
        }
    }
    
    /**
     * Writes the record through BScrapingSession and adopts the returned value as the ID, so a new
     * record gets its ID on its first save.
     */
    public void save() {
        setID(BScrapingSession.setScrapeableSession(this));
    }
    
    /**
     * Returns 0 for a null or non-ScrapeableSession argument. Status and name are read through the
     * getters, so records with live sessions are compared on their current values.
     */
    public int compareTo(Object scrapeableSession) {
        
        if (scrapeableSession == null) {
            return 0;
        } else if (scrapeableSession instanceof ScrapeableSession) {
            ScrapeableSession tmpScrapeableSession = (ScrapeableSession)scrapeableSession;
            
            // Same status and same name, ignoring case: earlier start sorts first. Equal start
            // times compare as 0.
            if (tmpScrapeableSession.getStatus().equals(getStatus())) {
                if ((tmpScrapeableSession.getScrapingSessionName() != null) && (getScrapingSessionName() != null)) {
                    if (General.equalsUpperCase(tmpScrapeableSession.getScrapingSessionName(), getScrapingSessionName())) {
                            return Long.compare(getStartTime(), tmpScrapeableSession.getStartTime());
                    }

                } 
                // Different names order by case-sensitive String.compareTo. A null name sorts
                // first, and two null names compare as 0.
                if ((getScrapingSessionName() != null) && (tmpScrapeableSession.getScrapingSessionName() != null)) {
                    return getScrapingSessionName().compareTo(tmpScrapeableSession.getScrapingSessionName());
                } else if (getScrapingSessionName() != null) {
                    return 1;
                } else {
                    return (tmpScrapeableSession.getScrapingSessionName() != null ? -1 : 0);
                }
            } else {
                // Different status: "In Process" sorts before any other status; the rest order by
                // String.compareTo, so "Completed" sorts ahead of "Interrupted".
                if (tmpScrapeableSession.getStatus().equals("In Process")) {
                    return 1;
                } else {
                    if (getStatus().equals("In Process")) {
                        return -1;
                    } else {
                        return getStatus().compareTo(tmpScrapeableSession.getStatus());
                    } 
                }
            }
        } 
        return 0;
    }

    public boolean containsReferenceToScrapingSession() {
        return getScrapingSession() != null;
    }
    
    /**
     * Copies each live value into its field before detaching, so the getters keep returning the
     * final values once the reference is gone; does nothing when no session is attached.
     */
    public void completeScrapingSession() {
        if (getScrapingSession() != null) {
        setScrapingSessionName(getScrapingSession().getName());
        setStartTime(getScrapingSession().getStartTime());
        setElapsedTime(getScrapingSession().getElapsedRunningTime());
        setNumRecordsScraped(getScrapingSession().getNumRecordsScraped());
        setErrorMessage(getScrapingSession().getErrorMessage());
        setFatalErrorOccurred(getScrapingSession().getFatalErrorOccurred());
        setRelativeTimeThreshold(getScrapingSession().getRelativeTimeThreshold());
        setRelativeRecordsScrapedThreshold(getScrapingSession().getRelativeRecordsScrapedThreshold());
        
        // Also fixes the final status, then drops the reference without saving;
        // ScrapeableSessionManager.completeScrapeableSession saves afterwards.
        nullScrapingSessionReference();
        }
    }
    
    public boolean getRemoveLogFileOnCompletion() {
        return removeLogFileOnCompletion;
    }
    public void setRemoveLogFileOnCompletion(boolean removeLogFileOnCompletion) {
        this.removeLogFileOnCompletion = removeLogFileOnCompletion;
    }
    
    /**
     * The status must be derived before the reference is cleared, because afterwards only the
     * stored text is left; for example, a session that reports completed stores "Completed", which
     * from then on stays fixed.
     */
    public void nullScrapingSessionReference() {
        String tmpStatus = null;
        tmpStatus = determineStatusFromScrapingSession();        
        if (tmpStatus != null) {
            setStatus(tmpStatus);
        }
        setScrapingSession(null);
    }
    
    /**
     * The RuntimeException is never thrown; passing it to debug makes log4j print the caller's
     * stack trace next to the name.
     */
    public void dumpToLog() {
        if (log.isDebugEnabled()) {
            log.debug("Scraping session name: " + getScrapingSessionName(), new RuntimeException());	
        }
        if (log.isDebugEnabled()) {
            log.debug("Log file: " + getLogFileName());
        }
    }
}
