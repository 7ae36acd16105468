/*
 * Checks that scraping requests go through the proxy a session is set to use. Two fixture sites
 * started in setUp act as proxies, and the fixture records each request line per port, so routing
 * is proven by finding the absolute-URI request line under the expected port. A small local HTTP
 * server answers the anonymization calls: it logs each call name, lists the first site for
 * get_current_proxies and returns updateAnswer for update_settings. The AnonymizationURLPrepend
 * setting points the engine at it. The last test checks ProxyServer directly against a short-lived
 * local server.
 */
package com.garvotra.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvotra.Settings;
import com.garvotra.util.ProxyServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests through proxies: the session's external proxy, a proxy pool filled from a file by a
 * script, and automatic anonymization, whose service (setting AnonymizationURLPrepend) is a stand-in
 * on 127.0.0.1 that hands out the fixture site as the anonymous proxy. The fixture sites answer as
 * proxies, so every proxied request arrives there with its absolute URI.
 */
public class ProxyTest {

    private static int proxy1;
    private static int proxy2;
    private static HttpServer service;
    /** What the anonymization stand-in answers to update_settings. */
    private static volatile String updateAnswer = "ok";
    /**
     * Call names in the order received; the anonymization test clears it and compares the whole
     * sequence.
     */
    private static final List<String> serviceCalls = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void setUp() throws Exception {
        EngineFixture.initEnvironment();
        proxy1 = EngineFixture.startSite();
        proxy2 = EngineFixture.startSite();
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/screen-scraper/proxy/", exchange -> {
            // Leaves the call name with its trailing slash, such as get_current_proxies/.
            String call = exchange.getRequestURI().getPath().replace("/screen-scraper/proxy/", "");
            serviceCalls.add(call);
            // The proxy list answer is one line holding host:port, a space and an identifier.
            String answer = call.startsWith("get_current_proxies") ? "127.0.0.1:" + proxy1 + " i-7\n"
                : call.startsWith("update_settings") ? updateAnswer : "ok";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        service.start();
        // Set after start, when the chosen port is known.
        Settings.getProperties().setProperty("AnonymizationURLPrepend", "http://127.0.0.1:" + service.getAddress().getPort());
    }

    @AfterClass
    public static void tearDown() {
        EngineFixture.stopSite();
        service.stop(0);
    }

    /**
     * Each URL becomes a file named and numbered 1 to n in the order given.
     */
    static ScrapingSession session(String name, String... urls) {
        ScrapingSession session = new ScrapingSession(name);
        session.save();
        for (int i = 0; i < urls.length; i++) {
            session.addScrapeableFile(new ScrapeableFile("File " + (i + 1), urls[i], i + 1));
        }
        return session;
    }

    /**
     * Saved again after files and settings are added, then registered so a copy can be run by
     * name.
     */
    static void store(ScrapingSession session) {
        session.save();
        ScrapingSessionManager.getInstance().addScrapingSession(session);
    }

    @Test
    public void externalProxyOfTheSession() throws Exception {
        String s = Long.toString(System.currentTimeMillis(), 36);
        // The target host is only ever seen by the proxy, which records the absolute-URI request
        // line.
        ScrapingSession session = session("External " + s, "http://shop.example/shop/external-" + s);
        session.setExternalProxyHost("127.0.0.1");
        // The port is a variable reference, resolved from PROXY_PORT when the copy runs.
        session.setExternalProxyPort("~#PROXY_PORT#~");
        store(session);

        ScrapingSession run = EngineFixture.scrapeCopy(session.getName(), "PROXY_PORT", String.valueOf(proxy1));

        assertTrue(EngineFixture.requestsByPort.get(proxy1).contains("GET http://shop.example/shop/external-" + s));
        assertTrue(EngineFixture.readLog(run).contains("Using proxy server: 127.0.0.1:" + proxy1));
    }

