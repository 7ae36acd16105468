/*
 * Drives a real Swing workbench through its controller events. Class setup builds the main window,
 * creates a proxy session with ADD_NEW_HTTPSESSION and starts its proxy server with
 * START_PROXY_SERVER. The session and its view are kept in static fields that every test shares,
 * so transactions accumulate across tests. Each test browses a URL of its own through the fixture
 * proxy, waits for the recording and looks the transaction up by URL. Events that touch Swing are
 * sent on the event dispatch thread with invokeAndWait. Teardown stops the proxy and disposes
 * every window.
 */
package com.garvotra.httpeek.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garvotra.common.MemoryTracker;
import com.garvotra.controller.ControllerMain;
import com.garvotra.controller.ControllerMainFrame;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.HTTPTransaction;
import com.garvotra.httpeek.ProxyFixture;
import com.garvotra.httpeek.model.ModelHTTPSession;
import com.garvotra.httpeek.model.TableModelTransactions;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.view.ViewMainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Iterator;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workbench's proxy: a proxy session made with File - New Proxy Session, its proxy server
 * started from the tree popup, the browser's traffic over HTTP and HTTPS recorded in the proxy
 * view, saved and opened again, searched with Find, and turned into scrapeable files that scrape
 * the same site.
 */
public class ProxyWorkbenchTest {

	/**
	 * Receives every event through send. It stays null if class setup did not get far enough, and
	 * teardown checks for that.
	 */
	private static ControllerMainFrame mainFrame;
	/**
	 * Shared by all tests, so counts such as getNumHTTPTransactions include the transactions of
	 * earlier tests.
	 */
	private static HTTPSession proxySession;
	/**
	 * Tests read this view's Swing fields directly, such as its table, buttons and combo box.
	 */
	private static ViewHTTPSession proxyView;

	@BeforeClass
	public static void startWorkbench() throws Exception {
		// The workbench needs a display. On a headless JVM the failed assumption skips the whole
		// class instead of failing it.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		ProxyFixture.setUpWorkingDir();
		ProxyFixture.startSite();
		MemoryTracker memoryTracker = MemoryTracker.getInstance();
		// Daemon, so the tracker thread does not keep the JVM alive after the tests.
		memoryTracker.setDaemon(true);
		memoryTracker.start();
		// Message boxes (the trial notice at start-up) are answered the way a user clicks OK.
		Thread okClicker = new Thread(() -> {
			while (true) {
				// Polls every 200 ms. Only showing dialogs whose first content component is a
				// JOptionPane are closed; other windows are left alone.
				for (Window window : Window.getWindows()) {
					if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getContentPane().getComponentCount() > 0
							&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
						// Disposed on the event dispatch thread, where Swing components must be
						// touched.
						SwingUtilities.invokeLater(window::dispose);
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// An interrupt ends the loop; otherwise the daemon thread runs until the JVM
					// exits.
					return;
				}
			}
		});
		okClicker.setDaemon(true);
		okClicker.start();

		// invokeAndWait makes sure mainFrame, proxySession and proxyView are set before any test
		// runs.
		SwingUtilities.invokeAndWait(() -> {
			ControllerMain workbench = new ControllerMain();
			mainFrame = (ControllerMainFrame) workbench.getChildController(ControllerMainFrame.class.getName());
			// The handler stores the new session in the event's data under HTTPSESSION, which is
			// why send returns the event.
			AppEvent newProxySession = send(new AppEvent("ADD_NEW_HTTPSESSION"));
			proxySession = (HTTPSession) newProxySession.getData("HTTPSESSION");
			AppEvent start = new AppEvent("START_PROXY_SERVER");
			start.setData("HTTPSESSION", proxySession);
			send(start);
			// The proxy view's controller is registered under the session's hashCode as a string.
			proxyView = (ViewHTTPSession) mainFrame.getChildController(String.valueOf(proxySession.hashCode())).getView();
		});
	}

