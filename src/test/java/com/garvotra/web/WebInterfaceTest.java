/*
 * Drives the web interface over HTTP the way the browser does. startServer writes three session
 * XML files into import/, starts a local fixture site and then the application, adds a folder,
 * loads the compiled module's serialization policy and waits for the host page. Each test then
 * uses call or post, which encode a GWT RPC request with Writer and decode the reply with Reader,
 * and a few tests send plain GETs and multipart uploads. webBase, strongName and policy are set
 * once in startServer and every helper reads them, so nothing here works before it has run. All
 * tests share one server and database, so run checks compare against a snapshot of the run list
 * rather than absolute counts.
 */
package com.garvotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvotra.Settings;
import com.garvotra.controller.ControllerMain;
import com.garvotra.model.Folder;
import com.garvotra.model.FolderManager;
import com.garvotra.scraper.LWSServer;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.services.ScrapingSessionService;
import com.garvotra.util.General;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web interface's jobs as the browser does them: the server is started in this JVM as
 * --start-server starts it, the host page and compiled module come from its web server, and each
 * job is a GWT RPC call (in GWT's wire format, with the compiled module's serialization policy)
 * to the ScrapingSessionService servlet, or a request to the import and export servlets. The
 * scraping sessions are imported through import/ and read pages from a fixture site.
 */
public class WebInterfaceTest
{
    /**
     * Path segment of the compiled module under webBase; the nocache script, the policy file and
     * both servlets live under it, while the host page is at the root.
     */
    private static final String MODULE = "GarvoTraWeb/";

    /**
     * Fixture site bound to a port the OS picks; stopped in stopServer.
     */
    private static HttpServer site;
    /**
     * Root URL of the application's web server, ending in a slash so helpers can append relative
     * paths.
     */
    private static String webBase;
    /**
     * Permutation strong name, taken from the policy file name; sent both in the RPC payload and
     * in the X-GWT-Permutation header.
     */
    private static String strongName;
    /**
     * Policy that Writer.object uses to produce the type signatures the servlet expects for
     * non-primitive arguments.
     */
    private static SerializationPolicy policy;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The current directory, made canonical and given a trailing separator, becomes the
        // working directory before the settings are loaded below.
        General.WORKING_DIR = new File(".").getCanonicalPath() + File.separator;
        Settings.load();
        // The SOAPPort property is used as the web server's port exactly as written in the
        // settings.
        webBase = "http://127.0.0.1:" + Settings.getProperties().getProperty("SOAPPort") + "/";

