/*
 * Runs the proxy the way server mode does. Before each test a new, uniquely named HTTPSession with
 * a file notifier is saved, and a ServerDaemon is bound to ProxyPort and started; after each test
 * it is shut down so the next test can bind the port again. Requests go through
 * ProxyFixture.viaProxy to the local fixture site, which is started once per class. Assertions
 * then read the session's transactions, usually after waitForTransactions has let the proxy finish
 * recording them. browserRequestsAreParsed needs no proxy; it feeds raw request text straight to
 * HTTPRequest.
 */
package com.garvotra.httpeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.common.HTTPRequest;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptInstance;
import com.garvotra.scraper.ScriptManager;
import com.garvotra.util.DataMain;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The proxy as server mode joins it (an HTTPSession with a file log behind a ServerDaemon on
 * ProxyPort): proxy scripts, the rules that filter and drop transactions, JavaScript-cookie
 * detection, and the parsing of the browser's requests.
 */
public class ProxyRulesTest {

	private HTTPSession session;
	private ServerDaemon daemon;

	@BeforeClass
	public static void setUpClass() throws Exception {
		ProxyFixture.setUpWorkingDir();
		ProxyFixture.startSite();
	}

	@AfterClass
	public static void tearDownClass() {
		ProxyFixture.stopSite();
	}

	@Before
	public void startProxy() {
		// The session is saved in the database, so a nanoTime suffix keeps names from clashing
		// across tests and runs.
		session = new HTTPSession("Rules " + System.nanoTime());
		session.save();
		session.setNotifiable(new FileHTTPSessionNotifiable(session.getName(), Settings.getDefaultCharacterSet()));
		daemon = new ServerDaemon();
		// initializeServer returns false when the port is taken, for instance by a daemon that was
		// not shut down.
		assertTrue("ProxyPort is free", daemon.initializeServer(ProxyFixture.proxyPort()));
		daemon.setHTTPSession(session);
		daemon.startDaemon();
	}

	@After
	public void stopProxy() {
		// Shutting down frees ProxyPort for the next test's daemon.
		daemon.shutdownDaemon();
	}

	@Test
	public void proxyScriptRewritesTheResponse() throws Exception {
		Script script = new Script("Rewrite " + System.nanoTime());
		script.setLanguage(Script.LANGUAGE_INTERPRETEDJAVA);
		// The script runs before the response reaches the browser. "Hello from /rewrite" becomes
		// "Greetings, rewritten from /rewrite".
		script.setScriptText("response.setContentAsString(response.getContentAsString().replaceAll(\"Hello\", \"Greetings, rewritten\"));");
		script.save();
		session.getScriptInstances().addScriptInstance(new ScriptInstance(script, ScriptInstance.WHENTORUN_BEFORE_HTTPRESPONSE, 1, true));

		// The rewritten page is checked as the browser receives it, so no wait for the transaction
		// is needed.
		String page = ProxyFixture.viaProxy(ProxyFixture.siteURL("/rewrite"), null, null);
		assertEquals("200\n<html><head><title>Fixture</title></head><body><p>Greetings, rewritten from /rewrite</p></body></html>", page);
	}

	/** Under a default character set other than the platform's, rewritten text is saved and read back unchanged. */
	@Test
	public void rewrittenTextIsSavedInTheDefaultCharacterSet() throws Exception {
		// The default character set is changed before the script runs, and the finally block
		// restores it even when the assertion fails.
		Settings.setDefaultCharacterSet("ISO-8859-1");
		try {
			Script script = new Script("Accents " + System.nanoTime());
			script.setLanguage(Script.LANGUAGE_INTERPRETEDJAVA);
			script.setScriptText("response.setContentAsString(response.getContentAsString().replaceAll(\"Hello\", \"Grüße\"));");
			script.save();
			ScriptManager.getScripts().add(script);
			session.getScriptInstances().addScriptInstance(new ScriptInstance(script, ScriptInstance.WHENTORUN_BEFORE_HTTPRESPONSE, 1, true));
			ProxyFixture.viaProxy(ProxyFixture.siteURL("/accents"), null, null);
			// The transaction must be complete before the session is saved, or its response might
			// not be stored yet.
			ProxyFixture.waitForTransactions(session, 1);
			session.save();

			// A fresh HTTPSession with the same ID is loaded, so the content comes from storage
			// and not from the in-memory session.
			HTTPSession stored = new HTTPSession(session.getID(), session.getName(), -1, null, null);
			stored.load();
			String content = stored.getHTTPTransaction(1).getHTTPResponse().getContentAsString();
			// ü and ß are non-ASCII characters that ISO-8859-1 can represent, so they survive only
			// if the save and the load use that character set.
			assertTrue(content, content.contains("Grüße from /accents"));
		} finally {
			Settings.setDefaultCharacterSet(null);
		}
	}

