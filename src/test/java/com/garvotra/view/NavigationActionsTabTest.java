/*
 * Drives the workbench's Swing panes against a local HTTP server to check navigation actions.
 * startFile makes a session whose Start file has been run once, so its last response holds START.
 * addAction and chooseField then set up each action through the same buttons, target combo and
 * field chooser a user works. run executes the session and waits for "finished" in its log. Each
 * test then checks what the target files last scraped, or what a session reloaded from the
 * database holds after SAVE. The server and the AllowNavigationActions property belong to the
 * whole class: setUpClass sets them up and tearDownClass undoes them.
 */
package com.garvotra.view;

import static com.garvotra.view.Workbench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garvotra.Settings;
import com.garvotra.action.NavigationAction;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Navigation actions added in a scrapeable file's Actions tab (AllowNavigationActions=true): for
 * each kind, the tab's button adds it, its target is chosen in its panel, its field is picked in
 * the field chooser from the last response, and running the session makes the target file scrape
 * the page the action leads to. Actions saved from the workbench come back from the database with
 * their kinds and form fields and still run. Needs a display (CI: xvfb-run).
 */
public class NavigationActionsTabTest
{
	/**
	 * Gives each action kind an element to aim at: a link with id next, a GET form with text field
	 * q, list color and submit button go, and a list jump whose onchange goes to /color?c= plus
	 * the chosen option's value.
	 */
	private static final String START = "<html><head><title>Start</title></head><body>\n"
			+ "<a id=\"next\" href=\"/next?via=link\">Next page</a>\n"
			+ "<form id=\"search\" action=\"/search\" method=\"get\">\n"
			+ "<input type=\"text\" name=\"q\" value=\"\">\n"
			+ "<select name=\"color\"><option value=\"red\">Red</option><option value=\"blue\">Blue</option></select>\n"
			+ "<input type=\"submit\" name=\"go\" value=\"Go\">\n"
			+ "</form>\n"
			+ "<select id=\"jump\" onchange=\"location.href='/color?c=' + this.value\">"
			+ "<option value=\"\">--</option><option value=\"green\">Green</option></select>\n"
			+ "</body></html>";

