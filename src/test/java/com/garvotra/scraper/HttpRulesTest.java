/*
 * Runs whole scraping sessions against an HTTP server on a loopback port and checks the outcome
 * through session variables, the run's log and the recorded request lines. setUp starts one server
 * whose single handler dispatches on the path and records the method and URI of each request in a
 * shared list. The file helper builds scrapeable files whose pattern tokens all save into session
 * variables, so the test can read extracted values from the finished run. The first test builds,
 * saves and registers a session, then runs a copy with a PASSWORD variable; the second calls
 * downloadFile directly on a session that is never run.
 */
package com.garvotra.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvotra.common.HTTPParameter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a scrapeable file's request does: redirects, cookies, BASIC authentication, multi-part POST
 * with a file, error statuses and retries, local files, tidying, and session.downloadFile.
 */
public class HttpRulesTest {

    private static HttpServer server;
    private static int port;
    /**
     * Server threads append to this list while the test thread reads it, hence a concurrent list.
     * It is shared by both tests in the class.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<String>();

    /**
     * Headers must be added before sendResponseHeaders, and the declared length must equal the
     * UTF-8 byte count written. Closing ends the exchange so the client sees a complete response.
     */
    static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        EngineFixture.initEnvironment();
        // Port 0 lets the system choose a free port, which is read back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read before dispatching. ISO-8859-1 turns each byte into one char, so
            // the multipart upload can be searched for text without decoding errors.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            switch (path) {
                // A 302 with a relative Location, which the client must resolve against the
                // server's base URL.
                case "/old":
                    exchange.getResponseHeaders().add("Location", "/new?from=old");
                    answer(exchange, 302, "");
                    break;
                case "/new":
                    // Sets the cookie that the next file's request is expected to send back.
                    exchange.getResponseHeaders().add("Set-Cookie", "flavor=mint; Path=/");
                    answer(exchange, 200, "<p>Landed on new.</p>");
                    break;
                case "/cookie":
                    // Echoes the Cookie header as received; with none sent, the text would read
                    // null.
                    answer(exchange, 200, "<p>Cookie: " + cookie + ".</p>");
                    break;
                case "/secret":
                    // Compares the Authorization header with a Basic header built from the
                    // expected user and password. Anything else gets a 401 with a challenge.
                    if (("Basic " + Base64.getEncoder().encodeToString("ann:s3cret".getBytes())).equals(auth)) {
                        answer(exchange, 200, "<p>Welcome ann.</p>");
                    }
                    else {
                        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
                        answer(exchange, 401, "<p>Who are you?</p>");
                    }
                    break;
                case "/upload":
                    // Drops the Content-Type parameters such as the boundary and reports only the
                    // media type. It also reports whether the body carries the title field and the
                    // notes.txt file part with its contents.
                    answer(exchange, 200, "<p>Type: " + exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(";.*", "")
                        + ". Title: " + (body.contains("name=\"title\"") && body.contains("Report") ? "Report" : "none")
                        + ". File: " + (body.contains("filename=\"notes.txt\"") && body.contains("line one") ? "notes.txt" : "none") + ".</p>");
                    break;
                case "/messy":
                    // Unclosed P tags, an unquoted attribute and a table without tbody, so the
                    // tidy settings produce visibly different HTML.
                    answer(exchange, 200, "<html><body><P>One<P>Two<table><tr><TD CLASS=cell>Cell</TD></table></body></html>");
                    break;
                case "/picture.bin":
                    // Four raw bytes with no Content-Type, checked by length after download.
                    exchange.sendResponseHeaders(200, 4);
                    exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
                    exchange.close();
                    break;
                default:
                    // Any other path, including /missing and /nothing.bin, gets a 404.
                    answer(exchange, 404, "<p>Not here.</p>");
            }
        });
        server.start();
        port = server.getAddress().getPort();
    }

    @AfterClass
    public static void tearDown() {
        server.stop(0);
    }

    /**
     * Each file's sequence is one past the session's file count. Every match of
     * REGULAR_EXPRESSION_PATTERN in the pattern text supplies its first group as a token
     * identifier, and each such token saves into a session variable. A null pattern makes a file
     * that is only requested.
     */
    static ScrapeableFile file(ScrapingSession session, String name, String url, String pattern) {
        ScrapeableFile file = new ScrapeableFile(name, url, session.getNumScrapeableFiles() + 1);
        if (pattern != null) {
            ExtractorPattern extractorPattern = new ExtractorPattern(name, pattern, 1);
            java.util.regex.Matcher m = ExtractorPatternToken.REGULAR_EXPRESSION_PATTERN.matcher(pattern);
            while (m.find()) {
                ExtractorPatternToken token = new ExtractorPatternToken(m.group(1), extractorPattern.getNumExtractorPatternTokens() + 1);
                token.setSaveInSessionVariable(true);
                extractorPattern.addExtractorPatternToken(token);
            }
            file.addExtractorPattern(extractorPattern);
        }
        session.addScrapeableFile(file);
        return file;
    }

    @Test
    public void requestsResponsesAndFiles() throws Exception {
        // A base-36 timestamp makes session names unique, so they do not clash with sessions
        // stored by earlier runs.
        String s = Long.toString(System.currentTimeMillis(), 36);
        String base = "http://127.0.0.1:" + port;
        // The temp file only supplies a directory; notes.txt is written beside it because the
        // server checks for that exact file name.
        File upload = File.createTempFile("upload", ".txt");
        File uploadNamed = new File(upload.getParentFile(), "notes.txt");
        Files.write(uploadNamed.toPath(), "line one\nline two\n".getBytes());
        File local = File.createTempFile("local", ".html");
        Files.write(local.toPath(), "<p>Local: on disk.</p>".getBytes());
        File download = new File(upload.getParentFile(), "picture-" + s + ".bin");

        ScrapingSession session = new ScrapingSession("Http " + s);
        session.save();
        // Two requests at most, which the assertion on GET /missing relies on.
        session.setMaxHTTPRequests(2);
        // This script runs after the Redirect file is scraped. Backslashes in the download path
        // are turned into slashes so the path stays valid inside the script's string literals.
        Script after = EngineFixture.script("After redirect " + s, Script.LANGUAGE_INTERPRETEDJAVA,
            "session.setVariable(\"FINAL_URL\", scrapeableFile.getCurrentURL());\n"
            + "session.setVariable(\"DOWNLOADED\", \"\" + session.downloadFile(\"" + base + "/picture.bin\", \"" + download.getAbsolutePath().replace("\\", "/") + "\"));\n"
            + "session.setVariable(\"NOT_DOWNLOADED\", \"\" + session.downloadFile(\"" + base + "/nothing.bin\", \"" + download.getAbsolutePath().replace("\\", "/") + ".2\"));\n");
        ScrapeableFile redirect = file(session, "Redirect", base + "/old", "Landed on ~@LANDED@~.");
        EngineFixture.addScripts(redirect.getScriptInstances(), ScriptInstance.WHENTORUN_AFTER_FILE_IS_SCRAPED, after);
        file(session, "Cookie", base + "/cookie", "Cookie: ~@COOKIE@~.");
        ScrapeableFile secret = file(session, "Secret", base + "/secret", "Welcome ~@USER@~.");
        secret.setBASICAuthenticationUsername("ann");
        // The password is a variable reference, resolved from the PASSWORD value given when the
        // copy is run.
        secret.setBASICAuthenticationPassword("~#PASSWORD#~");
        ScrapeableFile post = file(session, "Upload", base + "/upload", "Type: ~@TYPE@~. Title: ~@TITLE@~. File: ~@FILE@~.</p>");
        post.addHTTPParameter(new HTTPParameter("title", "Report", 1, HTTPParameter.TYPE_POST));
        // A TYPE_FILE parameter holding a file path is what makes this request multi-part.
        post.addHTTPParameter(new HTTPParameter("doc", uploadNamed.getAbsolutePath(), 2, HTTPParameter.TYPE_FILE));
        file(session, "Missing", base + "/missing", null);
        file(session, "Local", local.getAbsolutePath(), "Local: ~@WHERE@~.");
        ScrapeableFile jtidy = file(session, "Messy", base + "/messy", "<p>~@PARAGRAPH@~</p>");
        // The three Messy files fetch the same page under different tidy settings, so their
        // differing results come only from the setting.
        jtidy.setTidyHTMLAsInt(1);
        ScrapeableFile untidy = file(session, "Messy as sent", base + "/messy", "<p>~@RAW_PARAGRAPH@~</p>");
        untidy.setTidyHTMLAsInt(0);
        ScrapeableFile jericho = file(session, "Messy for Jericho", base + "/messy", "<TD CLASS=\"cell\">~@CELL@~</TD>");
        jericho.setTidyHTMLAsInt(3);
        session.save();
        // Registered with the manager so the copy can be made by the session's name.
        ScrapingSessionManager.getInstance().addScrapingSession(session);

        ScrapingSession run = EngineFixture.scrapeCopy(session.getName(), "PASSWORD", "s3cret");
        String log = EngineFixture.readLog(run);

        // redirect followed, the final URL kept
        assertEquals("new", run.getVariable("LANDED"));
        assertEquals(base + "/new?from=old", run.getVariable("FINAL_URL"));
        assertTrue(log, log.contains("Redirect: Redirecting to: " + base + "/new?from=old"));
        // the cookie set by one response is sent with the next request
        assertEquals("flavor=mint", run.getVariable("COOKIE"));
        // BASIC authentication with a password from a session variable
        assertEquals("ann", run.getVariable("USER"));
        // multi-part POST with a file
        assertEquals("multipart/form-data", run.getVariable("TYPE"));
        assertEquals("Report", run.getVariable("TITLE"));
        assertEquals("notes.txt", run.getVariable("FILE"));
        assertTrue(log, log.contains("Upload: This will be a multi-part request."));
        // a 404 is an error: warned about and requested again, up to the session's maximum
        assertTrue(log, log.contains("Missing: Warning! Received a status code of: 404."));
        // Only this test requests /missing, so the shared list's count reflects this run's retries
        // alone.
        assertEquals(2, requests.stream().filter(r -> r.equals("GET /missing")).count());
        // local file
        assertTrue(log, log.contains("Scraping local file: " + local.getAbsolutePath()));
        assertEquals("on disk", run.getVariable("WHERE"));
        // tidying: JTidy closes the paragraphs, untidied they stay open; Jericho quotes the
        // attributes
        assertEquals("Two", run.getVariable("PARAGRAPH"));
        // The untidied page has no closing p tag, so the pattern never matches and the variable is
        // never set.
        assertEquals(null, run.getVariable("RAW_PARAGRAPH"));
        assertEquals("Cell", run.getVariable("CELL"));
        // downloads
        assertEquals("true", run.getVariable("DOWNLOADED"));
        // The four bytes the server sent.
        assertEquals(4, download.length());
        assertEquals("false", run.getVariable("NOT_DOWNLOADED"));
        assertTrue(log, log.contains("ERROR: Failed to retrieve the file: " + base + "/nothing.bin. The server returned a status code of 404."));

        upload.delete();
        uploadNamed.delete();
        local.delete();
        download.delete();
    }

    @Test
    public void lazyDownloadWorksAgainAfterAStop() throws Exception {
        String s = Long.toString(System.currentTimeMillis(), 36);
        String url = "http://127.0.0.1:" + port + "/picture.bin";
        File first = File.createTempFile("first-" + s, ".bin");
        File second = File.createTempFile("second-" + s, ".bin");
        ScrapingSession session = new ScrapingSession("Lazy " + s);
        // The session is not run through the engine here, so its HTTP client is given directly.
        session.setHttpClient(new org.apache.http.impl.client.DefaultHttpClient());

        // The call returns true before the file may be complete, so the loop polls the length
        // every 100 ms for about ten seconds at most.
        assertTrue(session.downloadFile(url, first.getAbsolutePath(), 1, true));
        for (int i = 0; i < 100 && first.length() < 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(4, first.length());
        // stopped, as the Stop button does, and run again
        session.stopScraping();
        // A second download on the same session after stopScraping must still be carried out.
        assertTrue(session.downloadFile(url, second.getAbsolutePath(), 1, true));
        for (int i = 0; i < 100 && second.length() < 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(4, second.length());

        first.delete();
        second.delete();
    }
}