	/** Deleting a proxy session deletes its script instances from the database as well. */
	@Test
	public void deletingTheSessionDeletesItsScriptInstances() throws Exception {
		Script script = new Script("Instance " + System.nanoTime());
		script.save();
		session.getScriptInstances().addScriptInstance(new ScriptInstance(script, ScriptInstance.WHENTORUN_BEFORE_HTTPREQUEST, 1, true));
		session.save();
		// The script instance is looked up by session ID alone.
		ResultSet rs = BScrapingSession.getScriptInstances(-1, -1, -1, session.getID());
		assertTrue(rs.next());
		DataMain.closeResultSet(rs);

		session.delete();
		// The same query after delete must return no rows.
		rs = BScrapingSession.getScriptInstances(-1, -1, -1, session.getID());
		assertFalse(rs.next());
		DataMain.closeResultSet(rs);
	}

	@Test
	public void lessUsefulTransactionsAreFilteredAndBinaryFilesAreNotRecorded() throws Exception {
		// Binary files are still recorded for the first requests; only the GIF below is sent with
		// recording off.
		session.setDontLogBinaryFiles(false);
		ProxyFixture.viaProxy(ProxyFixture.siteURL("/page"), null, null);
		ProxyFixture.viaProxy(ProxyFixture.siteURL("/style.css"), null, null);
		ProxyFixture.viaProxy(ProxyFixture.siteURL("/app.js?v=1"), null, null);
		assertTrue(ProxyFixture.viaProxy(ProxyFixture.siteURL("/missing"), null, null).startsWith("404\n"));
		// Nothing listens on port 1: the browser gets a bare 404 and the transaction is an error.
		assertTrue(ProxyFixture.viaProxy("http://127.0.0.1:1/down", null, null).startsWith("404\n"));
		// Inside an HTTPS tunnel the 404 goes back over TLS.
		assertTrue(ProxyFixture.viaProxy("https://localhost:1/down", null, null).startsWith("404\n"));
		// The GIF still reaches the browser with 200 but is not recorded, so six transactions
		// remain: page, css, js, missing, and the two unreachable hosts.
		session.setDontLogBinaryFiles(true);
		assertTrue(ProxyFixture.viaProxy(ProxyFixture.siteURL("/pic.gif"), null, null).startsWith("200\n"));
		ProxyFixture.waitForTransactions(session, 6);
		assertEquals(6, session.getNumHTTPTransactions());
		// Sequences 5 and 6 are the two requests to port 1.
		assertEquals("Error.", session.getHTTPTransaction(5).getStatus());
		assertEquals("Error.", session.getHTTPTransaction(6).getStatus());

		// With filtering on, the stylesheet, script, 404 and error transactions drop out, leaving
		// only /page.
		session.setFilterTransactions(true);
		assertEquals(1, session.getNumHTTPTransactions());
		assertEquals(ProxyFixture.siteURL("/page"), session.getHTTPTransaction(1).getURL().toString());
		// The header search sees only the filtered transactions, so just the one GET matches.
		assertEquals(1, session.searchRequestHeaders("GET ", true, false).size());
	}

