package com.garvotra.scraper;

import com.garvotra.business.BScrapingSession;
import com.garvotra.util.DataMain;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Process-wide list of the scheduled scraping sessions, loaded from the store on first access,
 * and the scheduler that starts the due ones. The scheduler runs only once startScheduler has been
 * called (by the server).
 */
public class ScheduledScrapingSessionManager {

    public static Logger log = Logger.getLogger(ScheduledScrapingSessionManager.class);

    /** How often the scheduler looks for due schedules, in milliseconds. */
    private static final long SCHEDULER_INTERVAL = 1000;

    private static ArrayList scheduledScrapingSessions = null;

    private static Thread scheduler = null;

    /**
     * Rows whose scraping session is no longer known are skipped.
     */
    protected static synchronized void load() {
        if (isLoaded()) {
            return;
        }

        scheduledScrapingSessions = new ArrayList();
        ResultSet rs = BScrapingSession.getScheduledScrapingSessions();
        try {
            while (rs != null && rs.next()) {
                ScrapingSession scrapingSession = ScrapingSessionManager.getInstance().getScrapingSession(rs.getInt("scraping_sessionid"));
                if (scrapingSession == null) {
                    log.error("The scheduled scraping session " + rs.getInt("scheduled_scraping_sessionid") + " refers to a scraping session that doesn't exist.");
                    continue;
                }
                scheduledScrapingSessions.add(new ScheduledScrapingSession(rs.getInt("scheduled_scraping_sessionid"), scrapingSession,
                        rs.getInt("timeout"), new Date(rs.getLong("start_date")), rs.getLong("repeat_interval"),
                        rs.getInt("threshold_time"), rs.getInt("threshold_record_count"),
                        rs.getString("settable_session_variables"), rs.getBoolean("enabled")));
            }
        } catch (SQLException se) {
            log.error(se.getMessage());
            scheduledScrapingSessions = null;
        } finally {
            DataMain.closeResultSet(rs);
        }
    }

    /**
     * Clearing the list makes load() read the store again.
     */
    public static synchronized void reload() {
        scheduledScrapingSessions = null;
        load();
    }

    public static synchronized boolean isLoaded() {
        return scheduledScrapingSessions != null;
    }

    private static synchronized ArrayList getScheduledScrapingSessions() {
        load();
        return scheduledScrapingSessions != null ? scheduledScrapingSessions : new ArrayList();
    }

    /**
     * A schedule saved before the list was first loaded is already in it by then; the loaded copy
     * with the same ID is replaced by the given object.
     */
    public static synchronized void addScheduledScrapingSession(ScheduledScrapingSession scheduledScrapingSession) {
        if (scheduledScrapingSession == null) {
            return;
        }
        if (scheduledScrapingSession.getID() > -1) {
            ScheduledScrapingSession loadedCopy = getScheduledScrapingSessionByID(scheduledScrapingSession.getID());
            if (loadedCopy != null) {
                getScheduledScrapingSessions().remove(loadedCopy);
            }
        }
        getScheduledScrapingSessions().add(scheduledScrapingSession);
    }

    public static synchronized ScheduledScrapingSession getScheduledScrapingSessionByID(int id) {
        Iterator iterator = getScheduledScrapingSessions().iterator();
        while (iterator.hasNext()) {
            ScheduledScrapingSession tmpScheduledScrapingSession = (ScheduledScrapingSession)iterator.next();
            if (tmpScheduledScrapingSession.getID() == id) {
                return tmpScheduledScrapingSession;
            }
        }
        return null;
    }

    /**
     * Returns one HashMap of String values per schedule, keyed as the web interface reads them
     * (see ScheduledScrapingSession.getDataAsHashMap).
     */
    public static synchronized ArrayList getScheduledScrapingSessionsAsArrayListOfHashMaps() {
        ArrayList list = new ArrayList();
        Iterator iterator = getScheduledScrapingSessions().iterator();
        while (iterator.hasNext()) {
            list.add(((ScheduledScrapingSession)iterator.next()).getDataAsHashMap());
        }
        return list;
    }

    /**
     * Removes the schedule from the list and the store.
     * @throws Exception if the ID is not a number or no schedule has it.
     */
    public static synchronized void removeScheduledScrapingSession(String scheduledScrapingSessionID) throws Exception {
        ScheduledScrapingSession scheduledScrapingSession = null;
        try {
            scheduledScrapingSession = getScheduledScrapingSessionByID(Integer.parseInt(scheduledScrapingSessionID.trim()));
        } catch (Exception e) {
            throw new Exception(scheduledScrapingSessionID + " is not a valid ID.");
        }
        if (scheduledScrapingSession == null) {
            throw new Exception("A scheduled scraping session with ID: " + scheduledScrapingSessionID + " could not be found.");
        }
        removeScheduledScrapingSession(scheduledScrapingSession);
    }

    private static synchronized void removeScheduledScrapingSession(ScheduledScrapingSession scheduledScrapingSession) {
        scheduledScrapingSession.delete();
        getScheduledScrapingSessions().remove(scheduledScrapingSession);
    }

    /**
     * Schedules of the old (replaced) scraping session now run the new one.
     */
    public static synchronized void replaceScrapingSession(ScrapingSession oldScrapingSession, ScrapingSession newScrapingSession) {
        if (oldScrapingSession == null || newScrapingSession == null) {
            return;
        }
        Iterator iterator = getScheduledScrapingSessions().iterator();
        while (iterator.hasNext()) {
            ScheduledScrapingSession tmpScheduledScrapingSession = (ScheduledScrapingSession)iterator.next();
            if (oldScrapingSession.equals(tmpScheduledScrapingSession.getScrapingSession())) {
                tmpScheduledScrapingSession.setScrapingSession(newScrapingSession);
            }
        }
    }

    /**
     * Starts every due schedule. A repeating schedule then moves to its next run; one that runs
     * once is removed. A schedule whose scraping session no longer exists is removed too.
     */
    public static synchronized void runDueScheduledScrapingSessions() {
        long now = System.currentTimeMillis();
        Iterator iterator = new ArrayList(getScheduledScrapingSessions()).iterator();
        while (iterator.hasNext()) {
            ScheduledScrapingSession tmpScheduledScrapingSession = (ScheduledScrapingSession)iterator.next();
            if (!tmpScheduledScrapingSession.isDue(now)) {
                continue;
            }
            try {
                if (tmpScheduledScrapingSession.run() == null) {
                    removeScheduledScrapingSession(tmpScheduledScrapingSession);
                    continue;
                }
            } catch (Exception e) {
                log.error("An error occurred while running a scheduled scraping session: " + e.getMessage(), e);
            }
            if (tmpScheduledScrapingSession.advanceNextRunDate(now)) {
                tmpScheduledScrapingSession.save();
            } else {
                removeScheduledScrapingSession(tmpScheduledScrapingSession);
            }
        }
    }

    /**
     * Starts the scheduler thread once; later calls do nothing. The thread is a daemon, so it
     * never keeps the process alive.
     */
    public static synchronized void startScheduler() {
        if (scheduler != null) {
            return;
        }
        scheduler = new Thread("Scheduled Scraping Session Thread") {
            public void run() {
                while (true) {
                    try {
                        runDueScheduledScrapingSessions();
                    } catch (Exception e) {
                        log.error("An unexpected error occurred in the scheduler: " + e.getMessage(), e);
                    }
                    try {
                        Thread.sleep(SCHEDULER_INTERVAL);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        };
        scheduler.setDaemon(true);
        scheduler.start();
    }
}