        // A list page of seven items, and slow pages (two seconds each) to stop a run on.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with an HTML list and ignores the query, so the ?n= pages of one
        // session all get the same body. Paths starting with /slow take two seconds and hold one
        // item; any other path holds Item 1 to Item 7.
        site.createContext("/", exchange -> {
            String body = "<ul>";
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    // With ten pages this makes a Web Slow run last about twenty seconds, which
                    // leaves time to stop it after Page 2.
                    Thread.sleep(2000);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag, and the slow page is still answered.
                    Thread.currentThread().interrupt();
                }
                body += "<li>Slow</li>";
            }
            else {
                for (int i = 1; i <= 7; i++) {
                    body += "<li>Item " + i + "</li>";
                }
            }
            byte[] bytes = (body + "</ul>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The length passed is the byte count of the UTF-8 body, which the fixed-length
            // response needs.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        site.start();
        // The real port comes from getAddress because port 0 was requested.
        String siteBase = "http://127.0.0.1:" + site.getAddress().getPort();

        // The files are written before the server starts, because the sessions are looked up by
        // name right after ControllerMain.main returns.
        File importDir = new File("import");
        importDir.mkdirs();
        write(new File(importDir, "Web Items.xml"), session("Web Items", "Seven items.", siteBase + "/list.html", 1));
        write(new File(importDir, "Web Items 2.xml"), session("Web Items 2", "The same list again.", siteBase + "/list.html", 1));
        // Ten pages give URLs /slow?n=1 to /slow?n=10, named Page 1 to Page 10 by session().
        write(new File(importDir, "Web Slow.xml"), session("Web Slow", "Ten slow pages.", siteBase + "/slow", 10));

        // Returns once the server is launched, but the web server may not answer yet, hence the
        // polling loop at the end of this method.
        ControllerMain.main(new String[] { "--start-server" });

        // The folder view and Run Folder read the folders the workbench keeps in memory.
        Folder folder = new Folder("Web Folder");
        // The folder is registered before its children are added, and it holds the two list
        // sessions but not Web Slow.
        FolderManager.addFolder(folder);
        folder.addChild(ScrapingSessionManager.getInstance().getScrapingSession("Web Items"));
        folder.addChild(ScrapingSessionManager.getInstance().getScrapingSession("Web Items 2"));

        // The serialization policy written by the GWT compile, as the servlet loads it.
        File[] policies = new File("resource/lws/" + MODULE).listFiles((dir, name) -> name.endsWith(".gwt.rpc"));
        // Exactly one .gwt.rpc file must exist, since the strong name and policy are read from it.
        assertTrue("the GWT compile wrote no serialization policy", policies != null && policies.length == 1);
        // For a policy file named X.gwt.rpc the strong name is X.
        strongName = policies[0].getName().replace(".gwt.rpc", "");
        try (InputStream in = new FileInputStream(policies[0])) {
            // No list is passed for collecting class-loading failures.
            policy = SerializationPolicyLoader.loadFromStream(in, null);
        }

        // Polls up to 60 times at 500 ms, about thirty seconds. get returns null both on a non-200
        // status and on a refused connection. Nothing asserts afterwards, so a server that never
        // comes up shows as failures in the tests.
        for (int i = 0; i < 60 && get("GarvoTraWeb.html") == null; i++) {
            Thread.sleep(500);
        }
    }

    /**
     * Deletes every run whose name starts with "Web ", which covers all sessions written here and
     * Web Imported. The sessions are then deleted by name, and the daemon and web servers are
     * stopped last because the cleanup itself goes through RPC.
     */
    @AfterClass
    public static void stopServer() throws Exception
    {
        // Leaves the shared database without this class's sessions and runs.
        for (Object run : (List) call("getScrapeableSessions")) {
            // Each run map carries its name and its ID as strings, and the ID is passed back
            // unchanged.
            if (((String) ((Map) run).get("Name")).startsWith("Web ")) {
                call("removeScrapeableSession", ((Map) run).get("ScrapeableSessionID"));
            }
        }
        for (String name : new String[] { "Web Items", "Web Items 2", "Web Slow" }) {
            call("removeScrapingSession", name);
        }
        // The scraping daemon is shut down only if the start-up created one.
        if (ControllerMain.scrapingServer != null) {
            ControllerMain.scrapingServer.shutdownDaemon();
        }
        new LWSServer().shutdown();
        if (site != null) {
            // Zero means the fixture site stops without waiting for open exchanges.
            site.stop(0);
        }
    }

    /**
     * Each test has a timeout because several helpers poll without a limit of their own.
     */
    @Test(timeout = 60000)
    public void hostPageAndCompiledModuleAreServed() throws Exception
    {
        // The host page is fetched at the root and must reference the module's nocache script.
        assertTrue(get("").contains("GarvoTraWeb/GarvoTraWeb.nocache.js"));
        assertTrue(get(MODULE + "GarvoTraWeb.nocache.js").contains("GarvoTraWeb"));
        // The policy file must be served too, since the compiled client's requests name this same
        // strong name.
        assertNotNull(get(MODULE + strongName + ".gwt.rpc"));
        // get returns null for any non-200 reply, so a refusal of the conf path passes.
        assertNull("the server's configuration is not served", get("conf/server.properties"));
    }

