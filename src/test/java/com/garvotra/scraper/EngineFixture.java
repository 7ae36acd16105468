package com.garvotra.scraper;

import com.garvotra.Settings;
import com.garvotra.common.HTTPParameter;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import org.apache.log4j.PropertyConfigurator;

/**
 * Shared by the engine tests: the working directory set-up, a small shop site on 127.0.0.1 and a
 * stored scraping session built through the program's own objects.
 * <p>
 * The session (all names end in a per-run suffix, since the test database outlives a run):
 * <ul>
 * <li>file 1 "Listing": GET http://127.0.0.1:~#PORT#~/shop/~#CATEGORY#~ with GET parameter page=1;
 * pattern "Items" {@code <tr class="item">~@DATARECORD@~</tr>} with two sub-patterns (NAME, CODE);
 * CODE is mapped by the mapping set (HM and SW to "hand", DR to "power") and NAME is saved in a
 * session variable;</li>
 * <li>file 2 "Search": POST /search with q=~#NAME#~; pattern "Result" saves QUERY and COUNT;</li>
 * <li>file 3 "Nowhere": a host that does not exist.</li>
 * </ul>
 * One script per language (Interpreted Java, JavaScript, Python) runs at session start, after file
 * 1 and after each record of "Items"; each appends what it saw to the variable SAW_JAVA, SAW_JS
 * or SAW_PY. A BeanShell script that throws runs before file 2. A BeanShell script at session end
 * saves the variables to the file named by the variable OUT, when it is set.
 */
public class EngineFixture {

    public static final String UNKNOWN_HOST = "no-such-host.invalid";

    /** Requests the site received: "METHOD path?query body". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** The same, by the port of the site that received them. */
    public static final java.util.Map<Integer, List<String>> requestsByPort = new java.util.concurrent.ConcurrentHashMap<Integer, List<String>>();

    private static final List<HttpServer> sites = new ArrayList<HttpServer>();

    /**
     * Working directory = the current one (target/work under surefire), settings loaded, log4j
     * configured and the shared database server started.
     */
    public static void initEnvironment() throws Exception {
        General.WORKING_DIR = new File(".").getCanonicalPath() + File.separator;
        Settings.load();
        new File(General.WORKING_DIR + "log").mkdirs();
        PropertyConfigurator.configure(General.WORKING_DIR + "resource/conf/log4j.properties");
        DataMain.startHypersonic();
    }

    /**
     * Holds a command-line lock, as another running instance does, so that a program started in a
     * child JVM leaves the shared database running when it exits. This process keeps its run mode.
     */
    public static void holdCommandLineLock() {
        int runMode = Settings.getRunMode();
        General.lockCommandLine();
        Settings.setRunMode(runMode);
    }

