/*
 * Builds one session in which every script appends its label to the ORDER variable, runs a copy,
 * and compares the whole ORDER string with the expected run order. Scripts hang on the session, on
 * its one page and on two patterns, one that matches the page's rows and one that matches nothing.
 * For the first pattern, each label is n plus the numeric value of its hook constant. Because the
 * instances are attached in an order and with sequence numbers unlike the run order, the expected
 * string shows that the hook decides order across hooks, while sequence decides order within one
 * hook.
 */
package com.garvotra.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * When scripts run: the when-to-run values of the session, its file and its patterns, in the order
 * a run reaches them; instances of one hook in sequence order; disabled ones skipped.
 */
public class ScriptHooksTest {

    /**
     * Port of the fixture's site, filled into the page URL through the PORT variable.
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

    /** A script that appends the label to the variable ORDER. */
    static Script mark(String suffix, String label) {
        // ORDER is null before the first mark, so null is treated as empty; marks 10a then 10b
        // give "10a;10b;".
        return EngineFixture.script("Mark " + label + " " + suffix, Script.LANGUAGE_INTERPRETEDJAVA,
            "o = session.getVariable(\"ORDER\");\nsession.setVariable(\"ORDER\", (o == null ? \"\" : o) + \"" + label + ";\");");
    }

    /**
     * Wraps the script in an instance for one hook, with its sequence and enabled flag, and adds
     * it to the owner's instances.
     */
    static void attach(ScriptInstances instances, Script script, int whenToRun, int sequence, boolean enabled) {
        instances.addScriptInstance(new ScriptInstance(script, whenToRun, sequence, enabled));
    }

    @Test
    public void hooksRunInWhenToRunOrder() throws Exception {
        String s = Long.toString(System.currentTimeMillis(), 36);
        ScrapingSession session = new ScrapingSession("Hooks " + s);
        session.save();
        // at one hook: by sequence, whatever the order they were added in; disabled ones skipped
        attach(session.getScriptInstances(), mark(s, "10b"), ScriptInstance.WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS, 2, true);
        attach(session.getScriptInstances(), mark(s, "10a"), ScriptInstance.WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS, 1, true);
        // Disabled, so it leaves no mark in ORDER and only produces the skip line the log
        // assertion checks.
        attach(session.getScriptInstances(), mark(s, "10off"), ScriptInstance.WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS, 3, false);
        attach(session.getScriptInstances(), mark(s, "20"), ScriptInstance.WHENTORUN_AFTER_SCRAPINGSESSION_ENDS, 4, true);

        // ~#PORT#~ is replaced from the PORT variable given to scrapeCopy.
        ScrapeableFile page = new ScrapeableFile("Page", "http://127.0.0.1:~#PORT#~/shop/tools", 1);
        // The after-file script is attached before the before-file one, yet 30 still comes out
        // ahead of the pattern marks and 40 after them.
        attach(page.getScriptInstances(), mark(s, "40"), ScriptInstance.WHENTORUN_AFTER_FILE_IS_SCRAPED, 1, true);
        attach(page.getScriptInstances(), mark(s, "30"), ScriptInstance.WHENTORUN_BEFORE_FILE_IS_SCRAPED, 2, true);

        ExtractorPattern names = new ExtractorPattern("Names", "<td class=\"name\">~@NAME@~</td>", 1);
        names.addExtractorPatternToken(new ExtractorPatternToken("NAME", 1));
        // Attached with sequences 1 to 5 in this array order; in the expected ORDER the last of
        // these runs first and the first runs last, so the order comes from the hook, not the
        // sequence.
        int[] patternHooks = {ScriptInstance.WHENTORUN_AFTER_PATTERN_IS_APPLIED, ScriptInstance.WHENTORUN_ONCE_IF_NO_MATCHES,
            ScriptInstance.WHENTORUN_ONCE_IF_PATTERN_MATCHES, ScriptInstance.WHENTORUN_AFTER_EACH_PATTERN_APPLICATION,
            ScriptInstance.WHENTORUN_BEFORE_PATTERN_IS_APPLIED};
        for (int i = 0; i < patternHooks.length; i++) {
            // Label n plus the constant's value, so each mark names the hook it ran at.
            attach(names.getScriptInstances(), mark(s, "n" + patternHooks[i]), patternHooks[i], i + 1, true);
        }
        // This pattern finds nothing on the page, so of its two scripts only x87, the no-match
        // one, runs.
        ExtractorPattern none = new ExtractorPattern("None", "<blink>~@X@~</blink>", 2);
        none.addExtractorPatternToken(new ExtractorPatternToken("X", 1));
        attach(none.getScriptInstances(), mark(s, "x85"), ScriptInstance.WHENTORUN_ONCE_IF_PATTERN_MATCHES, 1, true);
        attach(none.getScriptInstances(), mark(s, "x87"), ScriptInstance.WHENTORUN_ONCE_IF_NO_MATCHES, 2, true);
        page.addExtractorPattern(names);
        page.addExtractorPattern(none);
        session.addScrapeableFile(page);
        session.save();
        ScrapingSessionManager.getInstance().addScrapingSession(session);

        ScrapingSession run = EngineFixture.scrapeCopy("Hooks " + s, "PORT", String.valueOf(port));

        // Trace: 10a and 10b by sequence (10off skipped), 30 before the file, then for Names one
        // before mark, n80 once per each of three matched rows, the once-if-matches mark and the
        // after mark, then x87 for None, 40 after the file and 20 when the session ends.
        assertEquals("10a;10b;30;n50;n80;n80;n80;n85;n60;x87;40;20;", run.getVariable("ORDER"));
        String log = EngineFixture.readLog(run);
        // The disabled instance is named in the log instead of running.
        assertTrue(log, log.contains("Skipping the following script because it's disabled: \"Mark 10off " + s + "\""));
    }
}
