/*
 * Checks the program's database jobs besides saving scraping sessions: backup, hot swap, proxy
 * sessions, the extracted-data cache, regular expressions, run records and schedules. Class setup
 * starts the program data and saves a fixture session under PersistFixture.SESSION, which several
 * tests use; teardown closes the connection. Each test writes through the program's own objects.
 * It then reads back through a direct SQL query, a manager reload or a fresh object loaded by ID,
 * so the checks see stored state rather than in-memory objects. The proxy test runs its own local
 * HTTP site and a ServerDaemon on ProxyPort.
 */
package com.garvotra.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garvotra.Settings;
import com.garvotra.action.ClickNavigationAction;
import com.garvotra.action.NavigationAction;
import com.garvotra.business.BScrapingSession;
import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;
import com.garvotra.common.HTTPRequest;
import com.garvotra.httpeek.FileHTTPSessionNotifiable;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.HTTPTransaction;
import com.garvotra.httpeek.ServerDaemon;
import com.garvotra.model.RegularExpression;
import com.garvotra.model.RegularExpressionManager;
import com.garvotra.scraper.ScheduledScrapingSession;
import com.garvotra.scraper.ScheduledScrapingSessionManager;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapeableSession;
import com.garvotra.scraper.ScrapeableSessionManager;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptInstance;
import com.garvotra.scraper.ScriptManager;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database jobs besides saving scraping sessions: backup, hot swap from the database, proxy
 * sessions, the extracted-data cache, regular expressions, run records and schedules.
 */
