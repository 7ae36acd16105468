/*
 * Builds a scraping session whose start page holds a link, a form, a text box and two selects,
 * each wired to a navigation action, and checks that each action makes its target file scrape the
 * page it leads to. A local HTTP server, started once for the class on a free port, answers each
 * path with one of four pages and records each request URI. The target files' own "/never" URL
 * must not appear in that record. buildSession is shared by the in-process, command-line and
 * export/import tests. elementsMatchedByCriteria checks HtmlElementIdentifier on START loaded
 * straight from a string, with no server.
 */
package com.garvotra.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.StringWebResponse;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.garvotra.CommandLineRunTest;
import com.garvotra.Settings;
import com.garvotra.scraper.EngineFixture;
import com.garvotra.scraper.ExtractorPattern;
import com.garvotra.scraper.ExtractorPatternToken;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.ScrapingSessionState;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptInstance;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Navigation actions on a scraped page (HtmlUnit): a click, a form, a text entry and a list
 * selection each make their target file scrape the page the action leads to; one more click runs
 * from a script's invokeAction. The session runs through scrape() and through -s; element matching
 * by criteria is checked on its own.
 */
public class NavigationActionsTest {

    /**
     * One page holds every element that the actions and criteria checks look for. It has two
     * "item" paragraphs, a link whose text is split by a nested b element, and two "more" links.
     * It also has a GET form with a text box, a select and a submit button, and a select whose
     * onchange navigates.
     */
    static final String START =
        "<html><head><title>Start</title></head><body>\n"
        + "<p class=\"item\">Alpha</p><p class=\"item\">Beta <i>two</i></p>\n"
        + "<a id=\"next\" href=\"/nav/next?via=link\">Next <b>page</b></a>\n"
        + "<a class=\"more\" href=\"/nav/next?via=first\">More one</a> <a class=\"more\" href=\"/nav/next?via=second\">More two</a>\n"
        + "<form id=\"search\" action=\"/nav/search\" method=\"get\">\n"
        + "<input type=\"text\" name=\"q\" value=\"\">\n"
        + "<select name=\"color\"><option value=\"red\">Red</option><option value=\"blue\">Blue</option></select>\n"
        + "<input type=\"submit\" name=\"go\" value=\"Go\">\n"
        + "</form>\n"
        + "<select id=\"jump\" onchange=\"location.href='/nav/color?c=' + this.value\">"
        + "<option value=\"\">--</option><option value=\"green\">Green</option></select>\n"
        + "</body></html>";

    private static HttpServer server;
    private static int port;
    /**
     * Request URIs are written from the server's thread and read from the test's thread, so a
     * thread-safe list holds them.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void setUp() throws Exception {
        EngineFixture.initEnvironment();
        EngineFixture.holdCommandLineLock();
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The URI includes its query string, for example "/nav/next?via=link".
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            // Every link, form and onchange target on START carries a query, so the three branches
            // below always have one.
            String query = exchange.getRequestURI().getQuery();
            String html;
            if (uri.startsWith("/nav/next")) {
                // "via=link" becomes "Arrived via link.", which Next's pattern turns into
                // VIA=link.
                html = "<p>Arrived via " + query.replace("via=", "") + ".</p>";
            }
            else if (uri.startsWith("/nav/search")) {
                // "q=blue+widgets&color=blue&go=Go" becomes "Searched q=blue+widgets color=blue
                // go=Go.", since getQuery leaves "+" as it is; Results then saves Q=blue+widgets
                // and COLOR=blue.
                html = "<p>Searched " + query.replace("&", " ") + ".</p>";
            }
            else if (uri.startsWith("/nav/color")) {
                // "c=green" becomes "Color green.", which gives PICKED=green.
                html = "<p>Color " + query.replace("c=", "") + ".</p>";
            }
            else {
                // Any other path, including the start URL /nav, gets START.
                html = START;
            }
            byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            // The length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The port the system actually chose; START's file URL reaches it through the PORT
        // variable.
        port = server.getAddress().getPort();
    }

    @AfterClass
    public static void tearDown() {
        server.stop(0);
    }

    /** A target file: invoked only through actions, with one pattern whose tokens are saved. */
    static ScrapeableFile target(ScrapingSession session, String name, String pattern) {
        // The URL points at "/never", and the file's position follows the files already in the
        // session.
        ScrapeableFile file = new ScrapeableFile(name, "http://127.0.0.1:" + port + "/never", session.getNumScrapeableFiles() + 1);
        // The file is marked for manual invocation; the tests rely on this to keep "/never" out of
        // the request record.
        file.setWillBeInvokedManually(true);
        ExtractorPattern extractorPattern = new ExtractorPattern(name, pattern, 1);
        // Each token in the pattern becomes an ExtractorPatternToken named after group(1). For
        // example, "Searched q=~@Q@~ color=~@COLOR@~ go=Go." yields Q as token 1 and COLOR as
        // token 2.
        java.util.regex.Matcher m = ExtractorPatternToken.REGULAR_EXPRESSION_PATTERN.matcher(pattern);
        while (m.find()) {
            ExtractorPatternToken token = new ExtractorPatternToken(m.group(1), extractorPattern.getNumExtractorPatternTokens() + 1);
            // Matched values are stored as session variables, which is how the tests read them
            // with getVariable.
            token.setSaveInSessionVariable(true);
            extractorPattern.addExtractorPatternToken(token);
        }
        file.addExtractorPattern(extractorPattern);
        session.addScrapeableFile(file);
        return file;
    }

