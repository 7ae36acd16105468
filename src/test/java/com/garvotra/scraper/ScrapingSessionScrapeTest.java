package com.garvotra.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ScrapingSession.scrape() as the server and the workbench call it: a copy of the stored session,
 * lazy, with a log file (FileScrapingSessionNotifiable).
 */
public class ScrapingSessionScrapeTest {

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
    public void scrapeRunsFilesPatternsScriptsAndLogs() throws Exception {
        String suffix = Long.toString(System.currentTimeMillis(), 36);
        EngineFixture.buildSession(suffix);

        ScrapingSession session = EngineFixture.scrapeCopy("Engine " + suffix, "PORT", String.valueOf(port), "CATEGORY", "tools");

        // both requests, in order: the GET with the session variable resolved, then the POST
        assertEquals("GET /shop/tools?page=1", EngineFixture.requests.get(0));
        assertEquals("POST /search q=Drill", EngineFixture.requests.get(1));

        // variables: tokens saved by the patterns, and what each script saw at each hook
        assertEquals("Drill", session.getVariable("NAME"));
        assertEquals("Drill", session.getVariable("QUERY"));
        assertEquals("2", session.getVariable("COUNT"));
        // (the per-record scripts run during extraction, before the after-file scripts)
        String saw = "start:tools;record:Hammer=hand;record:Saw=hand;record:Drill=power;file:Listing:200;";
        assertEquals(saw, session.getVariable("SAW_JAVA"));
        assertEquals(saw, session.getVariable("SAW_JS"));
        assertEquals(saw, session.getVariable("SAW_PY"));

        String log = EngineFixture.readLog(session);
        assertTrue(log, log.contains("Python saw record:Drill=power"));
        assertTrue(log, log.contains("Mapped the value \"DR\" to \"power\"."));
        // the failing script is logged and the session goes on to the POST
        assertTrue(log, log.contains("Search: An error occurred while processing the script: Broken " + suffix));
        assertTrue(log, log.contains("deliberate failure"));
        // the unknown host
        assertTrue(log, log.contains("Nowhere: An input/output error occurred while connecting to 'http://"
            + EngineFixture.UNKNOWN_HOST + "/'. The message was "));
        assertTrue(log, log.contains("Scraping session \"Engine " + suffix + "\" finished."));
    }
}