    /**
     * The session list carries IDs as strings, so the manager's numeric ID is converted before
     * comparing.
     */
    @Test(timeout = 60000)
    public void listsSessionsByListAndByFolder() throws Exception
    {
        Map items = sessionByName((List) call("getRunnableScrapingSessions"), "Web Items");
        assertEquals(String.valueOf(ScrapingSessionManager.getInstance().getScrapingSession("Web Items").getID()), items.get("ScrapingSessionID"));
        assertNotNull(sessionByName((List) call("getRunnableScrapingSessions"), "Web Slow"));

        Map folder = null;
        // If several folders carry the name, the last one listed is used.
        for (Object f : (List) call("getRunnableScrapingSessionsInFolders")) {
            if ("Web Folder".equals(((Map) f).get("FolderName"))) {
                folder = (Map) f;
            }
        }
        assertNotNull(folder);
        List inFolder = (List) folder.get("ScrapingSessions");
        // Exactly the two sessions added in startServer.
        assertEquals(2, inFolder.size());
        assertNotNull(sessionByName(inFolder, "Web Items 2"));
    }

    @Test(timeout = 120000)
    public void runNowThenPeekAtTheLogAndReadTheNotes() throws Exception
    {
        // The second argument is the session variable string, and null is encoded as string index
        // 0. The reply is the new run's scrapeable session ID.
        int id = (Integer) call("runScrapingSession", "Web Items", null);
        // Blocks until the run is listed and no longer In Process.
        Map run = awaitEnd(id);
        assertEquals("Web Items", run.get("Name"));
        assertEquals("Completed", run.get("Status"));
        assertEquals("No", run.get("Error"));

        String log = (String) call("peekLog", String.valueOf(id), 50);
        // The log must show the extractor reaching the seventh list item. The raw reply of a
        // second peekLog request is only the failure message.
        assertTrue(post("peekLog", String.valueOf(id), 50), log != null && log.contains("ITEM=Item 7"));
        // An unknown run ID comes back as an ordinary string reply, not as an exception.
        assertEquals("Sorry, I couldn't find the scraping session you were looking for.", call("peekLog", "-5", 50));

        String sessionID = (String) sessionByName((List) call("getRunnableScrapingSessions"), "Web Items").get("ScrapingSessionID");
        // The notes are the text written into the session XML in startServer.
        assertEquals("Seven items.", call("getScrapingSessionNotes", sessionID));

        // The runnable list then shows the most recent run.
        assertEquals("Completed", sessionByName((List) call("getRunnableScrapingSessions"), "Web Items").get("Status"));

        // An unknown session is reported to the browser as an exception with its message.
        String reply = post("runScrapingSession", "No such session", null);
        // post is used because call asserts //OK. The reply is JSON, so the quotes in the message
        // appear escaped as \" and Java needs \\\" to match them.
        assertTrue(reply, reply.startsWith("//EX") && reply.contains("The scraping session \\\"No such session\\\" is invalid."));
    }

    @Test(timeout = 120000)
    public void runAFolderAndRunMarkedSessions() throws Exception
    {
        // A snapshot of the run list; newRuns counts only runs whose IDs are not in it.
        List before = (List) call("getScrapeableSessions");
        call("runScrapingSessionsForFolder", "Web Folder");
        // newRuns sorts its result, so the order in which the two runs start does not matter.
        List runs = newRuns(before, 2);
        // Each entry is "Status Name", and "Completed Web Items" sorts before "Completed Web Items
        // 2".
        assertEquals(Arrays.asList("Completed Web Items", "Completed Web Items 2"), runs);

        // Run Marked sends the ticked sessions' IDs.
        before = (List) call("getScrapeableSessions");
        ArrayList ids = new ArrayList();
        ids.add(String.valueOf(ScrapingSessionManager.getInstance().getScrapingSession("Web Items 2").getID()));
        // A non-numeric ID sits between two valid ones; the assertion below requires exactly two
        // new runs, both completed.
        ids.add("not an id");
        ids.add(String.valueOf(ScrapingSessionManager.getInstance().getScrapingSession("Web Items").getID()));
        call("runScrapingSessions", ids);
        assertEquals(Arrays.asList("Completed Web Items", "Completed Web Items 2"), newRuns(before, 2));
    }

