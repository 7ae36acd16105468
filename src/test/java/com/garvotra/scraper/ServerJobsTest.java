/*
 * Starts the scraping server inside this JVM and drives it from outside as its clients would.
 * Setup copies the example session exports into import/, with their page addresses rewritten to
 * this server's web port, and then starts the server. The tests cover the socket protocol, both
 * directly and through RemoteScrapingSession and the two example programs, as well as the REST,
 * XMLFeed, ViewLog and SOAP endpoints over HTTP, a repeating schedule, and the address filter. All
 * tests share the server, its two ports and the imported sessions through static state set once in
 * startServer. Most HTTP checks go through get, restResponse and rest; rest also asserts that the
 * JSON status is 0.
 */
package com.garvotra.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvotra.Settings;
import com.garvotra.common.DataSet;
import com.garvotra.controller.ControllerMain;
import com.garvotra.examples.BasicRemoteScrapingSessionExample;
import com.garvotra.examples.DataSetRemoteScrapingSessionExample;
import com.garvotra.util.General;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's jobs, with the server started in this JVM as --start-server starts it: the socket
 * protocol through RemoteScrapingSession and the two examples, the servlets (REST, XMLFeed,
 * ViewLog, SOAP) over HTTP, schedules, and the IPAddressesToAllow refusal. The scraping sessions
 * are the example exports in examples/, imported through import/, and read the example pages that
 * the server itself serves.
 */
public class ServerJobsTest
{
    /**
     * Port of the line-based socket protocol, taken from the ServerPort setting.
     */
    private static int serverPort;
    /**
     * Base URL of the server's web side, built from the SOAPPort setting; servlets, the SOAP
     * endpoint and the example pages are all reached under it.
     */
    private static String webBase;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Set before the settings load and the server starts; the import, log and state files the
        // tests use are relative to this same directory.
        General.WORKING_DIR = new File(".").getCanonicalPath() + File.separator;
        Settings.load();
        serverPort = Integer.parseInt(Settings.getProperties().getProperty("ServerPort"));
        webBase = "http://127.0.0.1:" + Settings.getProperties().getProperty("SOAPPort");

        // The example exports point at the default SOAPPort; the feed session is the headline
        // session with the data set and fields that XMLFeed reads.
        File examples = new File(System.getProperty("basedir", "../.."), "examples");
        // Written before the server starts, so import/ already holds the four exports when it
        // does.
        File importDir = new File("import");
        importDir.mkdirs();
        // Pointing the exports at webBase makes the sessions scrape the pages this server itself
        // serves under /examples.
        String weather = read(new File(examples, "Weather.xml")).replace("http://localhost:8779", webBase);
        String headlines = read(new File(examples, "Slashdot.xml")).replace("http://localhost:8779", webBase);
        write(new File(importDir, "Weather.xml"), weather);
        write(new File(importDir, "Slashdot.xml"), headlines);
        // The feed session is the headline export renamed, with every DATASET turned into XML_FEED
        // and every DEPARTMENT into DESCRIPTION, which the feed test reads back as description
        // elements.
        write(new File(importDir, "Feed.xml"), headlines.replace("<name>Slashdot</name>", "<name>Headline feed</name>")
                .replace("DATASET", "XML_FEED").replace("DEPARTMENT", "DESCRIPTION"));
        // A separate copy of the weather session under its own name, so the schedule test can
        // count its runs apart from the other weather runs.
        write(new File(importDir, "Scheduled.xml"), weather.replace("<name>Weather</name>", "<name>Scheduled weather</name>"));

        // Starts the server in this JVM; ControllerMain.scrapingServer is used later by stopServer
        // and by the address test.
        ControllerMain.main(new String[] { "--start-server" });

        // Only addresses starting with 192.0.2. may connect (loopback always may).
        Settings.getProperties().setProperty("IPAddressesToAllow", "192.0.2.");

