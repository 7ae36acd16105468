/*
 * Checks that a script can start another stored session as a child of the running one. A
 * before-session-begins script on a launcher session sets CATEGORY, builds the fixture's engine
 * session as a child, scrapes it, and then logs the QUERY the child left behind. The assertions
 * then read the requests the site received and the launcher run's variables and log. Each run
 * names its sessions and scripts with a base-36 timestamp suffix, so the names stay apart from
 * those of earlier runs.
 */
package com.garvotra.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RunnableScrapingSession from a script: a session whose start script runs the fixture's session as
 * its child, sharing its variables and its log.
 */
public class RunnableScrapingSessionTest {

    /**
     * Port the fixture's site answers on, passed to the run as the PORT variable.
     */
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
    public void scriptRunsChildSessionSharingState() throws Exception {
        // A base-36 string of the current millisecond time, short enough to tag every name made in
        // this run.
        String suffix = Long.toString(System.currentTimeMillis(), 36);
        EngineFixture.buildSession(suffix);
        // The last script line builds a child for a name that no stored session has; the log
        // assertion on the constructor's message depends on that line.
        Script launch = EngineFixture.script("Launch " + suffix, Script.LANGUAGE_INTERPRETEDJAVA,
            "session.setVariable(\"CATEGORY\", \"garden\");\n"
            + "child = new com.garvotra.scraper.RunnableScrapingSession(\"Engine " + suffix + "\", session);\n"
            + "child.setDoLazyScrape(false);\n"
            + "child.scrape();\n"
            + "session.log(\"The child left QUERY=\" + session.getVariable(\"QUERY\"));\n"
            + "missing = new com.garvotra.scraper.RunnableScrapingSession(\"Missing " + suffix + "\", session);\n");
        ScrapingSession parent = new ScrapingSession("Launcher " + suffix);
        parent.save();
        EngineFixture.addScripts(parent.getScriptInstances(), ScriptInstance.WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS, launch);
        parent.save();
        ScrapingSessionManager.getInstance().addScrapingSession(parent);

        // Runs a copy of the stored launcher; the child's GET path ends in garden because the
        // child read the CATEGORY the launcher script set.
        ScrapingSession run = EngineFixture.scrapeCopy("Launcher " + suffix, "PORT", String.valueOf(port));

        assertTrue(EngineFixture.requests.contains("GET /shop/garden?page=1"));
        assertTrue(EngineFixture.requests.contains("POST /search q=Drill"));
        // the child wrote into the parent's variables and log
        assertEquals("Drill", run.getVariable("QUERY"));
        // The record starts with start:garden, the category set by the parent's script, since
        // scrapeCopy here passes only PORT.
        assertEquals("start:garden;record:Hammer=hand;record:Saw=hand;record:Drill=power;file:Listing:200;",
            run.getVariable("SAW_PY"));
        String log = EngineFixture.readLog(run);
        assertTrue(log, log.contains("Running scraping session: Engine " + suffix));
        assertTrue(log, log.contains("JavaScript saw record:Saw=hand"));
        assertTrue(log, log.contains("The child left QUERY=Drill"));
        // an unknown session name ends the script with the constructor's message
        assertTrue(log, log.contains("An invalid scraping session was designated to be run. Please check the name."));
        assertTrue(log, log.contains("Scraping session \"Launcher " + suffix + "\" finished."));
    }
}