    @Test(timeout = 120000)
    public void stopARunningSessionAndStopAll() throws Exception
    {
        // Session variables given with the run, read and set while it runs.
        int id = (Integer) call("runScrapingSession", "Web Slow", "CITY=Paris&Q=a#__AMP__#b");
        // Waiting for Page 2 in the log makes sure the run is mid-way when the variables are read
        // and the stop is sent.
        awaitLog(id, "Scraping file: \"Page 2\"");
        assertEquals("Paris", call("getSessionVariableOnScrapeableSession", String.valueOf(id), "CITY"));
        // #__AMP__# stands for a literal ampersand inside a value, as the read-back a&b shows,
        // while a bare & separates pairs.
        assertEquals("a&b", call("getSessionVariableOnScrapeableSession", String.valueOf(id), "Q"));
        call("setSessionVariableOnScrapeableSession", String.valueOf(id), "CITY", "Rome");
        assertEquals("Rome", call("getSessionVariableOnScrapeableSession", String.valueOf(id), "CITY"));
        call("stopRunningScrapingSession", String.valueOf(id));
        assertEquals("Interrupted", awaitEnd(id).get("Status"));
        // Ten pages at two seconds each would take about twenty seconds, so the absence of Page 10
        // shows the stop ended the run early.
        assertFalse(((String) call("peekLog", String.valueOf(id), 100)).contains("Page 10"));

        int second = (Integer) call("runScrapingSession", "Web Slow", null);
        awaitLog(second, "Scraping file: \"Page 2\"");
        call("stopAllRunningScrapingSessions");
        // The second run is ended by the stop-all call rather than by its own ID.
        assertEquals("Interrupted", awaitEnd(second).get("Status"));

        // Removed runs leave the Running/Completed list.
        call("removeScrapeableSession", String.valueOf(id));
        call("removeScrapeableSession", String.valueOf(second));
        // runByID scans the current run list, so null means the removal took effect.
        assertNull(runByID(id));
        assertNull(runByID(second));
    }

    @Test(timeout = 60000)
    public void scheduleEditDisableAndRemoveASchedule() throws Exception
    {
        // Every value is a string and goes out as a HashMap of Strings. The date is far ahead, so
        // the schedule does not fire during the test.
        HashMap schedule = new HashMap();
        schedule.put("Name", "Web Items 2");
        schedule.put("ScheduleDate", "12/31/2099");
        schedule.put("ScheduleTime", "08:15:00");
        schedule.put("RepeatDays", "1");
        schedule.put("SettableSessionVariables", "CITY=Paris&Q=a#__AMP__#b");
        call("setScheduledScrapingSession", schedule);

        Map row = scheduleOf("Web Items 2");
        assertEquals("12/31/2099", row.get("ScheduleDate"));
        assertEquals("08:15:00", row.get("ScheduleTime"));
        assertEquals("1", row.get("RepeatDays"));
        assertEquals("CITY=Paris&Q=a#__AMP__#b", row.get("SettableSessionVariables"));
        // A new schedule reads back as enabled even though no Enabled key was sent.
        assertEquals("Yes", row.get("Enabled"));

        // Edit: the dialog sends the row back with its ID and the changed values.
        HashMap edit = new HashMap(row);
        // The copied row still holds ScheduledScrapingSessionID, which the server uses to treat
        // this call as an edit.
        edit.put("Timeout", "7");
        call("setScheduledScrapingSession", edit);
        assertEquals("7", scheduleOf("Web Items 2").get("Timeout"));

        String id = (String) row.get("ScheduledScrapingSessionID");
        // The boolean goes out as token 0 or 1.
        call("disableEnableScheduledScrapingSession", id, false);
        assertEquals("No", scheduleOf("Web Items 2").get("Enabled"));
        call("disableEnableScheduledScrapingSession", id, true);
        assertEquals("Yes", scheduleOf("Web Items 2").get("Enabled"));

        call("removeScheduledScrapingSession", id);
        assertNull(scheduleOf("Web Items 2"));

        HashMap bad = new HashMap();
        bad.put("Name", "Web Items 2");
        bad.put("Timeout", "soon");
        String reply = post("setScheduledScrapingSession", bad);
        // The invalid timeout comes back as an exception reply whose message names the bad value.
        assertTrue(reply, reply.startsWith("//EX") && reply.contains("soon is not a valid timeout value."));
    }