    static ScrapingSession buildSession(String s) {
        ScrapingSession session = new ScrapingSession("Navigation " + s);
        session.save();
        // ~#PORT#~ is filled from the PORT session variable given at run time.
        ScrapeableFile start = new ScrapeableFile("Start", "http://127.0.0.1:~#PORT#~/nav", 1);
        session.addScrapeableFile(start);
        ScrapeableFile next = target(session, "Next", "Arrived via ~@VIA@~.");
        ScrapeableFile typed = target(session, "Typed", "name=\"q\" value=\"~@TYPED@~\"");
        ScrapeableFile results = target(session, "Results", "Searched q=~@Q@~ color=~@COLOR@~ go=Go.");
        ScrapeableFile color = target(session, "Color", "Color ~@PICKED@~.");
        // The criteria choose the element, and the boolean marks actions that run only from a
        // script. The last number is the position getNavigationAction reads back.
        start.addNavigationAction(new ClickNavigationAction(-1, start, "Follow", next, "id=next", null, false, 1));
        // Types the resolved QUERY into the q box; Typed's pattern reads the value attribute back,
        // giving TYPED "blue widgets" in the in-process run.
        start.addNavigationAction(new TextEntryNavigationAction(-1, start, "Type", typed, "name=q", "~#QUERY#~", false, 2));
        // Sets q and color, then submits through the go button. With QUERY=red the request is
        // "/nav/search?q=red&color=blue&go=Go".
        start.addNavigationAction(new FormNavigationAction(-1, start, "Search", results, "name=go", "q=~#QUERY#~&color=blue", false, 3));
        // The option is chosen by its visible text "Green"; the select's onchange then loads
        // /nav/color?c=green.
        start.addNavigationAction(new ListSelectionNavigationAction(-1, start, "Jump", color, "id=jump", "Green", false, 4));
        // "Next page" is split across a and b, so the innermost element holding all of it is the
        // same link as id=next. This action runs only through invokeAction in the Invoke script.
        start.addNavigationAction(new ClickNavigationAction(-1, start, "By script", next, "text anywhere=Next page", null, true, 5));
        // one action, two matching links: the target is scraped for each
        start.addNavigationAction(new ClickNavigationAction(-1, start, "Each", next, "class=more", null, false, 6));
        // The first time Next is scraped VIAS is null and is treated as empty. Each later scrape
        // appends VIA and ";", giving "link;link;first;second;" for Follow, By script and the two
        // "more" links.
        Script collect = EngineFixture.script("Collect " + s, Script.LANGUAGE_INTERPRETEDJAVA,
            "v = session.getVariable(\"VIAS\");\nsession.setVariable(\"VIAS\", (v == null ? \"\" : v) + session.getVariable(\"VIA\") + \";\");");
        // Runs after every scrape of Next, including each scrape triggered by the same action.
        next.getScriptInstances().addScriptInstance(new ScriptInstance(collect, ScriptInstance.WHENTORUN_AFTER_FILE_IS_SCRAPED, 1, true));
        // VIA is cleared before the invoke, so VIA_FROM_SCRIPT holds only what the invoked scrape
        // of Next saved.
        Script invoke = EngineFixture.script("Invoke " + s, Script.LANGUAGE_JAVASCRIPT,
            "session.setVariable('VIA', null);\nscrapeableFile.invokeAction('By script');\nsession.setVariable('VIA_FROM_SCRIPT', session.getVariable('VIA'));\n"
            + "session.log('The script saw VIA=' + session.getVariable('VIA'));");
        // Runs after Start is scraped, which is when invokeAction finds Start's page and its "By
        // script" action.
        start.getScriptInstances().addScriptInstance(new ScriptInstance(invoke, ScriptInstance.WHENTORUN_AFTER_FILE_IS_SCRAPED, 1, true));
        // Saved again now that all files, actions and scripts are attached.
        session.save();
        // Registered with the manager so that the session can be looked up by its name.
        ScrapingSessionManager.getInstance().addScrapingSession(session);
        return session;
    }

