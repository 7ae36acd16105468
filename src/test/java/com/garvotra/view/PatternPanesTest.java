/*
 * Checks the scrapeable-file and extractor-pattern panes by working them as a user does, against a
 * local server that answers every path with PAGE. Most tests start from scrapedFile, which makes a
 * session, types the site's URL into the new file's pane, runs the session and shows the Last
 * Response tab. From that response the tests make patterns through the popup items
 * (generatePattern, makeToken) and test them into the data set window (testInto, column). Other
 * tests save and read back through BScrapingSession, or open windows such as the breakpoint frame,
 * find dialog and comparer. The answer and messages state shared with Workbench is reset before
 * each test.
 */
package com.garvotra.view;

import static com.garvotra.view.Workbench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvotra.business.BScrapingSession;
import com.garvotra.common.DataSet;
import com.garvotra.common.HTTPRequest;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.httpeek.HTTPTransaction;
import com.garvotra.scraper.ExtractorPattern;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptInstance;
import com.garvotra.util.DataMain;

import com.sun.net.httpserver.HttpServer;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scrapeable-file and extractor-pattern panes on a session that scrapes a local site: the
 * file edited and its response shown, a pattern generated from selected text, its token made in
 * the token editor and the pattern tested into the data set window, a sub-pattern, sequence and
 * delete, copy and paste of files, a breakpoint, find and replace, and the comparison with a
 * proxy transaction. Needs a display (CI: xvfb-run).
 */
public class PatternPanesTest
{
	/**
	 * Three rows, each with a name cell and a price cell. The tests expect the names Apple Banana
	 * Cherry and the prices $1.20 $0.50 $3.75, in that order.
	 */
	private static final String PAGE = "<html><body><table>\n"
			+ "<tr class=\"item\"><td class=\"name\">Apple</td><td class=\"price\">$1.20</td></tr>\n"
			+ "<tr class=\"item\"><td class=\"name\">Banana</td><td class=\"price\">$0.50</td></tr>\n"
			+ "<tr class=\"item\"><td class=\"name\">Cherry</td><td class=\"price\">$3.75</td></tr>\n"
			+ "</table></body></html>";

