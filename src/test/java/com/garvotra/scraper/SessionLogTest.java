/*
 * Checks three parts of a session's log. A Warn level keeps debug and info lines out of the log
 * file, including the engine's own Scraping file lines, while warnings, errors and connection
 * errors stay. logElapsedRunningTime turns a start time into days, hours, minutes and seconds,
 * with singular and plural units and a special wording under one second.
 * FileScrapingSessionNotifiable makes its log folder under whatever WORKING_DIR holds at the time.
 */
package com.garvotra.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garvotra.util.General;

/**
 * The session's log: its logging level decides what reaches the log file, and the elapsed running
 * time is written in days, hours, minutes and seconds.
 */
public class SessionLogTest {

    private static int port;

    @BeforeClass
    public static void setUp() throws Exception {
        EngineFixture.initEnvironment();
        port = EngineFixture.startSite();
    }

    @AfterClass
    public static void tearDown() {
        EngineFixture.stopSite();
    }

    @Test
    public void loggingLevelFiltersTheLogFile() throws Exception {
        String s = Long.toString(System.currentTimeMillis(), 36);
        // One line at each of four levels, written before the session begins.
        Script talk = EngineFixture.script("Talk " + s, Script.LANGUAGE_INTERPRETEDJAVA,
            "session.logDebug(\"a debug line\"); session.logInfo(\"an info line\");"
            + " session.logWarn(\"a warning line\"); session.logError(\"an error line\");");
        ScrapingSession session = new ScrapingSession("Quiet " + s);
        // At Warn, only the warning and error lines are expected in the file.
        session.setLoggingLevel("Warn");
        session.save();
        EngineFixture.addScripts(session.getScriptInstances(), ScriptInstance.WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS, talk);
        // The only file points at an unknown host, so the run logs a connection error, which is
        // kept at Warn.
        session.addScrapeableFile(new ScrapeableFile("Nowhere", "http://" + EngineFixture.UNKNOWN_HOST + "/", 1));
        session.save();
        ScrapingSessionManager.getInstance().addScrapingSession(session);

        String log = EngineFixture.readLog(EngineFixture.scrapeCopy(session.getName()));

        assertFalse(log, log.contains("a debug line"));
        assertFalse(log, log.contains("an info line"));
        assertFalse(log, log.contains("Scraping file"));
        assertTrue(log, log.contains("a warning line"));
        assertTrue(log, log.contains("an error line"));
        assertTrue(log, log.contains("Nowhere: An input/output error occurred while connecting to"));
    }

    @Test
    public void elapsedRunningTimeInDaysHoursMinutesSeconds() throws Exception {
        final List<String> lines = new ArrayList<String>();
        ScrapingSession session = new ScrapingSession("Elapsed");
        // The notifiable only collects messages, so each logElapsedRunningTime call adds exactly
        // one line, read back by index.
        session.setScrapingSessionNotifiable(new ScrapingSessionNotifiableImpl() {
            public void log(String message) {
                lines.add(message);
            }
        });
        // (26 * 60 + 2) * 60 + 3 = 93723 s; 26 hours are 1 day 2 hours, leaving 2 minutes 3
        // seconds.
        session.setStartTime(System.currentTimeMillis() - ((26 * 60 + 2) * 60 + 3) * 1000L);
        session.logElapsedRunningTime();
        // 61 s gives the singular forms: 1 minute 1 second.
        session.setStartTime(System.currentTimeMillis() - 61000L);
        session.logElapsedRunningTime();
        // No time elapsed gives the less-than-a-second wording.
        session.setStartTime(System.currentTimeMillis());
        session.logElapsedRunningTime();

        assertEquals("Scraping session elapsed running time: 1 day 2 hours 2 minutes 3 seconds", lines.get(0));
        assertEquals("Scraping session elapsed running time: 1 minute 1 second", lines.get(1));
        assertEquals("Scraping session elapsed running time: less than a second.", lines.get(2));
    }

    @Test
    public void logFolderIsMadeInAnotherWorkingDirectory() throws Exception {
        // WORKING_DIR is static and shared with other tests, so it is saved here and restored in
        // finally.
        String workingDir = General.WORKING_DIR;
        // A new temporary directory under the current one, so its log folder starts out absent.
        File dir = Files.createTempDirectory(new File(".").toPath(), "wd").toFile();
        General.WORKING_DIR = dir.getPath() + File.separator;
        try {
            FileScrapingSessionNotifiable notifiable = new FileScrapingSessionNotifiable("Elsewhere");
            // Both calls run while WORKING_DIR points at the temporary directory.
            notifiable.logError("a line");
            notifiable.scrapingSessionCompleted();
        }
        finally {
            General.WORKING_DIR = workingDir;
        }
        String[] names = new File(dir, "log").list();
        // names is null when no log folder was made; the count then reads 0 and the check fails.
        assertEquals(1, names == null ? 0 : names.length);
        assertTrue(new String(Files.readAllBytes(new File(dir, "log/" + names[0]).toPath())).contains("a line"));
    }
}