	private static HttpServer site;

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		start();
		// Set for the whole class and put back to false in tearDownClass.
		Settings.getProperties().setProperty("AllowNavigationActions", "true");
		answer = JOptionPane.YES_OPTION;
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Routes by path and echoes the raw query. "/next?via=link" gives "Arrived via link.";
		// "/search?q=tea+%26+milk&color=blue&go=Go" gives "Searched q=tea+%26+milk color=blue
		// go=Go."; "/color?c=green" gives "Color green.". Every other path, / and /never among
		// them, gets START.
		site.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			String html = path.equals("/next") ? "<p>Arrived via " + query.replace("via=", "") + ".</p>"
					: path.equals("/search") ? "<p>Searched " + query.replace("&", " ") + ".</p>"
					: path.equals("/color") ? "<p>Color " + query.replace("c=", "") + ".</p>" : START;
			byte[] body = html.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
			// The length passed is the UTF-8 byte count, not the character count, so it matches
			// the body written next.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
	}

	@AfterClass
	public static void tearDownClass()
	{
		// site is null if setUpClass failed before the server was created.
		if (site != null)
		{
			site.stop(0);
		}
		Settings.getProperties().setProperty("AllowNavigationActions", "false");
	}

	/**
	 * A new session whose file "Start" (on the local site) has been run, so that its last response
	 * is there to pick fields from, and whose other files, named by targetNames, are invoked only
	 * by actions. Returns the Start file, its pane shown.
	 */
	private static ScrapeableFile startFile(String... targetNames) throws Exception
	{
		ScrapingSession session = (ScrapingSession) send("ADD_NEW_SCRAPINGSESSION").getData("SCRAPINGSESSION");
		// A base-36 suffix of nanoTime keeps session names apart across tests, because the tests
		// share one database.
		session.setName("Navigation tab " + Long.toString(System.nanoTime(), 36));
		ScrapeableFile start = (ScrapeableFile) send("ADD_SCRAPEABLEFILE", "SCRAPING_SESSION", session).getData("SCRAPEABLEFILE");
		start.setName("Start");
		start.setURL("http://127.0.0.1:" + site.getAddress().getPort() + "/");
		for (String targetName : targetNames)
		{
			ScrapeableFile target = (ScrapeableFile) send("ADD_SCRAPEABLEFILE", "SCRAPING_SESSION", session).getData("SCRAPEABLEFILE");
			target.setName(targetName);
			// Targets point at /never, which the server answers with START. Because they are
			// invoked manually, the run reaches them only through an action, so their last scraped
			// data shows where an action led.
			target.setURL("http://127.0.0.1:" + site.getAddress().getPort() + "/never");
			target.setWillBeInvokedManually(true);
		}
		// The session runs before Start's pane is loaded, so the pane opens with a last response
		// in place for the field chooser.
		run(session);
		send("LOAD_OBJECT", "OBJECT_TO_LOAD", start);
		return start;
	}

	private static void run(ScrapingSession session) throws Exception
	{
		send("LOAD_OBJECT", "OBJECT_TO_LOAD", session);
		JTextComponent log = ((ViewScrapingSession) viewOf(session)).getTextComponentToSearch();
		// Clearing the log first stops a "finished" left by an earlier run from ending the wait at
		// once.
		edt(() -> log.setText(""));
		send("RUN_SCRAPING_SESSION", "SCRAPINGSESSION", session);
		// A one-element array lets the event-thread lambda hand the log text back to the polling
		// lambda.
		String[] text = new String[1];
		// An exception from edt counts as "not finished yet", so polling goes on until the limit
		// of 30.
		assertTrue(waitFor(30, () -> {
			try
			{
				// the log is written while the session runs, so it is read on the event thread
				edt(() -> text[0] = log.getText());
			}
			catch (Exception e)
			{
				return false;
			}
			return text[0].contains("finished");
		}));
	}

	private static ViewScrapeableFile fileView(ScrapeableFile file)
	{
		// Child controllers are keyed by the hashCode strings of the session and then of the file.
		return (ViewScrapeableFile) controller.getChildController(String.valueOf(file.getScrapingSession().hashCode()))
				.getChildController(String.valueOf(file.hashCode())).getView();
	}

	/**
	 * Adds an action with the Actions tab's button and aims it at the target file in its panel;
	 * returns the action's view.
	 */
	private static ViewNavigationAction addAction(ScrapeableFile start, String button, String name, String targetName) throws Exception
	{
		click(field(fileView(start), "pnlNavigationActions"), button);
		// Actions are numbered from 1, and the button appends the new one, so the last index is
		// getNumNavigationActions.
		NavigationAction action = start.getNavigationAction(start.getNumNavigationActions());
		ViewNavigationAction view = action.getView();
		edt(() -> {
			view.txtName.setText(name);
			view.cmbTargetScrapeableFile.setSelectedItem(start.getScrapingSession().getScrapeableFile(targetName));
		});
		// The assertion that follows checks that the target picked in the combo has reached the
		// action itself.
		leave(view.txtName);
		assertEquals(targetName, action.getTargetScrapeableFile().getName());
		return view;
	}

	/**
	 * Picks the action's field as a user does: "Choose field..." shows the last response in the
	 * browser panel and the chooser; the element whose label starts with the text is selected
	 * there, then the identifying attribute is chosen and Go pressed.
	 */
	private static void chooseField(ScrapeableFile start, ViewNavigationAction view, String element, String identifyBy) throws Exception
	{
		edt(() -> view.btnChooseField.doClick(0));
		FieldChooserDialog chooser = window(FieldChooserDialog.class);
		assertNotNull(chooser);
		// The browser panel's tree holds the parsed elements of the last response.
		JTree tree = find(fileView(start).browserPanel, JTree.class, t -> true);
		DefaultMutableTreeNode node = null;
		// Breadth-first search for the first node whose label starts with element; the loop stops
		// as soon as node is set.
		for (Enumeration e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).breadthFirstEnumeration(); e.hasMoreElements() && node == null;)
		{
			DefaultMutableTreeNode candidate = (DefaultMutableTreeNode) e.nextElement();
			node = candidate.toString().startsWith(element) ? candidate : null;
		}
		// The element text is the failure message, so a missing node shows which element was
		// sought.
		assertNotNull(element, node);
		TreePath path = new TreePath(node.getPath());
		edt(() -> tree.setSelectionPath(path));
		edt(() -> {
			// identifyBy is an entry such as "id => next"; the action's criteria then read
			// "id=next", as the click test asserts.
			chooser.cmbAttribute.setSelectedItem(identifyBy);
			chooser.btnGo.doClick(0);
		});
		// The chooser closing shows that Go took effect.
		assertTrue(waitFor(5, () -> !chooser.isShowing()));
	}

	/** The last data the file scraped, once the run has reached it. */
	private static String scraped(ScrapeableFile start, String targetName)
	{
		// String.valueOf turns a null into "null", so contains and the assertion message never
		// throw.
		return String.valueOf(start.getScrapingSession().getScrapeableFile(targetName).getLastScrapedData());
	}

	@Test
	public void clickFollowsTheLinkChosenInTheFieldChooser() throws Exception
	{
		ScrapeableFile start = startFile("Next");
		ViewNavigationAction view = addAction(start, "Add a Click", "Follow", "Next");
		chooseField(start, view, "<a ", "id => next");
		assertEquals("id=next", start.getNavigationAction(1).getCriteria());

		run(start.getScrapingSession());
		assertTrue(scraped(start, "Next"), scraped(start, "Next").contains("Arrived via link."));
	}

	@Test
	public void textEntryTypesItsTextIntoTheChosenField() throws Exception
	{
		ScrapeableFile start = startFile("Typed");
		ViewNavigationAction view = addAction(start, "Add a Text Entry", "Type", "Typed");
		edt(() -> view.txtValue.setText("blue widgets"));
		leave(view.txtValue);
		// The chooser labels the text field '<input name="q"', which tells it apart from the
		// submit input named go.
		chooseField(start, view, "<input name=\"q\"", "name => q");

		run(start.getScrapingSession());
		// The target scrapes the page as it stands after typing, so the input carries the typed
		// text as its value.
		assertTrue(scraped(start, "Typed"), scraped(start, "Typed").contains("name=\"q\" value=\"blue widgets\""));
	}

	/** The form's fields are set in the panel's table, one row added per field. */
	private static ViewNavigationAction addSearch(ScrapeableFile start) throws Exception
	{
		ViewNavigationAction view = addAction(start, "Add a Form Submission", "Search", "Results");
		edt(() -> {
			// Both rows are added before any cell is set. Column 0 holds the field name and column
			// 1 its value.
			view.btnAddFormParameter.doClick(0);
			view.btnAddFormParameter.doClick(0);
			view.tblFormParameters.setValueAt("q", 0, 0);
			// The "&" tests encoding: the server receives it as %26 and the spaces as +, giving
			// q=tea+%26+milk.
			view.tblFormParameters.setValueAt("tea & milk", 0, 1);
			view.tblFormParameters.setValueAt("color", 1, 0);
			view.tblFormParameters.setValueAt("blue", 1, 1);
		});
		// Pressing the form's submit button go also sends go=Go, which is the last part of the
		// expected "Searched" text.
		chooseField(start, view, "<input name=\"go\"", "name => go");
		return view;
	}

	@Test
	public void formSubmissionSendsTheFieldsSetInItsTable() throws Exception
	{
		ScrapeableFile start = startFile("Results");
		addSearch(start);

		run(start.getScrapingSession());
		assertTrue(scraped(start, "Results"), scraped(start, "Results").contains("Searched q=tea+%26+milk color=blue go=Go."));
	}

	@Test
	public void actionsRunInTheOrderTheirSequenceBoxesSet() throws Exception
	{
		ScrapeableFile start = startFile("Next", "Results");
		// Follow is added first, so it starts at sequence 1 and Search at 2.
		chooseField(start, addAction(start, "Add a Click", "Follow", "Next"), "<a ", "id => next");
		ViewNavigationAction search = addSearch(start);
		// Setting Search's sequence to 1 moves it ahead of Follow, so getNavigationAction(1) now
		// returns Search.
		edt(() -> search.txtSequence.setText("1"));
		leave(search.txtSequence);
		assertEquals("Search", start.getNavigationAction(1).getName());

		run(start.getScrapingSession());
		String log = ((ViewScrapingSession) viewOf(start.getScrapingSession())).getTextComponentToSearch().getText();
		int results = log.indexOf("Transitioning to scrapeable file: Results.");
		// Both transitions must appear, and Results must come before Next.
		assertTrue(log, results != -1 && results < log.indexOf("Transitioning to scrapeable file: Next."));
	}

	@Test
	public void listSelectionSelectsItsValueInTheChosenList() throws Exception
	{
		ScrapeableFile start = startFile("Color");
		ViewNavigationAction view = addAction(start, "Add a List Selection", "Jump", "Color");
		// "Green" is the option's text. The onchange uses the option's value, so the target
		// scrapes "Color green.".
		edt(() -> view.txtValue.setText("Green"));
		leave(view.txtValue);
		chooseField(start, view, "<select id=\"jump\"", "id => jump");

		run(start.getScrapingSession());
		assertTrue(scraped(start, "Color"), scraped(start, "Color").contains("Color green."));
	}

	@Test
	public void pastedCopyOfAFileHasActionsOfItsOwn() throws Exception
	{
		ScrapeableFile start = startFile("Next");
		chooseField(start, addAction(start, "Add a Click", "Follow", "Next"), "<a ", "id => next");
		send("SAVE");
		edt(() -> fileView(start).btnCopy.doClick(0));
		// The pasted file is named "Copy of Start" in the same session.
		send("PASTE_SCRAPEABLE_FILE", "SCRAPINGSESSION", start.getScrapingSession(), "SCRAPEABLEFILE", com.garvotra.util.Clipboard.get());
		ScrapeableFile copy = start.getScrapingSession().getScrapeableFile("Copy of Start");
		send("LOAD_OBJECT", "OBJECT_TO_LOAD", copy);
		// Renaming the copy's action lets the asserts after reload show that Start still has
		// "Follow". The two files therefore do not share one action.
		ViewNavigationAction copied = copy.getNavigationAction(1).getView();
		edt(() -> copied.txtName.setText("Copied"));
		leave(copied.txtName);
		send("SAVE");

		int id = start.getScrapingSession().getID();
		// Reloads every session from the database; the test looks up its own session again by its
		// ID.
		ScrapingSessionManager.getInstance().hotSwapScrapingSessionsFromDatabase();
		ScrapingSession reloaded = ScrapingSessionManager.getInstance().getScrapingSession(id);
		assertEquals("Follow", reloaded.getScrapeableFile("Start").getNavigationAction(1).getName());
		assertEquals(1, reloaded.getScrapeableFile("Copy of Start").getNumNavigationActions());
		assertEquals("Copied", reloaded.getScrapeableFile("Copy of Start").getNavigationAction(1).getName());
	}

	@Test
	public void actionsSavedFromTheWorkbenchComeBackFromTheDatabase() throws Exception
	{
		ScrapeableFile start = startFile("Next", "Results");
		chooseField(start, addAction(start, "Add a Click", "Follow", "Next"), "<a ", "id => next");
		addSearch(start);
		send("SAVE");

		// read back as the workbench reads the database when it starts
		int id = start.getScrapingSession().getID();
		ScrapingSessionManager.getInstance().hotSwapScrapingSessionsFromDatabase();
		ScrapeableFile reloaded = ScrapingSessionManager.getInstance().getScrapingSession(id).getScrapeableFile("Start");
		// Identity, not equality: the file must be a new object read back, not the one still held
		// in memory.
		assertTrue(reloaded != start);
		// The reloaded file is loaded into the workbench before its action views are read.
		send("LOAD_OBJECT", "OBJECT_TO_LOAD", reloaded);
		assertEquals(2, reloaded.getNumNavigationActions());
		// The title label shows the action's kind, so the kinds survive the round trip.
		assertEquals("Click", reloaded.getNavigationAction(1).getView().lblTitle.getText());
		ViewNavigationAction search = reloaded.getNavigationAction(2).getView();
		assertEquals("Form Submission", search.lblTitle.getText());
		assertEquals("Results", search.cmbTargetScrapeableFile.getSelectedItem().toString());
		// The value comes back with its "&" as typed, not encoded.
		assertEquals("tea & milk", search.tblFormParameters.getValueAt(0, 1));

		run(reloaded.getScrapingSession());
		assertTrue(scraped(reloaded, "Next"), scraped(reloaded, "Next").contains("Arrived via link."));
		assertTrue(scraped(reloaded, "Results"), scraped(reloaded, "Results").contains("Searched q=tea+%26+milk color=blue go=Go."));
	}
}