    @Test(timeout = 60000)
    public void settingsAreReadAndSaved() throws Exception
    {
        // The settings are a HashMap of string values. A copy is kept so the finally block can
        // restore it even when an assertion fails.
        HashMap settings = (HashMap) call("getSettings");
        assertTrue(settings.containsKey("DefaultTimeout"));
        HashMap original = new HashMap(settings);
        try {
            settings.put("DefaultTimeout", "15");
            settings.put("DefaultThresholdRecordCount", "250");
            call("saveSettings", settings);
            call("reloadSettings");
            assertEquals("15", ((Map) call("getSettings")).get("DefaultTimeout"));
            // The properties file is read as ISO-8859-1, the encoding of Java properties files, to
            // check that the save reached disk.
            assertTrue(new String(Files.readAllBytes(new File("resource/conf/screen-scraper.properties").toPath()), StandardCharsets.ISO_8859_1)
                    .contains("DefaultThresholdRecordCount=250"));
        }
        finally {
            call("saveSettings", original);
        }
    }

    @Test(timeout = 60000)
    public void memoryUsageIsAPercentage() throws Exception
    {
        int usage = (Integer) call("getMemoryUsage");
        // The usage value is also the failure message.
        assertTrue(String.valueOf(usage), usage >= 0 && usage <= 100);
    }

    @Test(timeout = 60000)
    public void exportImportAndRemoveASession() throws Exception
    {
        // Export, as the Export button's link: ss/downloadFile?type=...&key=<name>
        HttpURLConnection export = (HttpURLConnection) new URL(webBase + MODULE + "ss/downloadFile?type=DownloadFileTypeScrapingSession&key="
                + URLEncoder.encode("Web Items", "UTF-8")).openConnection();
        // URLEncoder turns the space in the key into a plus sign.
        assertEquals(200, export.getResponseCode());
        assertEquals("attachment; filename=\"Web Items (Scraping Session).sss\"", export.getHeaderField("Content-Disposition"));
        String exported = read(export.getInputStream());
        assertTrue(exported, exported.contains("<name>Web Items</name>"));

        // Import, as the Import dialog's form: a multipart POST with the part fileToImport.
        String reply = upload(exported.replace("<name>Web Items</name>", "<name>Web Imported</name>"));
        // The import servlet's reply is plain text, checked only for the substring error.
        assertFalse(reply, reply.contains("error"));
        assertNotNull(sessionByName((List) call("getRunnableScrapingSessions"), "Web Imported"));
        // Content that is not a session XML must produce an error reply.
        assertTrue(upload("not a session").contains("error"));

        call("removeScrapingSession", "Web Imported");
        assertNull(sessionByName((List) call("getRunnableScrapingSessions"), "Web Imported"));
        // Removal must take effect both in the RPC list and in the in-memory manager.
        assertNull(ScrapingSessionManager.getInstance().getScrapingSession("Web Imported"));
    }

    // ------------------------------------------------------------------------------------------