    @Test
    public void eachActionKindLeadsItsTargetToTheNextPage() throws Exception {
        String s = Long.toString(System.currentTimeMillis(), 36);
        buildSession(s);

        // PORT and QUERY are passed as session variables and resolve the ~#...#~ markers in the
        // URL and actions.
        ScrapingSession run = EngineFixture.scrapeCopy("Navigation " + s, "PORT", String.valueOf(port), "QUERY", "blue widgets");
        String log = EngineFixture.readLog(run);

        assertEquals(log, "link;link;first;second;", run.getVariable("VIAS"));
        assertEquals(log, "link", run.getVariable("VIA_FROM_SCRIPT"));
        assertEquals(log, "blue widgets", run.getVariable("TYPED"));
        // Q keeps the "+" from the form's encoding of the space, while TYPED above keeps the
        // space.
        assertEquals(log, "blue+widgets", run.getVariable("Q"));
        // COLOR comes from the form parameters, not from the select's default option.
        assertEquals(log, "blue", run.getVariable("COLOR"));
        assertEquals(log, "green", run.getVariable("PICKED"));
        // The log records each page an action led to, under the target file's name.
        assertTrue(log, log.contains("Next: Navigated to page: http://127.0.0.1:" + port + "/nav/next?via=link"));
        assertTrue(log, log.contains("The script saw VIA=link"));
        // the target files were reached only through the actions
        assertTrue(requests.toString(), !requests.contains("/never"));
    }

    @Test
    public void sameSessionFromTheCommandLine() throws Exception {
        String s = Long.toString(System.currentTimeMillis(), 36);
        buildSession(s);
        // Cleared so that the request check at the end sees only the child's run.
        requests.clear();
        // actions are loaded with their files only when the setting allows them
        Settings.getProperties().setProperty("AllowNavigationActions", "true");
        Settings.save();
        String out;
        try {
            out = CommandLineRunTest.runControllerMain("-s", "Navigation " + s, "-p", "PORT=" + port + "&QUERY=red");
        }
        finally {
            Settings.getProperties().setProperty("AllowNavigationActions", "false");
            Settings.save();
        }
        assertTrue(out, out.contains("Next: Navigated to page: http://127.0.0.1:" + port + "/nav/next?via=link"));
        assertTrue(out, out.contains("The script saw VIA=link"));
        // QUERY=red has no space, so no "+" appears in Q.
        assertTrue(out, out.contains("Q=red"));
        assertTrue(out, out.contains("PICKED=green"));
        // The last scrape of Next came from the second "more" link, so VIA ends as "second".
        assertTrue(out, out.contains("VIA=second"));
        // The form's parameters are sent in document order: q, color, then the go button.
        assertTrue(requests.toString(), requests.contains("/nav/search?q=red&color=blue&go=Go"));
    }