	private static HttpServer site;

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		start();
		// The one context at / answers every path, /products.html among them, with PAGE.
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
	}

	@AfterClass
	public static void tearDownClass()
	{
		if (site != null)
		{
			site.stop(0);
		}
	}

	@Before
	public void answerYes()
	{
		answer = JOptionPane.YES_OPTION;
		// answer and messages are static Workbench state shared by every test in the class, so
		// both are reset before each test.
		messages.clear();
	}

	/** A new session whose one file, given the local site's URL in its pane, has been run. */
	private static ScrapeableFile scrapedFile() throws Exception
	{
		ScrapingSession session = (ScrapingSession) send("ADD_NEW_SCRAPINGSESSION").getData("SCRAPINGSESSION");
		ScrapeableFile file = (ScrapeableFile) send("ADD_SCRAPEABLEFILE", "SCRAPING_SESSION", session).getData("SCRAPEABLEFILE");
		send("LOAD_OBJECT", "OBJECT_TO_LOAD", file);
		ViewScrapeableFile view = fileView(file);
		edt(() -> view.txtURL.setText("http://127.0.0.1:" + site.getAddress().getPort() + "/products.html"));
		// Leaving the field is what the later check file.getURL relies on to see the typed URL in
		// the file.
		leave(view.txtURL);
		run(session);
		// The file is loaded again after the run so that its pane holds the new response before
		// the Last Response tab is shown.
		send("LOAD_OBJECT", "OBJECT_TO_LOAD", file);
		showTab(view, "Last Response");
		return file;
	}

	/** Selects the file pane's tab, as clicking it does. */
	private static void showTab(ViewScrapeableFile view, String title) throws Exception
	{
		javax.swing.JTabbedPane tabs = field(view, "tpMain");
		edt(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
	}

	private static void run(ScrapingSession session) throws Exception
	{
		// Unlike NavigationActionsTabTest.run, the log is not cleared. The only caller,
		// scrapedFile, passes a session it has just made and runs it once.
		send("RUN_SCRAPING_SESSION", "SCRAPINGSESSION", session);
		JTextComponent log = ((ViewScrapingSession) viewOf(session)).getTextComponentToSearch();
		assertTrue(waitFor(30, () -> log.getText().contains("finished")));
	}

	private static ViewScrapeableFile fileView(ScrapeableFile file)
	{
		return (ViewScrapeableFile) controller.getChildController(String.valueOf(file.getScrapingSession().hashCode()))
				.getChildController(String.valueOf(file.hashCode())).getView();
	}

	/** Selects the first occurrence of the text in the component. */
	private static void select(JTextComponent component, String text) throws Exception
	{
		edt(() -> {
			// The whole document text is searched, and the first match is selected. The assertion
			// message shows the content when the text is absent.
			String content = component.getDocument().getText(0, component.getDocument().getLength());
			int start = content.indexOf(text);
			assertTrue(content, start >= 0);
			component.select(start, start + text.length());
		});
	}

	/** Generates a pattern from the text selected in the last response, as its popup does. */
	private static ExtractorPattern generatePattern(ScrapeableFile file, String selected) throws Exception
	{
		ViewScrapeableFile view = fileView(file);
		select(view.txtScrapedData, selected);
		JMenuItem item = field(view, "mniGeneratePattern");
		edt(() -> item.doClick(0));
		ExtractorPattern newest = null;
		// The new pattern is the one with the highest sequence, since generated patterns get
		// rising sequences; patternsAreResequencedAndDeleted sees the first at 2 once the second
		// is moved to 1.
		for (Iterator i = file.getExtractorPatternsIterator(); i.hasNext();)
		{
			ExtractorPattern pattern = (ExtractorPattern) i.next();
			if (newest == null || pattern.getSequence() > newest.getSequence())
			{
				newest = pattern;
			}
		}
		return newest;
	}

	/** Makes a token of the selected pattern text in the token editor, closed with Enter. */
	private static void makeToken(Object owner, JTextPane text, String selected, String identifier) throws Exception
	{
		select(text, selected);
		// owner is either a pattern view or a sub-pattern panel, and each has an item of this
		// name.
		JMenuItem item = field(owner, "mniGeneratePattern");
		// The token editor opens from a mouse press dispatched on that item.
		edt(() -> item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false)));
		ViewExtractorPattern.TokenEditor editor = window(ViewExtractorPattern.TokenEditor.class);
		JTextField txtIdentifier = field(editor, "txtIdentifier");
		edt(() -> {
			txtIdentifier.setText(identifier);
			// Runs the Enter binding of the editor's root pane. This closes the editor and
			// replaces the selection with the token, so Apple becomes ~@NAME@~.
			editor.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
					.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, ""));
		});
	}

	/** The records the data set window shows after the button, which closes again. */
	private static JTable testInto(JButton button) throws Exception
	{
		edt(() -> button.doClick(0));
		DataSetFrame frame = window(DataSetFrame.class);
		assertNotNull(frame);
		// The first table in the frame that has rows holds the records. It is still readable after
		// the frame is disposed.
		JTable table = find(frame, JTable.class, t -> t.getRowCount() > 0);
		edt(() -> frame.dispose());
		return table;
	}

	private static String column(JTable table, String name)
	{
		StringBuilder values = new StringBuilder();
		for (int row = 0; row < table.getRowCount(); row++)
		{
			// Values are joined with spaces in row order and trimmed, for example "Apple Banana
			// Cherry". getColumnIndex throws IllegalArgumentException if no column has that name.
			values.append(table.getValueAt(row, table.getColumnModel().getColumnIndex(name))).append(' ');
		}
		return values.toString().trim();
	}

	@Test
	public void fileIsEditedAndItsLastRequestAndResponseShown() throws Exception
	{
		ScrapeableFile file = scrapedFile();
		ViewScrapeableFile view = fileView(file);
		assertTrue(file.getURL().endsWith("/products.html"));

		JTextField txtName = field(view, "txtName");
		edt(() -> txtName.setText("Products"));
		leave(txtName);
		assertEquals("Products", file.getName());

		assertTrue(view.txtScrapedData.getText(), view.txtScrapedData.getText().contains("Banana"));
		showTab(view, "Last Request");
		JTextComponent request = field(view, "txtLastRequest");
		// Only the path goes on the request line, so it starts "GET /products.html HTTP/1.1".
		assertTrue(request.getText(), request.getText().startsWith("GET /products.html HTTP/1.1"));

		send("SAVE");
		// After SAVE the database holds the new name; the session's only file is the first row.
		ResultSet rs = BScrapingSession.getScrapeableFilesBasicForScrapingSessionID(file.getScrapingSession().getID());
		assertTrue(rs.next());
		assertEquals("Products", rs.getString("name"));
		DataMain.closeResultSet(rs);
	}

	@Test
	public void patternFromSelectedTextWithAnEditedTokenIsTestedIntoTheDataSetWindow() throws Exception
	{
		ScrapeableFile file = scrapedFile();
		ExtractorPattern pattern = generatePattern(file, "<td class=\"name\">Apple</td>");
		ViewExtractorPattern patternView = (ViewExtractorPattern) pattern.getView();
		assertEquals("<td class=\"name\">Apple</td>", pattern.getPatternText());

		makeToken(patternView, patternView.txtPattern, "Apple", "NAME");
		assertEquals("<td class=\"name\">~@NAME@~</td>", pattern.getPatternText());

		JTable records = testInto(patternView.btnApplyPatternToLastScrapedData);
		// One record per table row: three names, in page order.
		assertEquals("Apple Banana Cherry", column(records, "NAME"));

		send("SAVE");
		// Saving has to write the token with its identifier, which is read here by the pattern's
		// ID.
		ResultSet rs = BScrapingSession.getExtractorPatternTokens(pattern.getID());
		assertTrue(rs.next());
		assertEquals("NAME", rs.getString("identifier"));
		DataMain.closeResultSet(rs);
	}

	@Test
	public void tokenEditorOpensFromADoubleClickOnTheTokenAndKeepsItsDelimiters() throws Exception
	{
		ScrapeableFile file = scrapedFile();
		ExtractorPattern pattern = generatePattern(file, "<td class=\"name\">Apple</td>");
		ViewExtractorPattern patternView = (ViewExtractorPattern) pattern.getView();
		makeToken(patternView, patternView.txtPattern, "Apple", "NAME");

		// a double-click inside the token's name, as the user's mouse makes it
		JTextPane text = patternView.txtPattern;
		edt(() -> {
			// Offset indexOf("NAME") + 2 falls between "NA" and "ME". The point used is the middle
			// of that character's line.
			java.awt.Rectangle at = text.modelToView(text.getDocument().getText(0, text.getDocument().getLength()).indexOf("NAME") + 2);
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
			{
				// All three events carry a click count of 2, and only the press has button 1 held
				// down, as a real double-click does.
				text.dispatchEvent(new MouseEvent(text, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
						at.x, at.y + at.height / 2, 2, false, MouseEvent.BUTTON1));
			}
		});
		ViewExtractorPattern.TokenEditor editor = window(ViewExtractorPattern.TokenEditor.class);
		assertNotNull(editor);
		JTextField txtIdentifier = field(editor, "txtIdentifier");
		// The editor opens showing the token's current identifier. Renaming it to FRUIT rewrites
		// both the pattern text and token 1.
		assertEquals("NAME", txtIdentifier.getText());
		edt(() -> {
			txtIdentifier.setText("FRUIT");
			editor.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
					.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, ""));
		});
		assertEquals("<td class=\"name\">~@FRUIT@~</td>", pattern.getPatternText());
		assertEquals("FRUIT", pattern.getExtractorPatternToken(1).getIdentifier());
	}

	@Test
	public void subPatternGeneratedFromAHighlightedRecordIsTested() throws Exception
	{
		ScrapeableFile file = scrapedFile();
		ViewScrapeableFile view = fileView(file);
		ExtractorPattern row = generatePattern(file, "<tr class=\"item\">");
		ViewExtractorPattern rowView = (ViewExtractorPattern) row.getView();
		// The generated row pattern is rewritten to wrap each row's content in a DATARECORD token,
		// so that each row is one record.
		edt(() -> rowView.txtPattern.setText("<tr class=\"item\">~@DATARECORD@~</tr>"));
		leave(rowView.txtPattern);
		edt(() -> rowView.btnHighlightExtractedData.doClick(0));
		assertTrue(waitFor(10, () -> {
			try
			{
				// The wait ends when the file pane's current pattern view is this row pattern's
				// view.
				return field(view, "vExtractorPattern") == rowView;
			}
			catch (Exception e)
			{
				return false;
			}
		}));
		// An empty task, so that events already queued on the event thread are handled before the
		// text is selected.
		edt(() -> { });

		select(view.txtScrapedData, "<td class=\"price\">$0.50</td>");
		JMenuItem item = field(view, "mniGenerateSubPattern");
		edt(() -> item.doClick(0));
		assertEquals(1, row.getSubExtractorPatterns().size());

		ViewExtractorPattern.SubExtractorPatternPanel panel = find(rowView.getRenderer(), ViewExtractorPattern.SubExtractorPatternPanel.class, p -> true);
		JTextPane txtSubPattern = field(panel, "txtSubPattern");
		makeToken(panel, txtSubPattern, "$0.50", "COST");
		// COST belongs to the sub-pattern, so the row pattern itself has no token of that name.
		assertNull(row.getExtractorPatternToken("COST"));
		JTable records = testInto(field(panel, "btnApplySubPatternToLastScrapedData"));
		// The sub-pattern runs inside each row record and gives one price per row.
		assertEquals("$1.20 $0.50 $3.75", column(records, "COST"));

		// The same through the sub-pattern message the pattern's controller answers.
		AppEvent ape = new AppEvent("APPLY_SUBPATTERN_TO_LAST_SCRAPED_DATA");
		ape.setData("SUB_EXTRACTORPATTERN", row.getSubExtractorPatterns().iterator().next());
		edt(() -> rowView.getController().handleAppEvent(ape));
		assertEquals(3, ((DataSet) ape.getData("EXTRACTED_DATA")).getNumDataRecords());
	}

	@Test
	public void patternsAreResequencedAndDeleted() throws Exception
	{
		ScrapeableFile file = scrapedFile();
		ExtractorPattern first = generatePattern(file, "Apple");
		ExtractorPattern second = generatePattern(file, "Banana");
		ViewExtractorPattern secondView = (ViewExtractorPattern) second.getView();
		// Moving the second pattern to sequence 1 pushes the first to 2.
		edt(() -> secondView.txtSequence.setText("1"));
		leave(secondView.txtSequence);
		assertEquals(1, second.getSequence());
		assertEquals(2, first.getSequence());

		// Deleting the second leaves one pattern, and the first closes the gap back to sequence 1.
		edt(() -> secondView.btnDeleteExtractorPattern.doClick(0));
		assertEquals(1, file.getNumExtractorPatterns());
		assertEquals(1, first.getSequence());
	}

	@Test
	public void fileIsCopiedAndPastedIntoItsSession() throws Exception
	{
		ScrapeableFile file = scrapedFile();
		edt(() -> fileView(file).btnCopy.doClick(0));
		send("PASTE_SCRAPEABLE_FILE", "SCRAPINGSESSION", file.getScrapingSession(), "SCRAPEABLEFILE", com.garvotra.util.Clipboard.get());
		ScrapeableFile copy = file.getScrapingSession().getScrapeableFile("Copy of " + file.getName());
		assertNotNull(copy);
		assertEquals(file.getURL(), copy.getURL());
		// The copy goes after the original, which is sequence 1 as the session's only file.
		assertEquals(2, copy.getSequence());
	}

	@Test
	public void sessionStopsAtABreakpointAndResumes() throws Exception
	{
		Script script = (Script) send("ADD_NEW_SCRIPT").getData("SCRIPT");
		JTextComponent text = ((ViewScript) viewOf(script)).getTextComponentToSearch();
		// The script stores STAGE and then pauses the run. Its instance runs before the session
		// begins, so the pause comes before any file.
		edt(() -> text.setText("session.setVariable(\"STAGE\", \"paused\"); session.breakpoint();"));
		leave(text);
		ScrapingSession session = (ScrapingSession) send("ADD_NEW_SCRAPINGSESSION").getData("SCRAPINGSESSION");
		session.getScriptInstances().addScriptInstance(new ScriptInstance(script, ScriptInstance.WHENTORUN_BEFORE_SCRAPINGSESSION_BEGINS, 1, true));

		send("RUN_SCRAPING_SESSION", "SCRAPINGSESSION", session);
		BreakpointFrame breakpoint = window(BreakpointFrame.class);
		assertNotNull(breakpoint);
		JTable variables = field(breakpoint, "tblSessionVariables");
		// Row 0 is STAGE, the only variable set, and column 1 holds its value.
		assertEquals("paused", variables.getValueAt(0, 1));
		// A paused session still counts as running until play is pressed.
		assertTrue(session.isRunning());

		edt(() -> ((JButton) field(breakpoint, "btnPlay")).doClick(0));
		JTextComponent log = ((ViewScrapingSession) viewOf(session)).getTextComponentToSearch();
		assertTrue(waitFor(30, () -> log.getText().contains("finished")));
		edt(() -> breakpoint.dispose());
	}

	@Test
	public void findAndReplaceInAScript() throws Exception
	{
		Script script = (Script) send("ADD_NEW_SCRIPT").getData("SCRIPT");
		ViewScript view = (ViewScript) viewOf(script);
		JTextComponent text = view.getTextComponentToSearch();
		edt(() -> text.setText("one two one"));

		edt(() -> view.displayFindBox());
		FindDialog find = window(FindDialog.class);
		edt(() -> {
			find.txtFind.setText("one");
			find.txtReplace.setText("three");
			// Replace All on "one two one" gives "three two three".
			find.btnReplaceAll.doClick(0);
			find.setVisible(false);
		});
		assertEquals("three two three", text.getText());
	}

	@Test
	public void lastRequestIsComparedWithAProxyTransaction() throws Exception
	{
		ScrapeableFile file = scrapedFile();
		HTTPTransaction transaction = new HTTPTransaction(-1);
		// The transaction's private request field is set by reflection to a raw request whose
		// query is page=2.
		Field request = HTTPTransaction.class.getDeclaredField("request");
		request.setAccessible(true);
		request.set(transaction, new HTTPRequest("GET /products.html?page=2 HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: curl\r\n\r\n"));

		send("COMPARE_LAST_REQUEST_AND_HTTP_TRANSACTION", "SCRAPEABLEFILE", file, "HTTPTRANSACTION", transaction);
		ScrapeableFileHTTPTransactionComparer comparer = window(ScrapeableFileHTTPTransactionComparer.class);
		assertNotNull(comparer);
		JTable proxyParameters = field(comparer, "tblParameterURLProxyTransaction");
		// The comparer splits the proxy request's query into rows of name and value, so page=2
		// shows as "page" and "2" in row 0.
		assertEquals("page", proxyParameters.getValueAt(0, 0));
		assertEquals("2", proxyParameters.getValueAt(0, 1));
		edt(() -> comparer.dispose());
	}
}
