/*
 * Exercises the extraction rules on in-memory patterns and strings, with no server involved. Each
 * test builds ExtractorPattern objects, adds tokens through the token helper, applies them to
 * fixed HTML, and checks the resulting DataSet, resolved variables, mapped values or pattern
 * sequences. The helper numbers each token one past those already on the pattern, so token numbers
 * follow the order of the helper calls. The environment is initialized once for the class before
 * any test runs.
 */
package com.garvotra.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;
import com.garvotra.exception.OperationTimedOutException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the extraction rests on: pattern text to expression (literal text, tokens with their
 * own expressions and groups, IGNORE, session variables), token options, sub-patterns, value
 * mappings, ~#variable#~ resolution, and the extraction timeout.
 */
public class ExtractionRulesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        EngineFixture.initEnvironment();
    }

    /**
     * Numbers the new token one past the pattern's current token count and registers it, so three
     * calls give 1, 2 and 3 in call order. A null regex is passed straight to
     * setRegularExpression. The token is returned so the caller can set its options.
     */
    static ExtractorPatternToken token(ExtractorPattern pattern, String identifier, String regex) {
        ExtractorPatternToken token = new ExtractorPatternToken(identifier, pattern.getNumExtractorPatternTokens() + 1);
        token.setRegularExpression(regex);
        pattern.addExtractorPatternToken(token);
        return token;
    }

    @Test
    public void patternTokensAndVariables() throws Exception {
        // IGNORE gets no token from the helper, and ~#CURRENCY#~ is filled from the state passed
        // to applyPattern, so only items priced in that state's currency can match.
        ExtractorPattern pattern = new ExtractorPattern("Offers",
            "<li id=\"~@ID@~\">~@IGNORE@~<a href=\"~@URL@~\">~@TITLE@~</a> (~#CURRENCY#~~@PRICE@~)</li>", 1);
        // The digits-only expression drops the item whose id is x. Excluding ID from data keeps
        // the value out of the record while it still restricts the match.
        token(pattern, "ID", "\\d+").setExcludeFromData(true);
        token(pattern, "URL", "[^\"]*");
        // TITLE has no expression of its own. Its three options together turn " <b>Fish</b> &amp;
        // Chips " into "Fish & Chips": tags stripped, the entity replaced, outer spaces trimmed.
        ExtractorPatternToken title = token(pattern, "TITLE", null);
        title.setStripHTML(true);
        title.setReplaceHTMLEntities(true);
        title.setTrimWhiteSpace(true);
        token(pattern, "PRICE", "(\\d+)\\.(\\d\\d)");
        ScrapingSessionState state = new ScrapingSessionState();
        state.setVariable("CURRENCY", "$");

        // The first null and the trailing null are left empty; only the session state is needed
        // here, for ~#CURRENCY#~.
        DataSet dataSet = pattern.applyPattern(
            "<li id=\"7\">new!<a href=\"/a?b=1&amp;c\"> <b>Fish</b> &amp; Chips </a> ($12.50)</li>"
            + "<li id=\"x\">old<a href=\"/y\">Bread</a> ($1.00)</li>"
            + "<li id=\"8\"><a href=\"/z\">Tea</a> ($3.05)</li>"
            + "<li id=\"9\"><a href=\"/w\">Milk</a> (EUR2.00)</li>", null, state, null);

        // li 9 has another currency, li x an id that does not match \d+
        assertEquals(2, dataSet.getNumDataRecords());
        DataRecord first = dataSet.getDataRecord(0);
        assertFalse("excluded from data", first.containsKey("ID"));
        // URL has none of the HTML options, so its entity stays as sent.
        assertEquals("/a?b=1&amp;c", first.get("URL"));
        assertEquals("Fish & Chips", first.get("TITLE"));
        // the groups inside PRICE's expression do not shift the tokens after it
        assertEquals("12.50", first.get("PRICE"));
        assertEquals("Tea", dataSet.getDataRecord(1).get("TITLE"));
        assertEquals("3.05", dataSet.getDataRecord(1).get("PRICE"));

        // ~#name#~: values with regular-expression characters go in literally, a missing one is empty
        state.setVariable("Q", "a$1 \\b.c?");
        state.setVariable("N", Integer.valueOf(3));
        // Q's dollar sign and backslash come through unchanged, the Integer 3 becomes the text 3,
        // and the unset MISSING becomes nothing after x=.
        assertEquals("/find?q=a$1 \\b.c?&n=3&x=", state.resolveVariables("/find?q=~#Q#~&n=~#N#~&x=~#MISSING#~"));
    }

    @Test
    public void subPatternsFillEachRecordFromItsFirstMatch() throws Exception {
        // Each match's DATARECORD text becomes one record, and the sub-patterns are then applied
        // to that text alone.
        ExtractorPattern rows = new ExtractorPattern("Rows", "<tr>~@DATARECORD@~</tr>", 1);
        token(rows, "DATARECORD", null);
        ExtractorPattern name = new ExtractorPattern(null, "<td>~@NAME@~</td>", 1);
        token(name, "NAME", null);
        ExtractorPattern note = new ExtractorPattern(null, "<i>~@NOTE@~</i>", 2);
        token(note, "NOTE", null);
        rows.addSubExtractorPattern(name);
        rows.addSubExtractorPattern(note);

        // In the first row, two td cells match but only A is kept. The second row's empty i leaves
        // NOTE unset. The third row has no content, yet it still yields a record.
        DataSet dataSet = rows.applyPattern("<tr><td>A</td><td>B</td><i>x</i></tr><tr><td>C</td><i></i></tr><tr></tr>",
            null, new ScrapingSessionState(), null);

        // an empty DATARECORD still makes a record
        assertEquals(3, dataSet.getNumDataRecords());
        assertEquals("A", dataSet.getDataRecord(0).get("NAME"));
        assertEquals("x", dataSet.getDataRecord(0).get("NOTE"));
        assertEquals("C", dataSet.getDataRecord(1).get("NAME"));
        // an empty sub-pattern value is left out of the record
        assertFalse(dataSet.getDataRecord(1).containsKey("NOTE"));
        assertFalse(dataSet.getDataRecord(2).containsKey("NAME"));
    }

    /**
     * The timeout makes the test fail instead of hanging if the removal never finishes.
     */
    @Test(timeout = 60000)
    public void removingAPatternRenumbersTheOthers() {
        ScrapeableFile file = new ScrapeableFile("Patterns");
        ExtractorPattern first = new ExtractorPattern("First", "<a>~@A@~</a>", 1);
        ExtractorPattern second = new ExtractorPattern("Second", "<b>~@B@~</b>", 2);
        ExtractorPattern third = new ExtractorPattern("Third", "<c>~@C@~</c>", 3);
        // a pasted copy keeps the sequence of the pattern it was copied from
        ExtractorPattern pasted = new ExtractorPattern(first);
        file.addExtractorPattern(first);
        file.addExtractorPattern(second);
        file.addExtractorPattern(third);
        file.addExtractorPattern(pasted);

        // Removing the sequence-2 pattern moves the one after it down from 3 to 2 and leaves three
        // patterns.
        file.removeExtractorPattern(second);

        assertEquals(3, file.getNumExtractorPatterns());
        assertEquals(2, third.getSequence());
        // Lookup by name still returns the same object after its sequence changed.
        assertEquals(third, file.getExtractorPattern("Third"));
    }

    @Test
    public void mappingSetMapsByFirstMatchingMapping() {
        MappingSet set = new MappingSet("Rules");
        set.addMapping(EngineFixture.mapping("ny", "New York", Mapping.TYPE_EQUALS));
        Mapping exact = EngineFixture.mapping("LA", "Los Angeles", Mapping.TYPE_EQUALS);
        exact.setIsCaseSensitive(true);
        set.addMapping(exact);
        set.addMapping(EngineFixture.mapping("berg", "a berg", Mapping.TYPE_CONTAINS));
        set.addMapping(EngineFixture.mapping("(\\w+)-(\\d+)", "\\2 of \\1", Mapping.TYPE_REGULAR_EXPRESSION));
        set.addMapping(EngineFixture.mapping("#(\\d+)(x)?", "no. \\1\\2", Mapping.TYPE_REGULAR_EXPRESSION));

        // NY matches the lower-case ny because that mapping is not set case-sensitive.
        assertEquals("New York", set.mapValue("NY"));
        assertEquals("Los Angeles", set.mapValue("LA"));
        // The case-sensitive LA does not match la, and with no other mapping matching, the input
        // comes back unchanged.
        assertEquals("la", set.mapValue("la"));
        assertEquals("a berg", set.mapValue("Heidelberg"));
        // box-12 gives \1 = box and \2 = 12, swapped into the replacement.
        assertEquals("12 of box", set.mapValue("box-12"));
        // box- has no digits after the dash, so the regular expression fails and the value passes
        // through.
        assertEquals("box-", set.mapValue("box-"));
        // a group that took no part in the match gives nothing
        assertEquals("no. 5", set.mapValue("#5"));
        // A null value maps to null.
        assertEquals(null, set.mapValue(null));
    }

    @Test
    public void extractionThatRunsTooLongTimesOut() throws Exception {
        // four lazy groups before a "!" that never comes: about n^4 steps
        ExtractorPattern pattern = new ExtractorPattern("Slow", "<p>~@A@~~@B@~~@C@~~@D@~!</p>", 1);
        // The pattern ends in "!</p>", which the content never contains, so matching must try
        // every split of the 3000 x's among A to D before it fails.
        StringBuilder content = new StringBuilder("<p>");
        for (int i = 0; i < 3000; i++) {
            content.append('x');
        }
        long start = System.currentTimeMillis();
        try {
            // No session state is passed, since the pattern uses no ~#variable#~.
            pattern.applyPattern(content + "</p>", null, null, null);
            fail("no timeout");
        }
        catch (OperationTimedOutException expected) {
            // DataExtractorTimeout is 5 (seconds)
            long elapsed = System.currentTimeMillis() - start;
            // Elapsed time is rounded to whole seconds; for example, 5400 ms gives 5.4 and rounds
            // to 5, so the check accepts roughly 4.5 to 5.5 seconds.
            assertEquals("waited about the timeout: " + elapsed, 5, Math.round(elapsed / 1000.0));
        }
    }
}