    @Test
    public void poolFromFileRotatesItsProxies() throws Exception {
        String s = Long.toString(System.currentTimeMillis(), 36);
        File poolFile = File.createTempFile("pool", ".txt");
        // Two proxy lines around one that is not a proxy; the log check expects a pool of 2.
        Files.write(poolFile.toPath(), ("127.0.0.1:" + proxy1 + "\nnot a proxy\n127.0.0.1:" + proxy2 + "\n").getBytes());
        Script usePool = EngineFixture.script("Use pool " + s, Script.LANGUAGE_INTERPRETEDJAVA,
            "pool = new com.garvotra.util.ProxyServerPool();\n"
            + "session.setProxyServerPool(pool);\n"
            + "pool.populateFromFile(session.getVariable(\"POOL\"));\n"
            + "pool.filter(5);\n"
            + "pool.outputProxyServersToLog();\n");
        ScrapingSession session = session("Pool " + s,
            "http://shop.example/shop/a-" + s, "http://shop.example/shop/b-" + s, "http://shop.example/shop/c-" + s);
        EngineFixture.addScripts(session.getScriptInstances(), ScriptInstance.WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS, usePool);
        store(session);

        ScrapingSession run = EngineFixture.scrapeCopy(session.getName(), "POOL", poolFile.getAbsolutePath());
        poolFile.delete();

        // one request per proxy, in turn; the filter's checks run in parallel, so either proxy
        // may come first
        List<String> first = EngineFixture.requestsByPort.get(proxy1);
        List<String> second = EngineFixture.requestsByPort.get(proxy2);
        // Swaps so that first names whichever proxy carried file a.
        if (second.contains("GET http://shop.example/shop/a-" + s)) {
            List<String> swap = first;
            first = second;
            second = swap;
        }
        assertTrue(first.toString(), first.contains("GET http://shop.example/shop/a-" + s));
        assertTrue(second.toString(), second.contains("GET http://shop.example/shop/b-" + s));
        assertTrue(first.toString(), first.contains("GET http://shop.example/shop/c-" + s));
        // Files a and c went through one proxy and b through the other, which shows the pool
        // alternating.
        assertFalse(second.contains("GET http://shop.example/shop/a-" + s));
        String log = EngineFixture.readLog(run);
        assertTrue(log, log.contains("The pool currently consists of the following proxy servers (2 total):"));
    }

    @Test
    public void anonymizationThroughTheService() throws Exception {
        String s = Long.toString(System.currentTimeMillis(), 36);
        ScrapingSession session = session("Anonymous " + s, "http://shop.example/shop/anonymous-" + s);
        session.setAnonymize(true);
        session.setNumberOfRequiredProxies(1);
        session.setTerminateProxiesOnCompletion(true);
        store(session);

        // the service refuses: the session is stopped before any file
        updateAnswer = "error:\nThe password is wrong.\n";
        ScrapingSession refused = EngineFixture.scrapeCopy(session.getName());
        String log = EngineFixture.readLog(refused);
        assertTrue(log, log.contains("Could not load the anonymous proxies: The password is wrong."));
        assertFalse(log, log.contains("Scraping file"));

        // the service hands out a proxy: the request goes through it and the proxies are terminated
        updateAnswer = "ok";
        // Cleared so only this run's calls are compared.
        serviceCalls.clear();
        ScrapingSession run = EngineFixture.scrapeCopy(session.getName());
        assertTrue(EngineFixture.requestsByPort.get(proxy1).contains("GET http://shop.example/shop/anonymous-" + s));
        // The exact order of calls: proxies listed, settings updated, instances terminated at
        // completion.
        assertEquals("[get_current_proxies/, update_settings/, terminate_instances/]", serviceCalls.toString());
        log = EngineFixture.readLog(run);
        assertTrue(log, log.contains("Using proxy server: 127.0.0.1:" + proxy1));
        assertTrue(log, log.contains("The anonymous proxy servers have been terminated."));
    }

    /** A proxy found alive before is checked again when it is waited for, so one gone down is not reported up. */
    @Test
    public void aProxyThatWentDownIsNotReportedAlive() throws Exception {
        HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gone.createContext("/", exchange -> {
            byte[] ip = "127.0.0.1".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ip.length);
            exchange.getResponseBody().write(ip);
            exchange.close();
        });
        gone.start();
        ProxyServer proxy = new ProxyServer("127.0.0.1:" + gone.getAddress().getPort());
        // Checked while the server is still up.
        assertTrue(proxy.isAlive());
        // Stopped before the wait, so the recheck finds nothing listening.
        gone.stop(0);

        // the thread is interrupted, so the wait ends at its first pause instead of after all of them
        Thread.currentThread().interrupt();
        try {
            assertFalse(proxy.waitTillIsAlive(null));
        } finally {
            // Clears the interrupt flag so later code on this thread does not start interrupted.
            Thread.interrupted();
        }
    }
}