	@Test
	public void cookiesNoResponseSetAreReportedAsJavaScriptCookies() throws Exception {
		// The site answers /set with Set-Cookie srv=1. The second request sends srv=1, which a
		// response set, and jsc=abc, which none did, so only jsc is reported, on transaction 2.
		ProxyFixture.viaProxy(ProxyFixture.siteURL("/set"), null, "first=1");
		ProxyFixture.viaProxy(ProxyFixture.siteURL("/after"), null, "srv=1; jsc=abc");
		ProxyFixture.waitForTransactions(session, 2);

		ArrayList<ProxySearchResult> cookies = session.getJavaScriptCookies();
		assertEquals(1, cookies.size());
		assertEquals("jsc=abc", cookies.get(0).getCookie());
		assertEquals(2, cookies.get(0).getHTTPTransaction().getSequence());
	}

	@Test
	public void otherMethodsReachTheSiteUnchanged() throws Exception {
		// viaProxy sends only GET or POST, so a DELETE is built directly on HttpURLConnection.
		HttpURLConnection connection = (HttpURLConnection) new URL(ProxyFixture.siteURL("/gone")).openConnection(
				new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ProxyFixture.proxyPort())));
		connection.setRequestMethod("DELETE");
		assertEquals(200, connection.getResponseCode());
		// served is a static list shared by all tests in the class, so only containment is
		// checked.
		assertTrue(ProxyFixture.served.toString(), ProxyFixture.served.contains("DELETE /gone"));
	}

	@Test
	public void browserRequestsAreParsed() throws Exception {
		// A browser talking to a proxy puts the absolute URL in the request line. Null protocol
		// and host with port -1 mean no tunnel context applies.
		HTTPRequest get = parse("GET http://example.test:8080/a/b?q=shoes&page=2 HTTP/1.1\r\nHost: example.test:8080\r\nCookie: a=1; b=2\r\n\r\n", null, null, -1);
		assertEquals("GET", get.getRequestMethod());
		assertEquals("http://example.test:8080/a/b?q=shoes&page=2", get.getURL().toString());
		assertEquals("example.test:8080", get.getHTTPHeader("Host"));
		assertEquals(2, get.getGETParametersAsArrayList().size());
		assertEquals(2, get.getCookiesAsArrayList().size());
		assertNull(get.getPOSTData());

		// Content-Length 13 covers all of "user=bob&pw=x" (4+1+3+1+2+1+1 characters).
		HTTPRequest post = parse("POST http://example.test/login HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 13\r\n\r\nuser=bob&pw=x", null, null, -1);
		assertEquals("user=bob&pw=x", post.getPOSTData());
		assertEquals(2, post.getPOSTParametersAsArrayList().size());
		// The body is read whatever the casing of Content-Length, and kept whole.
		assertEquals("a=1\r\nb:2", parse("POST http://example.test/form HTTP/1.1\r\ncontent-length: 8\r\n\r\na=1\r\nb:2", null, null, -1).getPOSTData());

		HTTPRequest connect = parse("CONNECT localhost:8443 HTTP/1.1\r\nHost: localhost:8443\r\n\r\n", null, null, -1);
		assertTrue(connect.getRequestLine().startsWith("CONNECT"));
		// A CONNECT request yields an https URL made of just its host and port.
		assertEquals("https://localhost:8443", connect.getURL().toString());

		// Inside the tunnel the request names only the path; 443 is left out of the URL.
		assertEquals("https://localhost:8443/in?x=1", parse("GET /in?x=1 HTTP/1.1\r\nHost: localhost\r\n\r\n", "https", "localhost", 8443).getURL().toString());
		// Port 443 is the https default, so it is left out of the URL.
		assertEquals("https://secure.test/in", parse("GET /in HTTP/1.1\r\nHost: secure.test\r\n\r\n", "https", "secure.test", 443).getURL().toString());

		// An unparseable request line leaves the URL null instead of throwing.
		assertNull(parse("garbage\r\n\r\n", null, null, -1).getURL());
	}

	private static HTTPRequest parse(String request, String protocol, String host, int port) throws Exception {
		// ISO-8859-1 gives one byte per char, so the Content-Length values above count characters.
		return new HTTPRequest(new ByteArrayInputStream(request.getBytes("ISO-8859-1")), protocol, host, port);
	}
}