    private static String session(String name, String notes, String url, int pages)
    {
        // Builds a session XML with one scrapeable file per page, each with the extractor pattern
        // <li>~@ITEM@~</li> and an ITEM token matching [^<]*. The markup is escaped as &lt; and
        // &gt; inside the XML. With one page the URL is used as is; with several, page i gets ?n=i
        // appended.
        String files = "";
        for (int i = 1; i <= pages; i++) {
            files += "<scrapeable-file><name>Page " + i + "</name><url>" + url + (pages > 1 ? "?n=" + i : "") + "</url><sequence>" + i + "</sequence>"
                    + "<extractor-pattern><identifier>Items</identifier><pattern_text>&lt;li&gt;~@ITEM@~&lt;/li&gt;</pattern_text><sequence>1</sequence>"
                    + "<extractor-pattern-token><identifier>ITEM</identifier><sequence>1</sequence><regular_expression>[^&lt;]*</regular_expression>"
                    + "</extractor-pattern-token></extractor-pattern></scrapeable-file>";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><scraping-session><name>" + name + "</name><originator_edition>2</originator_edition>"
                + "<character_set>UTF-8</character_set><notes>" + notes + "</notes><logging_level>1</logging_level>" + files + "</scraping-session>";
    }

    private static Map sessionByName(List sessions, String name)
    {
        // Linear scan that returns the first map whose Name matches, or null. Schedule rows have a
        // Name too, which is how scheduleOf reuses it.
        for (Object s : sessions) {
            if (name.equals(((Map) s).get("Name"))) {
                return (Map) s;
            }
        }
        return null;
    }

    private static Map scheduleOf(String name) throws Exception
    {
        return sessionByName((List) call("getScheduledScrapingSessions"), name);
    }

    private static Map runByID(int id) throws Exception
    {
        // IDs in the run list are strings, so the int is converted before comparing.
        for (Object s : (List) call("getScrapeableSessions")) {
            if (String.valueOf(id).equals(((Map) s).get("ScrapeableSessionID"))) {
                return (Map) s;
            }
        }
        return null;
    }

    /** Waits until the run with the given scrapeable session ID is no longer in process. */
    private static Map awaitEnd(int id) throws Exception
    {
        // Keeps polling while the run is not yet listed and while it is In Process, with no limit
        // of its own beyond the test's timeout.
        Map run = runByID(id);
        while (run == null || "In Process".equals(run.get("Status"))) {
            Thread.sleep(250);
            run = runByID(id);
        }
        return run;
    }

    private static void awaitLog(int id, String text) throws Exception
    {
        // Polls the last 100 log lines every 250 ms until the text appears.
        while (!((String) call("peekLog", String.valueOf(id), 100)).contains(text)) {
            Thread.sleep(250);
        }
    }

    /** Waits until there are COUNT runs more than BEFORE, all ended; returns "Status Name" of each, sorted. */
    private static List newRuns(List before, int count) throws Exception
    {
        // IDs of the runs that existed before, so only runs started since then are collected on
        // each pass.
        List<String> known = new ArrayList<String>();
        for (Object r : before) {
            known.add((String) ((Map) r).get("ScrapeableSessionID"));
        }
        while (true) {
            List<String> runs = new ArrayList<String>();
            boolean ended = true;
            for (Object r : (List) call("getScrapeableSessions")) {
                Map run = (Map) r;
                if (!known.contains(run.get("ScrapeableSessionID"))) {
                    runs.add(run.get("Status") + " " + run.get("Name"));
                    // A single new run still In Process makes the whole pass wait for another
                    // round.
                    ended &= !"In Process".equals(run.get("Status"));
                }
            }
            // Returns once at least count new runs exist and all of them have ended. The caller's
            // equality check then pins the number to exactly count.
            if (ended && runs.size() >= count) {
                java.util.Collections.sort(runs);
                return runs;
            }
            Thread.sleep(250);
        }
    }

    private static String get(String path) throws IOException
    {
        // The host page is requested as the empty path, which is the root URL.
        HttpURLConnection c = (HttpURLConnection) new URL(webBase + path).openConnection();
        try {
            // An IOException, including a refused connection while the server starts, also yields
            // null, which the start-up poll relies on.
            return c.getResponseCode() == 200 ? read(c.getInputStream()) : null;
        }
        catch (IOException e) {
            return null;
        }
    }

    private static String upload(String content) throws IOException
    {
        // nanoTime makes a boundary that the uploaded content is unlikely to contain.
        String boundary = "----web" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(webBase + MODULE + "ss/importFile").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            // One part named fileToImport, as the Import form sends it. The closing boundary
            // carries the trailing -- that ends the multipart body.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileToImport\"; filename=\"session.sss\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return read(c.getInputStream());
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo copies the whole stream before it is closed, and the bytes are decoded as
        // UTF-8.
        in.transferTo(out);
        in.close();
        return out.toString("UTF-8");
    }

    private static void write(File file, String text) throws IOException
    {
        // Writes UTF-8 to match the encoding declared in the session XML.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    // GWT RPC as the compiled client sends it ------------------------------------------------

    /** Calls a service method; returns its decoded result, failing on an exception reply. */
    private static Object call(String method, Object... args) throws Exception
    {
        // Any reply not starting with //OK fails the test with the method name and the raw reply.
        String reply = post(method, args);
        assertTrue(method + ": " + reply, reply.startsWith("//OK"));
        // The four characters of //OK are cut off, and the rest of the reply is a JSON array.
        JSONArray all = (JSONArray) new JSONParser().parse(reply.substring(4));
        // The service method's declared return type decides how the first value is decoded.
        return new Reader(all).value(method(method).getReturnType());
    }

    private static Method method(String name)
    {
        // The first public method with the name wins, so overloads are not told apart.
        for (Method m : ScrapingSessionService.class.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Posts a request in GWT RPC's version 7 format; returns the raw reply. */
    private static String post(String methodName, Object... args) throws Exception
    {
        // The payload holds, in order: the module base, the strong name, the service interface,
        // the method name, the parameter count, one type signature per parameter, and then the
        // argument values.
        Method m = method(methodName);
        Writer w = new Writer();
        String moduleBase = webBase + MODULE;
        w.string(moduleBase);
        w.string(strongName);
        w.string(ScrapingSessionService.class.getName());
        w.string(methodName);
        Class[] types = m.getParameterTypes();
        w.token(types.length);
        for (Class type : types) {
            w.string(type == int.class ? "I" : type == boolean.class ? "Z" : type.getName());
        }
        for (int i = 0; i < types.length; i++) {
            if (types[i] == String.class) {
                w.string((String) args[i]);
            }
            else if (types[i] == int.class) {
                // An int argument is written as a bare token, with no string table entry.
                w.token(args[i]);
            }
            else if (types[i] == boolean.class) {
                w.token((Boolean) args[i] ? 1 : 0);
            }
            else {
                // Lists and maps go through object, which writes a type signature first.
                w.object(args[i]);
            }
        }

        HttpURLConnection c = (HttpURLConnection) new URL(moduleBase + "ScrapingSessionService").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
        // The permutation and module base headers let the servlet find the same policy the payload
        // refers to.
        c.setRequestProperty("X-GWT-Permutation", strongName);
        c.setRequestProperty("X-GWT-Module-Base", moduleBase);
        try (OutputStream out = c.getOutputStream()) {
            out.write(w.toString().getBytes(StandardCharsets.UTF_8));
        }
        // On a non-200 status the error stream is read, so the body still comes back to the
        // caller.
        return read(c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream());
    }

    /**
     * Builds a request out of a string table plus a token payload. Strings are added to the table
     * as they are first used, and the table is written ahead of the payload only in toString.
     */
    private static class Writer
    {
        /**
         * Each distinct string appears once, and references are 1-based indexes into this list.
         */
        private final List<String> strings = new ArrayList<String>();
        private final StringBuilder payload = new StringBuilder();

        void token(Object t)
        {
            // Tokens are appended with a pipe after each one, including the last.
            payload.append(t).append('|');
        }

        void string(String s)
        {
            // A null string is encoded as index 0.
            if (s == null) {
                token(0);
                return;
            }
            if (!strings.contains(s)) {
                strings.add(s);
            }
            // For example, writing "a", "b", "a" adds the tokens 1|2|1| and leaves a table of two
            // entries.
            token(strings.indexOf(s) + 1);
        }

        void object(Object o) throws Exception
        {
            if (o == null) {
                token(0);
                return;
            }
            // The signature comes from the loaded policy, and Reader splits such signatures at the
            // slash to get the type name.
            string(SerializabilityUtil.encodeSerializedInstanceReference(o.getClass(), policy));
            if (o instanceof String) {
                // A String is written as its signature followed by its own string index.
                string((String) o);
            }
            else if (o instanceof List) {
                // A list is written as its size followed by each element, each through object.
                token(((List) o).size());
                for (Object e : (List) o) {
                    object(e);
                }
            }
            else {
                // Anything that is neither a String nor a List is written as a Map: its size, then
                // a key and a value for each entry.
                token(((Map) o).size());
                for (Object e : ((Map) o).entrySet()) {
                    object(((Map.Entry) e).getKey());
                    object(((Map.Entry) e).getValue());
                }
            }
        }

        public String toString()
        {
            // Version 7, flags 0, and the table size start the request. Backslashes are doubled
            // before | becomes \!, so the escapes added for pipes are not doubled again; for
            // example a|b is written as a\!b.
            StringBuilder b = new StringBuilder("7|0|" + strings.size() + "|");
            for (String s : strings) {
                b.append(s.replace("\\", "\\\\").replace("|", "\\!")).append('|');
            }
            return b.append(payload).toString();
        }
    }

    /** Reads a reply: [tokens..., [strings], flags, version], tokens read from the end. */
    private static class Reader
    {
        /**
         * The reply array after //OK: tokens, then the string table, flags and version.
         */
        private final JSONArray all;
        /**
         * The string table, third from the end of the reply array.
         */
        private final JSONArray strings;
        /**
         * Index of the next token to read. It counts down, because tokens are read from the end of
         * the token run.
         */
        private int next;
        /**
         * Objects decoded so far, in order; a negative token -k refers to entry k-1.
         */
        private final List<Object> seen = new ArrayList<Object>();

        Reader(JSONArray all)
        {
            this.all = all;
            this.strings = (JSONArray) all.get(all.size() - 3);
            // The index size-4 points just before the string table, at the first token.
            this.next = all.size() - 4;
        }

        private int integer()
        {
            // Reads the current token and steps backwards.
            return ((Number) all.get(next--)).intValue();
        }

        private String string()
        {
            int index = integer();
            // Index 0 means null, and index i is table entry i-1.
            return index == 0 ? null : (String) strings.get(index - 1);
        }

        Object value(Class type)
        {
            // Primitives and Strings are read directly; every other type goes through object,
            // which expects a type signature token.
            if (type == void.class) {
                return null;
            }
            if (type == int.class) {
                return integer();
            }
            if (type == boolean.class) {
                return integer() != 0;
            }
            if (type == String.class) {
                return string();
            }
            return object();
        }

        private Object object()
        {
            // A positive token is a 1-based index to a type signature in the string table.
            int t = integer();
            if (t < 0) {
                return seen.get(-t - 1);
            }
            if (t == 0) {
                return null;
            }
            String type = ((String) strings.get(t - 1)).split("/")[0];
            int index = seen.size();
            // The slot is reserved before the contents are read, so the object keeps its
            // back-reference index ahead of any nested objects.
            seen.add(null);
            if (type.equals("java.lang.String")) {
                seen.set(index, string());
            }
            else if (type.equals("java.lang.Integer")) {
                seen.set(index, integer());
            }
            else if (type.equals("java.util.ArrayList")) {
                List list = new ArrayList();
                // Lists and maps are stored before their elements are read, so a back-reference to
                // them from inside resolves to the same instance.
                seen.set(index, list);
                for (int n = integer(); n > 0; n--) {
                    list.add(object());
                }
            }
            else if (type.equals("java.util.HashMap")) {
                Map map = new HashMap();
                seen.set(index, map);
                for (int n = integer(); n > 0; n--) {
                    map.put(object(), object());
                }
            }
            else {
                // Any other type stops decoding, and the message carries the whole reply.
                throw new IllegalStateException("unexpected type in reply: " + type + " " + Arrays.asList(all));
            }
            return seen.get(index);
        }
    }
}