	@AfterClass
	public static void stopWorkbench() throws Exception {
		if (mainFrame != null) {
			AppEvent stop = new AppEvent("STOP_PROXY_SERVER");
			stop.setData("HTTPSESSION", proxySession);
			// Stops the proxy server before the windows are disposed.
			SwingUtilities.invokeAndWait(() -> send(stop));
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows()) {
					window.dispose();
				}
			});
		}
		ProxyFixture.stopSite();
	}

	/**
	 * Dispatches synchronously to the main frame and returns the same event, so callers can read
	 * whatever data the handler put into it. Callers run it on the event dispatch thread.
	 */
	private static AppEvent send(AppEvent event) {
		mainFrame.handleAppEvent(event);
		return event;
	}

	/** Browses through the proxy and returns the transaction the proxy recorded for the URL. */
	private static HTTPTransaction browse(String url, String postData) throws Exception {
		String page = ProxyFixture.viaProxy(url, postData, null);
		// The fixture returns the status code, a newline, then the body. The page is used as the
		// message so that a failure shows what came back.
		assertTrue(page, page.startsWith("200\n<html>"));
		// The proxy may record a transaction after the client already has its reply, so the lookup
		// first waits through the fixture.
		ProxyFixture.waitForTransactions(proxySession, proxySession.getNumHTTPTransactions());
		return find(proxySession, url);
	}

	private static HTTPTransaction find(HTTPSession session, String url) {
		// Searches from the highest sequence down, so a URL browsed more than once yields its
		// latest transaction. Transactions without a URL are skipped, and null means no match.
		for (int sequence = session.getNumHTTPTransactions(); sequence > 0; sequence--) {
			HTTPTransaction transaction = session.getHTTPTransaction(sequence);
			if (transaction.getURL() != null && transaction.getURL().toString().equals(url)) {
				return transaction;
			}
		}
		return null;
	}

	@Test
	public void browsingOverHttpIsRecordedInTheProxyView() throws Exception {
		AppEvent running = new AppEvent("IS_PROXY_SERVER_RUNNING");
		running.setData("HTTPSESSION", proxySession);
		SwingUtilities.invokeAndWait(() -> send(running));
		// The handler answers through the event data rather than a return value.
		assertEquals(Boolean.TRUE, running.getData("PROXY_SERVER_IS_RUNNING"));
		assertEquals("Stop Proxy Server", proxyView.btnStartStopDaemon.getText());

		assertEquals("200\n<html><head><title>Fixture</title></head><body><p>Hello from /list?q=shoes&page=2</p></body></html>",
				ProxyFixture.viaProxy(ProxyFixture.siteURL("/list?q=shoes&page=2"), null, null));
		ProxyFixture.waitForTransactions(proxySession, proxySession.getNumHTTPTransactions());
		HTTPTransaction transaction = find(proxySession, ProxyFixture.siteURL("/list?q=shoes&page=2"));
		assertNotNull(transaction);
		assertEquals("Transaction complete.", transaction.getStatus());
		// For plain HTTP the proxy sees the absolute URL in the request line.
		assertEquals("GET " + ProxyFixture.siteURL("/list?q=shoes&page=2") + " HTTP/1.1", transaction.getHTTPRequest().getRequestLine());
		assertEquals("yes", transaction.getHTTPResponse().getHTTPHeader("X-Fixture"));
		// Every recorded transaction appears as exactly one table row.
		assertEquals(proxySession.getNumHTTPTransactions(), proxyView.tblTransactions.getRowCount());
	}

	@Test
	public void browsingGoesOnWhileARowIsSelected() throws Exception {
		browse(ProxyFixture.siteURL("/first"), null);
		// Sends 20 requests while row 0 is kept selected. Each iteration selects it again, because
		// a new transaction's table events clear the selection.
		for (int i = 0; i < 20; i++) {
			// The user keeps a row selected (a new transaction's table events clear the selection).
			SwingUtilities.invokeLater(() -> proxyView.tblTransactions.setRowSelectionInterval(0, 0));
			assertEquals("200\n<html><head><title>Fixture</title></head><body><p>Hello from /more" + i + "</p></body></html>",
					ProxyFixture.viaProxy(ProxyFixture.siteURL("/more" + i), null, null));
		}
		ProxyFixture.waitForTransactions(proxySession, proxySession.getNumHTTPTransactions());
		// The row count is read on the event dispatch thread through a FutureTask. The 10-second
		// bound fails the test instead of hanging if that thread is stuck.
		FutureTask<Integer> rows = new FutureTask<Integer>(proxyView.tblTransactions::getRowCount);
		SwingUtilities.invokeLater(rows);
		assertEquals(proxySession.getNumHTTPTransactions(), rows.get(10, TimeUnit.SECONDS).intValue());
		// /more19 is the last of the 20 requests, so finding it shows that recording kept up to
		// the end.
		assertNotNull(find(proxySession, ProxyFixture.siteURL("/more19")));
	}

	@Test
	public void browsingOverHttpsIsRecordedInTheProxyView() throws Exception {
		assertEquals("200\n<html><head><title>Fixture</title></head><body><p>Hello from /secure</p></body></html>",
				ProxyFixture.viaProxy(ProxyFixture.secureSiteURL("/secure"), null, null));
		ProxyFixture.waitForTransactions(proxySession, proxySession.getNumHTTPTransactions());
		HTTPTransaction transaction = find(proxySession, ProxyFixture.secureSiteURL("/secure"));
		assertNotNull(transaction);
		// Through HTTPS the request line holds only the path, unlike the absolute URL seen for
		// plain HTTP.
		assertEquals("GET /secure HTTP/1.1", transaction.getHTTPRequest().getRequestLine());
		assertEquals("HTTP/1.1 200 OK", transaction.getHTTPResponse().getStatusLine());
	}

	@Test
	public void savedTransactionsAreThereWhenTheSessionIsOpenedAgain() throws Exception {
		browse(ProxyFixture.siteURL("/form"), "a=1&b=2");
		SwingUtilities.invokeAndWait(() -> send(new AppEvent("SAVE")));

		// A new object with the same ID and name, loaded through ModelHTTPSession, which puts a
		// table model into the event under TABLE_MODEL.
		HTTPSession reopened = new HTTPSession(proxySession.getID(), proxySession.getName(), -1, null, null);
		AppEvent load = new AppEvent("LOAD_HTTPSESSION");
		load.setData("OBJECT_TO_LOAD", reopened);
		new ModelHTTPSession().handleAppEvent(load);
		// The row count equals the session's whole count, so the save stored the transactions of
		// earlier tests as well.
		assertEquals(proxySession.getNumHTTPTransactions(), ((TableModelTransactions) load.getData("TABLE_MODEL")).getRowCount());
		HTTPTransaction transaction = find(reopened, ProxyFixture.siteURL("/form"));
		assertEquals("a=1&b=2", transaction.getHTTPRequest().getPOSTData());
		assertEquals("yes", transaction.getHTTPResponse().getHTTPHeader("X-Fixture"));
		// The fixture echoes the POST body after "posted:", so this shows that the stored body is
		// complete.
		assertEquals("<html><head><title>Fixture</title></head><body><p>posted:a=1&b=2</p></body></html>",
				transaction.getHTTPResponse().getContentAsString());
	}

	@Test
	public void findListsTheTransactionsWithAHeader() throws Exception {
		browse(ProxyFixture.siteURL("/findme"), null);
		SwingUtilities.invokeAndWait(() -> {
			ProxyFindDialog findDialog = new ProxyFindDialog(ViewMainFrame.getMainFrame(), proxySession, proxyView);
			// The search term is lowercase while the header is X-Fixture, and only the
			// response-header box stays checked, so every result row must be a response header
			// key.
			findDialog.txtFind.setText("x-fixture");
			findDialog.jcbRequestHeader.setSelected(false);
			findDialog.jcbRequestBody.setSelected(false);
			findDialog.jcbResponseBody.setSelected(false);
			findDialog.btnFind.doClick();
		});
		JTable results = null;
		// Polls up to 100 times at 100 ms intervals, about 10 seconds, for a showing results
		// window, because Find may open it after doClick returns.
		for (int i = 0; i < 100 && results == null; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window instanceof ProxySearchResultsDisplayer && window.isShowing()) {
					results = findTable(window);
				}
			}
		}
		assertNotNull("a results window with a table", results);
		assertTrue(results.getRowCount() >= 1);
		for (int row = 0; row < results.getRowCount(); row++) {
			// Column 1 of each result row names where the match was found.
			assertEquals("Response Header Key", results.getValueAt(row, 1));
		}
	}

	/**
	 * Depth-first search of the component tree; it returns the first JTable found, or null if
	 * there is none.
	 */
	private static JTable findTable(Component component) {
		if (component instanceof JTable) {
			return (JTable) component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				JTable table = findTable(child);
				if (table != null) {
					return table;
				}
			}
		}
		return null;
	}

	@Test
	public void generatedScrapeableFilesScrapeTheSameSite() throws Exception {
		HTTPTransaction list = browse(ProxyFixture.siteURL("/shop?q=shoes&page=2"), null);
		HTTPTransaction login = browse(ProxyFixture.siteURL("/login"), "user=bob&pw=x");
		AppEvent newScrapingSession = new AppEvent("ADD_NEW_SCRAPINGSESSION");
		SwingUtilities.invokeAndWait(() -> send(newScrapingSession));
		ScrapingSession scrapingSession = (ScrapingSession) newScrapingSession.getData("SCRAPINGSESSION");

		SwingUtilities.invokeAndWait(() -> {
			// Selecting a scraping session, displaying a transaction and pressing Go adds a
			// scrapeable file for that transaction to the session. Doing this twice gives the two
			// files asserted below.
			proxyView.cmbScrapingSessions.setSelectedItem(scrapingSession.getName());
			proxyView.displayTransaction(proxySession.getSequenceForHTTPTransaction(list));
			proxyView.btnGo.doClick();
			proxyView.displayTransaction(proxySession.getSequenceForHTTPTransaction(login));
			proxyView.btnGo.doClick();
		});
		assertEquals(2, scrapingSession.getScrapeableFiles().size());

		// Position in the fixture's log of served requests before the run, so only the run's own
		// requests are compared.
		int served = ProxyFixture.served.size();
		AppEvent run = new AppEvent("RUN_SCRAPING_SESSION");
		run.setData("SCRAPINGSESSION", scrapingSession);
		SwingUtilities.invokeAndWait(() -> send(run));
		// The short pause gives the run time to start before isRunning is polled; the poll then
		// waits up to 100 × 100 ms.
		Thread.sleep(500);
		for (int i = 0; i < 100 && scrapingSession.isRunning(); i++) {
			Thread.sleep(100);
		}
		// The run replays both recorded requests in order, including the GET query string and the
		// POST body.
		assertEquals("[GET /shop?q=shoes&page=2, POST /login user=bob&pw=x]", ProxyFixture.served.subList(served, ProxyFixture.served.size()).toString());
		Iterator files = scrapingSession.getScrapeableFiles().iterator();
		String scraped = "";
		// The last scraped data of all files is joined, so the checks do not depend on iteration
		// order.
		while (files.hasNext()) {
			scraped += ((ScrapeableFile) files.next()).getLastScrapedData();
		}
		assertTrue(scraped, scraped.contains("Hello from /shop?q=shoes"));
		assertTrue(scraped, scraped.contains("posted:user=bob"));
	}
}
