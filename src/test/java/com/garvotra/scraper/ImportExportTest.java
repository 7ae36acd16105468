/*
 * Round-trips a session built by the fixture through XML export and import, then reloads it from
 * the database and runs it. The exported text is edited by plain string replacement to rename the
 * session and its mapping set before import. The test checks the stored structure (files, an
 * unresolved URL, parameters, sub-patterns, token expression and mapping set, script instance
 * counts), then scrapes a copy against the site started in setUp.
 */
package com.garvotra.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A session exported to XML and imported under another name (with its mapping set renamed, so that
 * it is new to the program) is stored whole and runs as the original does.
 */
public class ImportExportTest {

    private static int port;

    @BeforeClass
    public static void setUp() throws Exception {
        EngineFixture.initEnvironment();
        // The site's port is passed to the run as the PORT variable, since the stored URL refers
        // to it only by name.
        port = EngineFixture.startSite();
    }

    @AfterClass
    public static void tearDown() {
        EngineFixture.stopSite();
    }

    @Test
    public void exportedSessionImportsAndRuns() throws Exception {
        String s = Long.toString(System.currentTimeMillis(), 36);
        ScrapingSession original = EngineFixture.buildSession(s);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Exported into memory; the bytes are decoded as UTF-8 to match the character set written
        // in the XML.
        original.export(out);
        String xml = out.toString("UTF-8");
        assertTrue(xml, xml.contains("<scraping-session>") && xml.contains("<character_set>"));

        // The replacements only take effect if the name elements appear exactly like this.
        // Otherwise the XML stays unchanged and the name check after import fails.
        xml = xml.replace("<name>Engine " + s + "</name>", "<name>Imported " + s + "</name>")
                 .replace("<name>Kinds " + s + "</name>", "<name>Imported kinds " + s + "</name>");
        Object imported = ScrapingSessionManager.getInstance().importFromReader(new StringReader(xml), null, false);
        assertEquals("Imported " + s, ((ScrapingSession) imported).getName());

        // read back from the database
        ScrapingSessionManager.getInstance().hotSwapScrapingSessionsFromDatabase();
        ScrapingSession stored = ScrapingSessionManager.getInstance().getScrapingSession("Imported " + s);
        assertEquals(3, stored.getNumScrapeableFiles());
        ScrapeableFile listing = stored.getScrapeableFile("Listing");
        // The URL is stored with its ~#variable#~ references unresolved; they are filled only when
        // the copy runs.
        assertEquals("http://127.0.0.1:~#PORT#~/shop/~#CATEGORY#~", listing.getURL());
        assertEquals("page", listing.getHTTPParameter(1).getKey());
        ExtractorPattern items = listing.getExtractorPattern("Items");
        assertEquals(2, items.getNumSubExtractorPatterns());
        ExtractorPatternToken code = items.getDeepExtractorPatternToken("CODE");
        assertEquals("[A-Z]+", code.getRegularExpression());
        assertEquals("Imported kinds " + s, code.getMappingSet().getName());
        assertEquals(3, code.getMappingSet().getNumMappings());
        assertEquals(4, stored.getScriptInstances().getNumScriptInstances());
        assertEquals(3, listing.getScriptInstances().getNumScriptInstances());
        assertEquals(3, items.getScriptInstances().getNumScriptInstances());

        ScrapingSession run = EngineFixture.scrapeCopy("Imported " + s, "PORT", String.valueOf(port), "CATEGORY", "tools");
        // The expected string lists the events in the order they ran: start, each record with its
        // mapped kind, then the file with its status.
        assertEquals("start:tools;record:Hammer=hand;record:Saw=hand;record:Drill=power;file:Listing:200;", run.getVariable("SAW_JS"));
        assertEquals("2", run.getVariable("COUNT"));
    }
}