public class DatabaseJobsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		PersistFixture.startProgramData();
		PersistFixture.buildAndSaveSession();
	}

	@AfterClass
	public static void tearDown() {
		DataMain.closeConnection();
	}

	@Test
	public void backupHoldsTheDatabase() throws Exception {
		// Returns the path prefix of the backup files, which is asserted to sit directly inside
		// backupFolderPath.
		String backup = DataMain.backupDatabase();

		assertNotNull(backup);
		assertTrue(new File(backup).getParentFile().equals(new File(DataMain.backupFolderPath)));
		// Opens the copy as a separate HSQLDB file database, named by the backup path with "ss"
		// appended. With ifexists=true the connection fails instead of creating an empty database
		// when the files are missing.
		Connection copy = DriverManager.getConnection("jdbc:hsqldb:file:" + backup + "ss;ifexists=true", "sa", "");
		try {
			PreparedStatement select = copy.prepareStatement("SELECT COUNT(*) FROM scrapingsession WHERE name=?");
			select.setString(1, PersistFixture.SESSION);
			ResultSet rs = select.executeQuery();
			rs.next();
			// The fixture session saved in class setup is in the copy exactly once.
			assertEquals(1, rs.getInt(1));
		}
		finally {
			// SHUTDOWN closes the file database and releases its files. Being in finally, it also
			// runs when the assertion fails.
			copy.createStatement().execute("SHUTDOWN");
			copy.close();
		}
	}

	@Test
	public void hotSwapFromTheDatabaseTakesWhatAnotherProgramSaved() throws Exception {
		// Another program (a workbench beside the server) saves a changed script and session and a new session.
		int scriptID = ScriptManager.getScript(PersistFixture.FILE_SCRIPT).getID();
		// The script is changed by ID, and the notes are changed by plain SQL that bypasses the
		// in-memory session, so only a reload from the database can show the new notes.
		BScrapingSession.setScript(scriptID, PersistFixture.FILE_SCRIPT, "session.log(\"changed\");", "Interpreted Java", -1, true);
		DataMain.executePreparedUpdate("UPDATE scrapingsession SET notes=? WHERE scrapingsessionid=?", "changed notes",
				ScrapingSessionManager.getInstance().getScrapingSession(PersistFixture.SESSION).getID());
		// The new session has navigation actions (shown with AllowNavigationActions=true) whose
		// target files are saved with it.
		Settings.getProperties().setProperty("AllowNavigationActions", "true");
		ScrapingSession other = new ScrapingSession("Persist other session " + PersistFixture.RUN);
		ScrapeableFile first = new ScrapeableFile("First", "http://127.0.0.1/first", 1);
		ScrapeableFile second = new ScrapeableFile("Second", "http://127.0.0.1/second", 2);
		other.addScrapeableFile(first);
		other.addScrapeableFile(second);
		// Each file's action targets the other, so loading must resolve targets within the same
		// session. The two actions differ only in one flag, which comes back through
		// getInvokedFromScript.
		first.addNavigationAction(new ClickNavigationAction(-1, first, "To second", second, "name=next", null, false, 1));
		second.addNavigationAction(new ClickNavigationAction(-1, second, "To first", first, "name=back", null, true, 1));
		other.flagAsLoaded();
		other.save();

		// Replaces the managers' in-memory sessions and scripts with what the database holds;
		// every lookup below reads from the managers afterwards.
		General.doFullHotSwapFromDatabase();
		ResultSet dbg = DataMain.executePreparedSelect("SELECT scrapingsessionid, name, notes FROM scrapingsession");
		while (dbg.next()) System.out.println("DBG " + dbg.getInt(1) + " " + dbg.getString(2) + " " + dbg.getString(3));
		for (java.util.Iterator it = ScrapingSessionManager.getInstance().getScrapingSessionsIterator(); it.hasNext();) { ScrapingSession x = (ScrapingSession) it.next(); System.out.println("DBG mgr " + x.getID() + " " + x.getName() + " " + x.getNotes()); }

		ScrapingSession reloaded = ScrapingSessionManager.getInstance().getScrapingSession(PersistFixture.SESSION);
		assertEquals("changed notes", reloaded.getNotes());
		// The reload keeps the fixture session's two scrapeable files while taking its new notes.
		assertEquals(2, reloaded.getNumScrapeableFiles());
		ScrapingSession otherReloaded = ScrapingSessionManager.getInstance().getScrapingSession("Persist other session " + PersistFixture.RUN);
		NavigationAction toSecond = (NavigationAction)otherReloaded.getScrapeableFile("First").getNavigationActions().first();
		assertEquals("To second", toSecond.getName());
		assertEquals("Second", toSecond.getTargetScrapeableFileName());
		assertEquals("name=next", toSecond.getCriteria());
		NavigationAction toFirst = (NavigationAction)otherReloaded.getScrapeableFile("Second").getNavigationActions().first();
		assertEquals("First", toFirst.getTargetScrapeableFileName());
		assertTrue(toFirst.getInvokedFromScript());
		assertEquals("session.log(\"changed\");", ScriptManager.getScript(PersistFixture.FILE_SCRIPT).getScriptText());
	}

	@Test
	public void proxySessionKeepsItsScriptsAndTransactions() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress when
		// the URL is built.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/page", exchange -> {
			byte[] body = "<html>proxied page</html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		HTTPSession proxySession = new HTTPSession("Persist proxy session");
		// The notifiable is set before the first save, and so is the script instance below.
		proxySession.setNotifiable(new FileHTTPSessionNotifiable(proxySession.getName(), "UTF-8"));
		// A script attached before the session is first saved.
		Script script = ScriptManager.getScript(PersistFixture.FILE_SCRIPT);
		// The instance is saved disabled (false) and is expected back disabled after the load.
		proxySession.getScriptInstances().addScriptInstance(new ScriptInstance(script, ScriptInstance.WHENTORUN_AFTER_HTTPRESPONSE, 1, false));
		proxySession.save();
		ServerDaemon proxy = new ServerDaemon();
		int proxyPort = Integer.parseInt(Settings.getProperties().getProperty("ProxyPort"));
		// Fails the test here if the daemon cannot take ProxyPort.
		assertTrue(proxy.initializeServer(proxyPort));
		proxy.setHTTPSession(proxySession);
		proxy.startDaemon();
		try {
			URL url = new URL("http://127.0.0.1:" + site.getAddress().getPort() + "/page?q=1");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
			// Writing a body with setDoOutput makes HttpURLConnection send a POST, which the
			// loaded request's method confirms.
			connection.setDoOutput(true);
			connection.setRequestProperty("X-Persist", "yes");
			OutputStream out = connection.getOutputStream();
			out.write("a=b".getBytes(StandardCharsets.UTF_8));
			out.close();
			assertEquals(200, connection.getResponseCode());
			connection.getInputStream().readAllBytes();
			// Polls up to 50 times at 100 ms intervals, about 5 seconds, until transaction 1
			// exists and has a response, because the proxy records on its own thread.
			for (int i = 0; i < 50 && (proxySession.getNumHTTPTransactions() == 0
					|| proxySession.getHTTPTransaction(1).getHTTPResponse() == null); i++) {
				Thread.sleep(100);
			}
			// The note is set after the first save, so this second save must store changes to an
			// already saved session.
			proxySession.getHTTPTransaction(1).setNote("a note");
			proxySession.save();
		}
		finally {
			// In finally, so the proxy port and the site are released even when a step fails.
			proxy.shutdownDaemon();
			site.stop(0);
		}

		// A fresh object with the same ID, so every check below reads what was stored.
		HTTPSession loaded = new HTTPSession(proxySession.getID(), "Persist proxy session", -1, null, null);
		loaded.load();
		assertEquals(1, loaded.getScriptInstances().getNumScriptInstances());
		ScriptInstance scriptInstance = loaded.getScriptInstances().getScriptInstance(1);
		assertEquals(script.getName(), scriptInstance.getScript().getName());
		assertEquals(ScriptInstance.WHENTORUN_AFTER_HTTPRESPONSE, scriptInstance.getWhenToRun());
		assertFalse(scriptInstance.isEnabled());
		assertEquals(1, loaded.getNumHTTPTransactions());
		HTTPTransaction transaction = loaded.getHTTPTransaction(1);
		assertEquals("a note", transaction.getNote());
		HTTPRequest request = transaction.getHTTPRequest();
		assertEquals("POST", request.getRequestMethod());
		assertTrue(request.getURLAsString(), request.getURLAsString().endsWith("/page?q=1"));
		assertEquals("a=b", request.getPOSTData());
		assertEquals("yes", request.getHTTPHeader("X-Persist"));
		assertTrue(transaction.getHTTPResponse().getStatusLine(), transaction.getHTTPResponse().getStatusLine().contains("200"));
		assertEquals("text/html", transaction.getHTTPResponse().getHTTPHeader("Content-Type"));
		assertEquals("<html>proxied page</html>", transaction.getHTTPResponse().getContentAsString());
	}

	@Test
	public void extractedDataCacheKeepsTheRecords() {
		// As a pattern with "cache data set" does (ScrapeableFile): the first set is cached, later
		// sets are added to it, and the stored set's records are cleared from memory each time.
		// The cache database starts empty, as at each start of the program.
		General.deleteCacheDatabase();
		DataSet first = new DataSet();
		first.addDataRecord(record("NAME", "it's one"));
		first.cache(null);
		first.clearDataRecords();
		DataSet next = new DataSet();
		DataRecord withNewToken = record("NAME", "two");
		// The second record has a PRICE key that the first lacks, so caching must accept a new
		// field in a later set.
		withNewToken.put("PRICE", "2.50");
		next.addDataRecord(withNewToken);
		first.cache(next);
		first.clearDataRecords();

		// The count stays 2 after clearDataRecords, so it comes from the cache and not from
		// memory.
		assertEquals(2, first.getNumDataRecords());
		// Brings the records back into memory before they are read with get.
		first.ensureHasBeenLoadedFromCache();
		// A value with a single quote comes back unchanged.
		assertEquals("it's one", first.get(0, "NAME"));
		assertEquals("2.50", first.get(1, "PRICE"));
		// Drops the set's table so that it does not remain after the test.
		first.dropDataSetTable();
	}

	private static DataRecord record(String key, String value) {
		DataRecord dataRecord = new DataRecord();
		dataRecord.put(key, value);
		return dataRecord;
	}

	@Test
	public void regularExpressionsSaveAndLoad() {
		// As the regular expressions editor does: each edit saves the row at once.
		RegularExpression digits = new RegularExpression();
		digits.setName("Persist digits");
		// The RUN suffix makes the expression unique to this run, so a lookup by expression finds
		// this row and not one left by an earlier run.
		digits.setExpression("\\d+|" + PersistFixture.RUN);
		digits.save();
		digits.setDescription("One or more 'digits'");
		// The second save updates the same row, which is why the loaded row has both the name and
		// the description.
		digits.save();
		RegularExpression dropped = new RegularExpression(-1, "Persist dropped", "x|" + PersistFixture.RUN, null);
		dropped.save();
		// Delete after save; the lookup below must then return null.
		dropped.delete();

		RegularExpression loaded = RegularExpressionManager.getRegularExpressionByExpression("\\d+|" + PersistFixture.RUN);
		assertEquals("Persist digits", loaded.getName());
		assertEquals("One or more 'digits'", loaded.getDescription());
		assertEquals(null, RegularExpressionManager.getRegularExpressionByExpression("x|" + PersistFixture.RUN));
	}

	@Test
	public void runRecordsAndSchedulesSaveLoadAndFollowAReimportedSession() throws Exception {
		ScrapingSession run = ScrapingSessionManager.getInstance().getScrapingSession(PersistFixture.SESSION);
		run.setStartTime(123456789L);
		// The record is built from the session after the start time is set, and the loaded record
		// carries that start time back.
		ScrapeableSession record = new ScrapeableSession(run);
		record.setStatus("Completed");
		record.save();
		Date next = new Date(4102444800000L);
		// The getters below read these arguments back: timeout 30, the next run date, the repeat
		// interval, thresholds 10 and 20, the settable variables and the disabled flag.
		ScheduledScrapingSession schedule = new ScheduledScrapingSession(-1, run, 30, next, 3600000L, 10, 20, "a=1&b=2", false);
		schedule.save();

		// Importing the session again replaces it; its run records and schedules follow the new one.
		File export = PersistFixture.export(run, new File("jobs-export.xml"));
		ScrapingSessionManager.getInstance().importFromFile(export, null, false);
		ScrapingSession replacement = ScrapingSessionManager.getInstance().getScrapingSession(PersistFixture.SESSION);
		// The import replaces the session with a new row, so its ID changes.
		assertTrue(replacement.getID() != run.getID());

		// Reloads the records from the database so the lookup sees the stored row after the
		// import.
		ScrapeableSessionManager.reload();
		ScrapeableSession loadedRecord = ScrapeableSessionManager.getScrapeableSession(record.getID());
		// The record now points to the replacement's ID instead of the old session's.
		assertEquals(replacement.getID(), loadedRecord.getScrapingSessionID());
		assertEquals(123456789L, loadedRecord.getStartTime());
		assertEquals("Completed", loadedRecord.getStatus());
		ScheduledScrapingSessionManager.reload();
		ScheduledScrapingSession loadedSchedule = ScheduledScrapingSessionManager.getScheduledScrapingSessionByID(schedule.getID());
		// The reloaded schedule resolves to the session object the manager now holds, which is the
		// replacement.
		assertEquals(replacement, loadedSchedule.getScrapingSession());
		assertEquals(30, loadedSchedule.getTimeout());
		assertEquals(next, loadedSchedule.getNextRunDate());
		assertEquals(3600000L, loadedSchedule.getRepeatInterval());
		assertEquals(10, loadedSchedule.getThresholdTime());
		assertEquals(20, loadedSchedule.getThresholdRecordCount());
		assertEquals("a=1&b=2", loadedSchedule.getSettableSessionVariables());
		assertFalse(loadedSchedule.isEnabled());
	}
}