    /**
     * Starts the site on an ephemeral port of 127.0.0.1 and returns the port. The site also
     * answers as an HTTP proxy (requests for absolute URIs are served the same way).
     */
    public static int startSite() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", EngineFixture::handle);
        server.start();
        sites.add(server);
        return server.getAddress().getPort();
    }

    /** Stops every site started. */
    public static void stopSite() {
        for (HttpServer server : sites) {
            server.stop(0);
        }
        sites.clear();
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        // a request for an absolute URI is one sent to this site as a proxy
        String origin = exchange.getRequestURI().getHost() == null ? "" : "http://" + exchange.getRequestURI().getAuthority();
        String entry = exchange.getRequestMethod() + " " + origin + path + (query == null ? "" : "?" + query)
                       + (body.length() > 0 ? " " + body : "");
        requests.add(entry);
        requestsByPort.computeIfAbsent(exchange.getLocalAddress().getPort(),
            p -> Collections.synchronizedList(new ArrayList<String>())).add(entry);
        String html;
        if (path.equals("/proxy/get_ip/")) {
            // the check ProxyServer makes through a proxy (setting ProxyValidationURL)
            html = "127.0.0.1";
        }
        else if (path.startsWith("/shop/")) {
            html = "<html><head><title>Shop</title></head><body>\n"
                   + "<h1>" + path.substring(6) + "</h1>\n<table>\n"
                   + "<tr class=\"item\"><td class=\"name\">Hammer</td> <td class=\"code\">HM</td></tr>\n"
                   + "<tr class=\"item\"><td class=\"name\">Saw</td> <td class=\"code\">SW</td></tr>\n"
                   + "<tr class=\"item\"><td class=\"name\">Drill</td> <td class=\"code\">DR</td></tr>\n"
                   + "</table></body></html>";
        }
        else if (path.equals("/search") && exchange.getRequestMethod().equals("POST")) {
            String q = URLDecoder.decode(body.replaceFirst("^q=", ""), "UTF-8");
            html = "<html><body><p>You searched for <b>" + q + "</b>, 2 results</p></body></html>";
        }
        else {
            html = "<html><body>not here</body></html>";
            byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            return;
        }
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Script texts by language: each appends one entry to its SAW_ variable and logs it. */
    static final String JAVA_SAW =
        "String what;\n"
        + "if (dataRecord != void) what = \"record:\" + dataRecord.get(\"NAME\") + \"=\" + dataRecord.get(\"CODE\");\n"
        + "else if (scrapeableFile != void) what = \"file:\" + scrapeableFile.getName() + \":\" + scrapeableFile.getStatusCode();\n"
        + "else what = \"start:\" + session.getVariable(\"CATEGORY\");\n"
        + "Object old = session.getVariable(\"SAW_JAVA\");\n"
        + "session.setVariable(\"SAW_JAVA\", (old == null ? \"\" : old) + what + \";\");\n"
        + "session.log(\"Java saw \" + what);\n";
    static final String JS_SAW =
        "var what;\n"
        + "if (typeof dataRecord != 'undefined') what = 'record:' + dataRecord.get('NAME') + '=' + dataRecord.get('CODE');\n"
        + "else if (typeof scrapeableFile != 'undefined') what = 'file:' + scrapeableFile.getName() + ':' + scrapeableFile.getStatusCode();\n"
        + "else what = 'start:' + session.getVariable('CATEGORY');\n"
        + "var old = session.getVariable('SAW_JS');\n"
        + "session.setVariable('SAW_JS', (old == null ? '' : '' + old) + what + ';');\n"
        + "session.log('JavaScript saw ' + what);\n";
    static final String PY_SAW =
        "g = globals()\n"
        + "if 'dataRecord' in g:\n"
        + "    what = 'record:%s=%s' % (dataRecord.get('NAME'), dataRecord.get('CODE'))\n"
        + "elif 'scrapeableFile' in g:\n"
        + "    what = 'file:%s:%d' % (scrapeableFile.getName(), scrapeableFile.getStatusCode())\n"
        + "else:\n"
        + "    what = 'start:%s' % session.getVariable('CATEGORY')\n"
        + "old = session.getVariable('SAW_PY')\n"
        + "session.setVariable('SAW_PY', (old or '') + what + ';')\n"
        + "session.log('Python saw ' + what)\n";
    static final String BROKEN = "session.log(\"about to fail\");\nthrow new Exception(\"deliberate failure\");\n";
    static final String SAVE_VARIABLES = "if (session.getVariable(\"OUT\") != null) session.saveVariables(session.getVariable(\"OUT\"));\n";

    /**
     * Builds the session described above, saves it with its scripts and mapping set, and adds it to
     * the ScrapingSessionManager's set. Returns the stored object.
     */
    public static ScrapingSession buildSession(String suffix) throws Exception {
        Script java = script("Saw Java " + suffix, Script.LANGUAGE_INTERPRETEDJAVA, JAVA_SAW);
        Script js = script("Saw JS " + suffix, Script.LANGUAGE_JAVASCRIPT, JS_SAW);
        Script py = script("Saw Python " + suffix, Script.LANGUAGE_PYTHON, PY_SAW);
        Script broken = script("Broken " + suffix, Script.LANGUAGE_INTERPRETEDJAVA, BROKEN);
        Script save = script("Save variables " + suffix, Script.LANGUAGE_INTERPRETEDJAVA, SAVE_VARIABLES);

        MappingSet kinds = new MappingSet("Kinds " + suffix);
        kinds.addMapping(mapping("HM", "hand", Mapping.TYPE_EQUALS));
        kinds.addMapping(mapping("S", "hand", Mapping.TYPE_CONTAINS));
        kinds.addMapping(mapping("D.", "power", Mapping.TYPE_REGULAR_EXPRESSION));
        kinds.save();
        MappingSetManager.getInstance().addMappingSet(kinds);

        ScrapingSession session = new ScrapingSession("Engine " + suffix);
        session.save();
        Script[] saw = {java, js, py};
        addScripts(session.getScriptInstances(), ScriptInstance.WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS, saw);
        addScripts(session.getScriptInstances(), ScriptInstance.WHENTORUN_AFTER_SCRAPINGSESSION_ENDS, save);

        ScrapeableFile listing = new ScrapeableFile("Listing", "http://127.0.0.1:~#PORT#~/shop/~#CATEGORY#~", 1);
        listing.addHTTPParameter(new HTTPParameter("page", "1", 1, HTTPParameter.TYPE_GET));
        addScripts(listing.getScriptInstances(), ScriptInstance.WHENTORUN_AFTER_FILE_IS_SCRAPED, saw);
        ExtractorPattern items = new ExtractorPattern("Items", "<tr class=\"item\">~@DATARECORD@~</tr>", 1);
        items.addExtractorPatternToken(new ExtractorPatternToken("DATARECORD", 1));
        addScripts(items.getScriptInstances(), ScriptInstance.WHENTORUN_AFTER_EACH_PATTERN_APPLICATION, saw);
        ExtractorPattern name = new ExtractorPattern(null, "<td class=\"name\">~@NAME@~</td>", 1);
        ExtractorPatternToken nameToken = new ExtractorPatternToken("NAME", 1);
        nameToken.setSaveInSessionVariable(true);
        name.addExtractorPatternToken(nameToken);
        ExtractorPattern code = new ExtractorPattern(null, "<td class=\"code\">~@CODE@~</td>", 2);
        ExtractorPatternToken codeToken = new ExtractorPatternToken("CODE", 1);
        codeToken.setRegularExpression("[A-Z]+");
        codeToken.setMappingSet(kinds);
        code.addExtractorPatternToken(codeToken);
        items.addSubExtractorPattern(name);
        items.addSubExtractorPattern(code);
        listing.addExtractorPattern(items);
        session.addScrapeableFile(listing);

        ScrapeableFile search = new ScrapeableFile("Search", "http://127.0.0.1:~#PORT#~/search", 2);
        search.addHTTPParameter(new HTTPParameter("q", "~#NAME#~", 1, HTTPParameter.TYPE_POST));
        addScripts(search.getScriptInstances(), ScriptInstance.WHENTORUN_BEFORE_FILE_IS_SCRAPED, broken);
        ExtractorPattern result = new ExtractorPattern("Result", "You searched for <b>~@QUERY@~</b>, ~@COUNT@~ results", 1);
        ExtractorPatternToken query = new ExtractorPatternToken("QUERY", 1);
        query.setSaveInSessionVariable(true);
        ExtractorPatternToken count = new ExtractorPatternToken("COUNT", 2);
        count.setSaveInSessionVariable(true);
        count.setRegularExpression("\\d+");
        result.addExtractorPatternToken(query);
        result.addExtractorPatternToken(count);
        search.addExtractorPattern(result);
        session.addScrapeableFile(search);

        session.addScrapeableFile(new ScrapeableFile("Nowhere", "http://" + UNKNOWN_HOST + "/", 3));

        session.save();
        ScrapingSessionManager.getInstance().addScrapingSession(session);
        return session;
    }

    /**
     * Runs a copy of the stored session through scrape(), as the server does (lazy, with a log
     * file, not reset on completion), with the variables given as name, value pairs; waits for the
     * end and returns the copy.
     */
    public static ScrapingSession scrapeCopy(String name, String... variables) throws Exception {
        ScrapingSession session = ScrapingSessionManager.getInstance().getScrapingSessionCopy(name);
        session.setDoLazyScrape(true);
        session.setResetOnCompletion(false);
        session.setScrapingSessionNotifiable(new FileScrapingSessionNotifiable(session.getName(), "UTF-8", "t"));
        session.setLogFileNameAsSessionVariable();
        for (int i = 0; i < variables.length; i += 2) {
            session.setVariable(variables[i], variables[i + 1]);
        }
        session.scrape();
        for (int i = 0; i < 600 && !session.isCompleted(); i++) {
            Thread.sleep(100);
        }
        if (!session.isCompleted()) {
            throw new AssertionError("the session did not complete");
        }
        return session;
    }

    /** The log file of a session run by scrapeCopy. */
    public static String readLog(ScrapingSession session) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File(General.WORKING_DIR + "log/"
            + session.getVariable("SS_LOG_FILE_NAME")).toPath()), StandardCharsets.UTF_8);
    }

    public static Script script(String name, String language, String text) {
        Script script = new Script(name);
        script.setLanguage(language);
        script.setScriptText(text);
        ScriptManager.importScript(script, null, false);
        return script;
    }

    public static Mapping mapping(String from, String to, int type) {
        Mapping mapping = new Mapping(to);
        mapping.setFromValue(from);
        mapping.setMappingType(type);
        return mapping;
    }

    public static void addScripts(ScriptInstances instances, int whenToRun, Script... scripts) {
        for (Script script : scripts) {
            instances.addScriptInstance(new ScriptInstance(script, whenToRun, instances.getNumScriptInstances() + 1, true));
        }
    }
}
