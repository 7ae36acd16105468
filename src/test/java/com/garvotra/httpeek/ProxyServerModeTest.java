/*
 * Launches the program as a separate JVM in server mode with a saved proxy session as its default.
 * It sends one HTTP and one HTTPS request through that server's proxy, stops the server remotely,
 * then loads the session back from the database and checks the two stored transactions. Class
 * setup prepares the working directory and the fixture site and remembers the old
 * DefaultProxySession value. Teardown destroys a server still running and restores that value.
 */
package com.garvotra.httpeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvotra.Settings;
import com.garvotra.scraper.RemoteScrapingSession;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptInstance;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The proxy of a server started with --start-server for the DefaultProxySession: it records what
 * the browser sends over HTTP and HTTPS, runs the session's proxy scripts, and stores the
 * transactions when the server is stopped.
 */
public class ProxyServerModeTest {

	/**
	 * DefaultProxySession before the test ran, or an empty string if it was unset; teardown writes
	 * it back so the test's own setting does not carry over to later runs.
	 */
	private static String oldDefaultProxySession;
	/**
	 * Static so that teardown can still destroy the child JVM when an assertion fails before the
	 * server is stopped.
	 */
	private static Process server;

	@BeforeClass
	public static void setUpClass() throws Exception {
		ProxyFixture.setUpWorkingDir();
		ProxyFixture.startSite();
		// Read before the test overwrites and saves the setting.
		oldDefaultProxySession = Settings.getProperties().getProperty("DefaultProxySession", "");
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		// Null if the test failed before launching, and not alive once stopServer has ended it.
		if (server != null && server.isAlive()) {
			server.destroy();
			// The bounded wait keeps teardown from hanging on a process that does not exit.
			server.waitFor(30, TimeUnit.SECONDS);
		}
		Settings.getProperties().setProperty("DefaultProxySession", oldDefaultProxySession);
		// Saving persists the restored value, undoing the test's own Settings.save.
		Settings.save();
		ProxyFixture.stopSite();
	}

	@Test
	public void serverRecordsTheDefaultProxySessionAndSavesItOnStop() throws Exception {
		HTTPSession session = new HTTPSession("Server proxy " + System.nanoTime());
		Script script = new Script("Server rewrite " + System.nanoTime());
		script.setLanguage(Script.LANGUAGE_INTERPRETEDJAVA);
		// Replaces "Hello" with "Served" in every response body; the expected pages below ("Served
		// from /plain" and "Served from /secure") show that it ran on both the HTTP and the HTTPS
		// response.
		script.setScriptText("response.setContentAsString(response.getContentAsString().replaceAll(\"Hello\", \"Served\"));");
		script.save();
		session.getScriptInstances().addScriptInstance(new ScriptInstance(script, ScriptInstance.WHENTORUN_BEFORE_HTTPRESPONSE, 1, true));
		session.save();
		// This is saved before the child is launched, so the child can only see it through the
		// saved settings in the working directory.
		Settings.getProperties().setProperty("DefaultProxySession", session.getName());
		Settings.save();

		// Uses the same java binary and classpath as the test and passes the trust store on, so
		// the child's HTTPS connections to the fixture site accept its certificate. Merging stderr
		// into stdout lets a single reader see all output.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
				"-Djavax.net.ssl.trustStorePassword=password", "-Djavax.net.ssl.trustStoreType=PKCS12",
				"com.garvotra.controller.ControllerMain", "--start-server", "-w", General.WORKING_DIR)
				.directory(new File(General.WORKING_DIR)).redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		// Blocks until a line starts with "Ready."; readLine returns null if the process exits
		// first.
		while ((line = output.readLine()) != null && !line.startsWith("Ready.")) {
		}
		// line is null only when output ended before the ready line, meaning the server died
		// during start-up.
		assertTrue("the server started", line != null);
		// Keeps reading the child's output so that a full pipe buffer cannot block the server. As
		// a daemon thread it does not keep the test JVM alive.
		Thread drain = new Thread(() -> {
			try {
				while (output.readLine() != null) {
				}
			} catch (Exception e) {
			}
		});
		drain.setDaemon(true);
		drain.start();

		assertEquals("200\n<html><head><title>Fixture</title></head><body><p>Served from /plain</p></body></html>",
				ProxyFixture.viaProxy(ProxyFixture.siteURL("/plain"), null, null));
		assertEquals("200\n<html><head><title>Fixture</title></head><body><p>Served from /secure</p></body></html>",
				ProxyFixture.viaProxy(ProxyFixture.secureSiteURL("/secure"), null, null));

		// The server stores the transactions when it stops, so the database checks below must come
		// after this call.
		new RemoteScrapingSession("localhost", Integer.parseInt(Settings.getProperties().getProperty("ServerPort"))).stopServer();
		assertTrue("the server stopped", server.waitFor(60, TimeUnit.SECONDS));

		if (!DataMain.verifyConnection()) {
			DataMain.startHypersonic();
		}
		// A fresh object with only the saved ID and name, so load shows what the server wrote and
		// nothing from the in-memory session.
		HTTPSession stored = new HTTPSession(session.getID(), session.getName(), -1, null, null);
		stored.load();
		// Sequence numbers start at 1 in request order: 1 is /plain and 2 is /secure.
		assertEquals(2, stored.getNumHTTPTransactions());
		assertEquals(ProxyFixture.siteURL("/plain"), stored.getHTTPTransaction(1).getURL().toString());
		assertEquals(ProxyFixture.secureSiteURL("/secure"), stored.getHTTPTransaction(2).getURL().toString());
		assertEquals("HTTP/1.1 200 OK", stored.getHTTPTransaction(2).getHTTPResponse().getStatusLine());
		assertTrue(stored.getHTTPTransaction(2).getHTTPResponse().getContentAsString().contains("Served from /secure"));
	}
}