    @Test
    public void actionsExportAndImportWithTheSession() throws Exception {
        String s = Long.toString(System.currentTimeMillis(), 36);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        buildSession(s).export(out);
        // The name is changed in the XML so that the import creates a second session instead of
        // matching the original's name.
        String xml = out.toString("UTF-8").replace("<name>Navigation " + s + "</name>", "<name>Imported navigation " + s + "</name>");
        // The list selection action must appear in the exported XML.
        assertTrue(xml, xml.contains("<list-selection-navigation-action>"));
        ScrapingSessionManager.getInstance().importFromReader(new java.io.StringReader(xml), null, false);

        // Set in memory only, for this process; the finally block turns it off again.
        Settings.getProperties().setProperty("AllowNavigationActions", "true");
        try {
            // read back from the database
            ScrapingSessionManager.getInstance().hotSwapScrapingSessionsFromDatabase();
            ScrapeableFile start = ScrapingSessionManager.getInstance().getScrapingSession("Imported navigation " + s).getScrapeableFile("Start");
            // All six actions survived export and import.
            assertEquals(6, start.getNumNavigationActions());
            // Position 3 is the "Search" form action.
            NavigationAction search = start.getNavigationAction(3);
            assertTrue(search instanceof FormNavigationAction);
            assertEquals("Results", search.getTargetScrapeableFile().getName());
            assertEquals("name=go", search.getCriteria());
            assertEquals("q=~#QUERY#~&color=blue", search.getFormParametersToSet());
            // Position 5 is "By script"; its script-only flag is kept.
            assertTrue(start.getNavigationAction(5).getInvokedFromScript());

            // QUERY "tea" has no space, so TYPED and Q read the same.
            ScrapingSession run = EngineFixture.scrapeCopy("Imported navigation " + s, "PORT", String.valueOf(port), "QUERY", "tea");
            assertEquals("link;link;first;second;", run.getVariable("VIAS"));
            assertEquals("tea", run.getVariable("TYPED"));
            assertEquals("tea", run.getVariable("Q"));
            assertEquals("green", run.getVariable("PICKED"));
        }
        finally {
            Settings.getProperties().setProperty("AllowNavigationActions", "false");
        }
    }

    @Test
    public void elementsMatchedByCriteria() throws Exception {
        WebClient webClient = new WebClient();
        // START is loaded from a string under a base URL, so no server is involved.
        HtmlPage page = (HtmlPage) webClient.loadWebResponseInto(
            new StringWebResponse(START, new URL("http://127.0.0.1/nav")), webClient.getCurrentWindow());
        ScrapingSessionState state = new ScrapingSessionState();
        // Supplies the value for the ~#ID#~ marker used in the click criteria below.
        state.setVariable("ID", "next");

        assertEquals("a", only(page, "id=next").getTagName());
        // Only the form's select has name=color; the jump select has an id and no name.
        assertEquals("select", only(page, "name=color").getTagName());
        // "text anywhere": the innermost element that holds the whole text; criteria without "="
        // are text to find anywhere
        assertEquals("a", only(page, "text anywhere=Next page").getTagName());
        // Only the b element holds "page" wholly and innermost.
        assertEquals("b", only(page, "page").getTagName());
        // The i element holds only "two", so the p holding "Beta two" is the innermost match.
        assertEquals("p", only(page, "text anywhere=Beta").getTagName());
        // several matches, in document order
        List<com.gargoylesoftware.htmlunit.html.HtmlElement> items = new HtmlElementIdentifier("class=item").getMatchingElements(page);
        assertEquals(2, items.size());
        // Document order puts Alpha first.
        assertEquals("Alpha", items.get(0).asText());
        // values must be equal; unknown attributes and values match nothing
        assertEquals(0, new HtmlElementIdentifier("id=nex").getMatchingElements(page).size());
        // No element on START has a rel attribute.
        assertEquals(0, new HtmlElementIdentifier("rel=next").getMatchingElements(page).size());
        assertEquals(0, new HtmlElementIdentifier("text anywhere=").getMatchingElements(page).size());
        // an action resolves session variables in its criteria and gives one doer per element
        ClickNavigationAction click = new ClickNavigationAction(-1, null, "c", null, "id=~#ID#~", null, false, 1);
        // ~#ID#~ resolves to "next" from the state, so the criteria become id=next.
        List<NavigationActionDoer> doers = click.getNavigationActionDoers(page, state);
        assertEquals(1, doers.size());
        assertEquals("/nav/next?via=link", doers.get(0).getHtmlElement().getAttribute("href"));
        // Both "item" paragraphs match, which gives two doers.
        assertEquals(2, new ClickNavigationAction(-1, null, "c", null, "class=item", null, false, 1).getNavigationActionDoers(page, state).size());
        // A null page gives an empty list.
        assertEquals(0, click.getNavigationActionDoers(null, state).size());
        webClient.closeAllWindows();
    }

    static com.gargoylesoftware.htmlunit.html.HtmlElement only(HtmlPage page, String criteria) {
        List<com.gargoylesoftware.htmlunit.html.HtmlElement> elements = new HtmlElementIdentifier(criteria).getMatchingElements(page);
        // The failure message lists the matches found, so a wrong count shows which elements
        // matched.
        assertEquals(criteria + ": " + elements, 1, elements.size());
        return elements.get(0);
    }
}