        // Polls up to 60 times at 500 ms (about 30 s) until the example page answers 200; on
        // timeout the loop just ends and the tests fail on their own requests.
        for (int i = 0; i < 60 && !answers(webBase + "/examples/weather.html"); i++) {
            Thread.sleep(500);
        }
    }

    @AfterClass
    public static void stopServer()
    {
        // Null when startup failed before the server was made, so shutdown is skipped then.
        if (ControllerMain.scrapingServer != null) {
            ControllerMain.scrapingServer.shutdownDaemon();
        }
        new LWSServer().shutdown();
    }

    @Test(timeout = 120000)
    public void examplesPrintTheirResults() throws Exception
    {
        // true runs the weather example, false the data set example, both against serverPort.
        String weather = runMain(true);
        assertTrue(weather, weather.startsWith("Temperature: 72\u00B0F"));

        String headlines = runMain(false);
        assertTrue(headlines, headlines.contains("TITLE=Open source tool reaches version 2.0"));
        assertTrue(headlines, headlines.contains("LINK=/story/3"));
        assertTrue(headlines, headlines.contains("DEPARTMENT=from-the-charged-up"));
    }

    @Test(timeout = 120000)
    public void socketCommandsThroughRemoteScrapingSession() throws Exception
    {
        // The value is URL-encoded in the file, so loadState must turn %20 back into a space.
        File state = new File("state.txt");
        write(state, "LOADED=from%20file\n");

        // Everything here is set before scrape: a 60 timeout, non-lazy scraping so scrape returns
        // only after the run, a variable, the state file and a hot swap.
        RemoteScrapingSession session = new RemoteScrapingSession("Slashdot", "localhost", serverPort);
        session.setTimeout(60);
        session.setDoLazyScrape(false);
        session.setVariable("GREETING", "hello world");
        session.loadState(state.getCanonicalPath());
        session.doHotSwapFromDatabase();
        session.scrape();

        assertFalse(session.sessionTimedOut());
        assertEquals("hello world", session.getVariable("GREETING"));
        assertEquals("from file", session.getVariable("LOADED"));
        // DATASET comes back as a DataSet object; it is read directly here and then through the
        // two data set helpers.
        DataSet dataSet = (DataSet) session.getVariable("DATASET");
        assertEquals(3, dataSet.getNumDataRecords());
        assertEquals("/story/1", dataSet.getDataRecord(0).get("LINK"));
        assertEquals(3, session.getNumDataRecordsInDataSet("DATASET"));
        // Index 1 is the second of the three records.
        assertEquals("New battery chemistry doubles capacity", session.getDataRecordFromDataSet("DATASET", 1).get("TITLE"));
        session.disconnect();

        // Commands without a client method: GETALLVARS, DISCONNECT, and a lazy SCRAPE, whose
        // reply comes at once and after which the server closes the connection.
        try (Socket socket = new Socket("localhost", serverPort)) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // A command is one line, NAME#parameters; a setter that succeeds answers with an empty
            // line.
            assertEquals("", send(out, in, "SSNEW#Weather"));
            // ~!~ separates the variable name from its value.
            assertEquals("", send(out, in, "SETVAR#ZIP_CODE~!~10001"));
            assertTrue(send(out, in, "GETALLVARS#").contains("ZIP_CODE=10001"));
            assertEquals("", send(out, in, "SETLAZYSCRAPE#true"));
            assertEquals("", send(out, in, "SCRAPE#"));
            // null means the server closed the stream after its reply to the lazy SCRAPE.
            assertNull(in.readLine());
        }
        try (Socket socket = new Socket("localhost", serverPort)) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // DISCONNECT# with no session selected: the server closes without sending any line.
            out.println("DISCONNECT#");
            assertNull(in.readLine());
        }
    }

    @Test(timeout = 120000)
    public void protocolEscapingAndErrorReplies() throws Exception
    {
        try {
            // The constructor fails at once for a session name the server does not have.
            new RemoteScrapingSession("No such session", "localhost", serverPort);
            fail("an unknown session was accepted");
        }
        catch (RemoteScrapingSessionException e) {
            assertEquals("Invalid scraping session.", e.getMessage());
        }

        RemoteScrapingSession session = new RemoteScrapingSession("Slashdot", "localhost", serverPort);
        // The client carries CR and LF inside a value both ways; the raw socket checks below show
        // the markers used on the wire.
        session.setVariable("MULTI", "line 1\r\nline 2\nline 3");
        assertEquals("line 1\r\nline 2\nline 3", session.getVariable("MULTI"));
        session.scrape();
        try {
            // Index 9 against three records: the message names both numbers.
            session.getDataRecordFromDataSet("DATASET", 9);
            fail("an index out of range was accepted");
        }
        catch (RemoteScrapingSessionException e) {
            assertEquals("The index 9 is not valid for this DataSet. The DataSet contains 3 records.", e.getMessage());
        }
        session.disconnect();

        try (Socket socket = new Socket("localhost", serverPort)) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // A fresh connection has no session selected yet, so reading a variable answers ER#.
            assertEquals("ER#Scraping session was either invalid or has not been set.", send(out, in, "GETVAR#X"));
            assertEquals("ER#Unknown command.", send(out, in, "BOGUS#"));
            // A line without # counts as an unknown command too.
            assertEquals("ER#Unknown command.", send(out, in, "no delimiter"));
            assertEquals("", send(out, in, "SSNEW#Slashdot"));
            // Line breaks travel as markers, both ways.
            assertEquals("", send(out, in, "SETVAR#MULTI~!~a___CR______NL___b"));
            assertEquals("a___CR______NL___b", send(out, in, "GETVAR#MULTI"));
            // Only the whole "~!~" separates parameters.
            assertEquals("", send(out, in, "SETVAR#PATH~!~/~user/a!b"));
            assertEquals("/~user/a!b", send(out, in, "GETVAR#PATH"));
            assertEquals("ER#The value x is not a valid timeout.", send(out, in, "SETTIMEOUT#x"));
            // The message goes on with the cause, so only its start is compared.
            assertTrue(send(out, in, "LOADSTATE#no-such-file.txt").startsWith("ER#The state could not be loaded: "));
            // Before SCRAPE, DATASET is unset, so the count request reports null; after SCRAPE it
            // holds the three records.
            assertEquals("ER#The variable DATASET is null.", send(out, in, "GETDRDS#DATASET"));
            assertEquals("ER#The variable MULTI is not a DataSet.", send(out, in, "GETDR#MULTI~!~0"));
            assertEquals("", send(out, in, "SCRAPE#"));
            assertEquals("ER#The value x is not a valid index.", send(out, in, "GETDR#DATASET~!~x"));
            // Values of a data record are URL-encoded.
            assertEquals("New+battery+chemistry+doubles+capacity", field(send(out, in, "GETDR#DATASET~!~1"), "TITLE"));
            String dataSet = send(out, in, "GETVAR#DATASET");
            // A data set variable answers DS# followed by two more space-separated parts, so
            // split(" ") yields 3 pieces.
            assertTrue(dataSet, dataSet.startsWith("DS#") && dataSet.split(" ").length == 3);
        }
    }

    @Test(timeout = 120000)
    public void restActionsAnswerFromRealSessions() throws Exception
    {
        // rest returns the data part of the JSON answer after asserting status 0.
        JSONArray runnable = (JSONArray) rest("get_runnable_scraping_sessions");
        assertNotNull(find(runnable, "Name", "Weather"));
        assertNotNull(find(runnable, "Name", "Slashdot"));
        assertEquals("Example for BasicRemoteScrapingSessionExample.",
                ((JSONObject) rest("get_scraping_session_notes&scraping_session_name=Weather")).get("notes"));

        // The variables parameter is URL-encoded because its value holds an = that would otherwise
        // split the query.
        JSONObject run = (JSONObject) rest("run_scraping_session&scraping_session_name=Weather&settable_session_variables="
                + URLEncoder.encode("ZIP_CODE=60601", "UTF-8"));
        String id = String.valueOf(run.get("scrapeable_session_id"));
        assertTrue(id, Integer.parseInt(id) > 0);

        JSONObject scrapeable = null;
        // The run goes on in the background, so the list is polled up to 60 times at 500 ms until
        // this id reports Completed.
        for (int i = 0; i < 60; i++) {
            scrapeable = find((JSONArray) rest("get_scrapeable_sessions"), "ScrapeableSessionID", id);
            if (scrapeable != null && "Completed".equals(scrapeable.get("Status"))) {
                break;
            }
            Thread.sleep(500);
        }
        assertEquals("Weather", scrapeable.get("Name"));
        assertEquals("Completed", scrapeable.get("Status"));
        assertEquals("No", scrapeable.get("Error"));

        String log = get("/REST?action=peek_scrapeable_session_log&scrapeable_session_id=" + id + "&num_lines=50");
        assertTrue(log, log.contains("Scraping session \"Weather\" finished."));

        // Once the run has completed, its variables can no longer be read: status -1 with a
        // message, which is why restResponse is used here rather than rest.
        JSONObject error = restResponse("get_session_variable_from_scrapeable_session&scrapeable_session_id=" + id + "&key=TEMPERATURE");
        assertEquals(-1L, error.get("status"));
        assertEquals("Error--the scrapeable session is no longer running.", error.get("data"));

        assertTrue(((JSONObject) rest("get_memory_usage")).containsKey("memory_usage"));
        // After removal the id no longer appears in the scrapeable sessions list.
        rest("remove_scrapeable_session&scrapeable_session_id=" + id);
        assertNull(find((JSONArray) rest("get_scrapeable_sessions"), "ScrapeableSessionID", id));
    }

    @Test(timeout = 120000)
    public void xmlFeedIsBuiltFromTheXmlFeedDataSet() throws Exception
    {
        // Format and title come as query parameters; the items come from the XML_FEED data set of
        // the renamed feed session.
        String feed = get("/XMLFeed?scraping_session=" + URLEncoder.encode("Headline feed", "UTF-8")
                + "&XML_FEED_FORMAT=rss_2.0&XML_FEED_TITLE=" + URLEncoder.encode("Today's headlines", "UTF-8"));
        assertTrue(feed, feed.contains("<rss") && feed.contains("version=\"2.0\""));
        assertTrue(feed, feed.contains("<title>Today's headlines</title>"));
        // Three items: splitting on <item> gives one piece before the first item and one per item,
        // so 4.
        assertEquals(feed, 4, feed.split("<item>").length);
        assertTrue(feed, feed.contains("<title>Researchers map the ocean floor</title>"));
        assertTrue(feed, feed.contains("<description>from-deep-down</description>"));

        // The weather session has no XML_FEED variable, so the servlet answers 500, with its
        // message on the error stream.
        HttpURLConnection c = (HttpURLConnection) new URL(webBase + "/XMLFeed?scraping_session=Weather").openConnection();
        assertEquals(500, c.getResponseCode());
        assertEquals("An error occurred: The XML_FEED session variable was null.",
                new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim());
    }

    @Test(timeout = 120000)
    public void viewLogShowsARunsLog() throws Exception
    {
        RemoteScrapingSession session = new RemoteScrapingSession("Weather", "localhost", serverPort);
        session.setVariable("ZIP_CODE", "10001");
        session.scrape();
        session.disconnect();

        File newest = null;
        // Picks the Weather log with the latest modification time; with >=, a tie goes to the file
        // that comes later in the listing.
        for (File f : new File("log").listFiles()) {
            if (f.getName().startsWith("Weather.") && (newest == null || f.lastModified() >= newest.lastModified())) {
                newest = f;
            }
        }
        // num_last_lines=1 shows only the final line, which holds the finished message but not the
        // earlier Resolved URL line.
        String page = get("/ViewLog?log_name=" + URLEncoder.encode(newest.getName(), "UTF-8") + "&num_last_lines=1");
        assertTrue(page, page.contains("<textarea") && page.contains("Scraping session &quot;Weather&quot; finished."));
        assertFalse(page, page.contains("Resolved URL"));
        page = get("/ViewLog?log_name=" + URLEncoder.encode(newest.getName(), "UTF-8"));
        assertTrue(page, page.contains("Resolved URL: " + webBase + "/examples/weather.html"));

        // markup in a log stays text inside the text area
        File markup = new File("log/markup.log");
        // A log holding a closing textarea tag and markup, which ViewLog must show as escaped
        // text.
        Files.write(markup.toPath(), "</textarea><b>bold</b>\n".getBytes(StandardCharsets.UTF_8));
        page = get("/ViewLog?log_name=markup.log");
        // Deleted before the assertion, so the file is gone even when the check fails.
        markup.delete();
        assertTrue(page, page.contains("&lt;/textarea&gt;&lt;b&gt;bold&lt;/b&gt;\n</textarea>"));
    }

    @Test(timeout = 120000)
    public void soapCallRunsASessionAndReadsAVariable() throws Exception
    {
        // initializeScrapingSession returns the id that every later SOAP call names; setVariable
        // and scrape answer 1.
        String id = (String) soap("initializeScrapingSession", "Weather");
        assertEquals(1, soap("setVariable", id, "ZIP_CODE", "60601"));
        assertEquals(1, soap("scrape", id));
        // scrape returns before the run ends; isFinished is polled up to 60 times at 500 ms until
        // it answers 1.
        for (int i = 0; i < 60 && !Integer.valueOf(1).equals(soap("isFinished", id)); i++) {
            Thread.sleep(500);
        }
        // The temperature the weather page gives for ZIP code 60601.
        assertEquals("49", soap("getVariable", id, "TEMPERATURE"));
        assertEquals("Weather", soap("getScrapingSessionName", id));
    }

    @Test(timeout = 120000)
    public void scheduleSetThroughRestRunsAtItsTimeAndRepeats() throws Exception
    {
        // Runs are counted as list entries with this name, so the count taken before is subtracted
        // to leave only the runs of this schedule.
        int before = runsOf("Scheduled weather");
        // First run 10 s ahead, sent as local-time MM/dd/yyyy and HH:mm:ss strings.
        Date first = new Date(System.currentTimeMillis() + 10000);
        // The schedule id is left empty, and the new schedule is then found by name; it repeats
        // every 2 seconds.
        rest("set_scheduled_scraping_session&scheduled_scraping_session_id=&scraping_session_name="
                + URLEncoder.encode("Scheduled weather", "UTF-8")
                + "&schedule_date=" + URLEncoder.encode(new SimpleDateFormat("MM/dd/yyyy").format(first), "UTF-8")
                + "&schedule_time=" + URLEncoder.encode(new SimpleDateFormat("HH:mm:ss").format(first), "UTF-8")
                + "&repeat_days=0&repeat_hours=0&repeat_minutes=0&repeat_seconds=2"
                + "&settable_session_variables=" + URLEncoder.encode("ZIP_CODE=10001", "UTF-8"));
        JSONObject schedule = find((JSONArray) rest("get_scheduled_scraping_sessions"), "Name", "Scheduled weather");
        assertEquals("Yes", schedule.get("Enabled"));
        assertEquals("2", schedule.get("RepeatSeconds"));
        String scheduleID = (String) schedule.get("ScheduledScrapingSessionID");
        try {
            // Checked at once, well before the start time 10 s away.
            assertEquals("no run before its time", before, runsOf("Scheduled weather"));
            int runs = 0;
            // Waits up to 30 s for two runs: one at the set time, then repeats 2 s apart.
            for (int i = 0; i < 60 && runs < 2; i++) {
                Thread.sleep(500);
                runs = runsOf("Scheduled weather") - before;
            }
            assertTrue("runs: " + runs, runs >= 2);
            // Two runs imply the first start time has passed.
            assertTrue(System.currentTimeMillis() >= first.getTime());
        }
        finally {
            // Removed in finally, so the schedule stops repeating even when an assertion fails.
            rest("remove_scheduled_scraping_session&scheduled_scraping_session_id=" + scheduleID);
        }
        assertNull(find((JSONArray) rest("get_scheduled_scraping_sessions"), "Name", "Scheduled weather"));
    }

    @Test(timeout = 60000)
    public void connectionFromAnAddressNotAllowedIsRefused() throws Exception
    {
        FakeSocket refused = new FakeSocket("198.51.100.7");
        // The handler is run directly on this thread with the fake connection.
        new HandlerInserter(ControllerMain.scrapingServer, refused).run();
        // Refused: closed without its input ever being requested.
        assertTrue(refused.isClosed());
        assertFalse(refused.read);

        // An address in IPAddressesToAllow is served.
        FakeSocket allowed = new FakeSocket("192.0.2.9");
        new HandlerInserter(ControllerMain.scrapingServer, allowed).run();
        // The allowed connection is handled elsewhere, so the test waits up to 5 s (100 x 50 ms)
        // for getInputStream to be called.
        for (int i = 0; i < 100 && !allowed.read; i++) {
            Thread.sleep(50);
        }
        assertTrue(allowed.read);
    }

    /** A connection from a given address, whose client sends DISCONNECT#. */
    private static class FakeSocket extends Socket
    {
        /**
         * The peer address the server sees; there is no real connection behind it.
         */
        private final InetAddress address;
        /**
         * volatile because close and the reads of this flag may happen on different threads.
         */
        private volatile boolean closed = false;
        /**
         * Set when the server first asks for input; volatile for the same reason.
         */
        volatile boolean read = false;

        FakeSocket(String address) throws IOException
        {
            // A numeric address is parsed as given, with no name lookup.
            this.address = InetAddress.getByName(address);
        }

        public InetAddress getInetAddress()
        {
            return address;
        }

        public InputStream getInputStream()
        {
            // Each call returns one DISCONNECT# line, so a served connection ends right away.
            read = true;
            return new ByteArrayInputStream("DISCONNECT#\n".getBytes(StandardCharsets.US_ASCII));
        }

        public OutputStream getOutputStream()
        {
            // Replies go to a fresh buffer and are discarded.
            return new ByteArrayOutputStream();
        }

        public synchronized void close()
        {
            // Only records the call; there is no real socket to release.
            closed = true;
        }

        public boolean isClosed()
        {
            return closed;
        }
    }

    // ------------------------------------------------------------------------------------------

    private static int runsOf(String name) throws Exception
    {
        // Counts entries whose Name equals the given name exactly, across every listed scrapeable
        // session.
        int runs = 0;
        for (Object o : (JSONArray) rest("get_scrapeable_sessions")) {
            if (name.equals(((JSONObject) o).get("Name"))) {
                runs++;
            }
        }
        return runs;
    }

    private static String runMain(boolean weather) throws Exception
    {
        // Captures what the example prints; the old stream is put back in finally even when main
        // throws.
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush and UTF-8, so the degree sign decodes back from the captured bytes.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            String[] args = { String.valueOf(serverPort) };
            if (weather) {
                BasicRemoteScrapingSessionExample.main(args);
            }
            else {
                DataSetRemoteScrapingSessionExample.main(args);
            }
        }
        finally {
            System.setOut(old);
        }
        return bytes.toString("UTF-8");
    }

    private static String send(PrintWriter out, BufferedReader in, String command) throws IOException
    {
        // One command line out, one reply line back; null when the server has closed the stream.
        out.println(command);
        return in.readLine();
    }

    private static String field(String dataRecord, String key)
    {
        // Skips the DR# prefix and returns the raw text after the first key= match, or null when
        // the key is absent.
        for (String pair : dataRecord.substring("DR#".length()).split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }

    private static Object soap(String operation, Object... args) throws Exception
    {
        // A dynamic Axis call: endpoint and operation are set for each call, and the arguments are
        // passed in order.
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(new URL(webBase + "/services/SOAPInterface"));
        call.setOperationName(new QName("SOAPInterface", operation));
        return call.invoke(args);
    }

    private static JSONObject restResponse(String action) throws Exception
    {
        String text = get("/REST?action=" + action);
        // The answer wraps status and data in a response object.
        return (JSONObject) ((JSONObject) new JSONParser().parse(text)).get("response");
    }

    /** The data of a successful REST answer. */
    private static Object rest(String action) throws Exception
    {
        JSONObject response = restResponse(action);
        // The data is used as the failure message, so a nonzero status shows the server's error
        // text.
        assertEquals(String.valueOf(response.get("data")), 0L, response.get("status"));
        return response.get("data");
    }

    private static JSONObject find(JSONArray list, String key, String value)
    {
        // JSONArray is an untyped list, so a raw iterator is used; the first match wins, and null
        // means no match.
        for (Iterator i = list.iterator(); i.hasNext();) {
            JSONObject o = (JSONObject) i.next();
            if (value.equals(o.get(key))) {
                return o;
            }
        }
        return null;
    }

    private static boolean answers(String url)
    {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Any I/O error counts as not answering, so the startup poll keeps waiting.
            return c.getResponseCode() == 200;
        }
        catch (IOException e) {
            return false;
        }
    }

    private static String get(String path) throws IOException
    {
        // getInputStream throws on an error status, so get returns only successful bodies; the
        // XMLFeed test reads its 500 separately.
        HttpURLConnection c = (HttpURLConnection) new URL(webBase + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String read(File f) throws IOException
    {
        // Reads the whole file as UTF-8.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String text) throws IOException
    {
        // Writes the text as UTF-8, replacing any file already there.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
