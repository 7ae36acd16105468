/*
 * Drives the workbench end to end through the shared Workbench harness: the class setup starts it
 * once together with a loopback HTTP server serving one fixed page, and each test then sends
 * events, clicks menu items or edits view fields before reading back model objects, database rows
 * or the option-pane texts the answering thread collected. All tests share one running workbench
 * and one database, so created names carry a nanosecond suffix. Each test starts with yes as the
 * answer and an empty message list. Answers a test sets are picked up by the harness's answerer,
 * which polls showing dialogs every tenth of a second.
 */
package com.garvotra.view;

import static com.garvotra.view.Workbench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garvotra.Settings;
import com.garvotra.business.BFolder;
import com.garvotra.business.BScrapingSession;
import com.garvotra.common.help.HelpButton;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.model.Folder;
import com.garvotra.model.FolderManager;
import com.garvotra.model.RegularExpression;
import com.garvotra.model.RegularExpressionManager;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptManager;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;
import com.garvotra.view.languagesupport.ScriptCompletionProvider;

import com.sun.net.httpserver.HttpServer;

import example.vendor.updates.UpdateServer;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.fife.ui.autocomplete.Completion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenTypes;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workbench's jobs, each through the handlers its menus, tree and panes call (AppEvents to
 * the main-frame controller, clicks on its menu items and buttons), with saved objects checked
 * in the database a restart reads. Needs a display (CI: xvfb-run).
 */
public class WorkbenchTest
{
	private static HttpServer site;

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		// When the display is headless, start's assumption fails here, and JUnit then skips every
		// test in the class.
		start();
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets status 200 and the same page, so "/index.html" and any other path return
		// identical bodies; passing body.length sends a fixed content length.
		site.createContext("/", exchange -> {
			byte[] body = "<html><body><p>Apple</p></body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			// Closing the exchange ends the response; the client would otherwise keep waiting for
			// more of it.
			exchange.close();
		});
		site.start();
	}

	@AfterClass
	public static void tearDownClass()
	{
		// site is still null when the headless assumption stopped setUpClass before the server was
		// made, and JUnit still runs this method.
		if (site != null)
		{
			// A delay of 0 stops the server at once, without waiting for open exchanges.
			site.stop(0);
		}
	}

	@Before
	public void answerYes()
	{
		// answer is static and some tests change it to no, closed or cancel; resetting it keeps a
		// later test from inheriting that answer.
		answer = JOptionPane.YES_OPTION;
		// Cleared so that messages.get(0) in a test is the first pane that test caused.
		messages.clear();
	}

	/**
	 * Gives names that differ across tests sharing one database, e.g. "Folder 81234567890123".
	 */
	private static String unique(String name)
	{
		return name + " " + System.nanoTime();
	}

	/**
	 * Reads the "name" column of every row, so duplicate names collapse into one entry, and closes
	 * the result set once it is exhausted.
	 */
	private static Set<String> names(ResultSet rs) throws Exception
	{
		Set<String> names = new HashSet<String>();
		while (rs.next())
		{
			names.add(rs.getString("name"));
		}
		DataMain.closeResultSet(rs);
		return names;
	}

	private static JTree tree()
	{
		// Takes the first JTree found depth first under the frame; the tests treat it as the main
		// project tree.
		return find(frame, JTree.class, t -> true);
	}

	/** Renames a node in place, as typing over it in the tree does. */
	private static void renameInTree(Object node, String name) throws Exception
	{
		CustomTree tree = (CustomTree) tree();
		// All steps run in one event-thread task so the editor that startEditingAtPath opens still
		// exists when its text field is looked up under the tree.
		edt(() -> {
			TreePath path = tree.getTreePathForObject(node);
			tree.setSelectionPath(path);
			tree.startEditingAtPath(path);
			find(tree, JTextField.class, f -> true).setText(name);
			// stopEditing commits the typed text as pressing Enter would; when the name is refused
			// the node keeps its old name, as the folder test checks.
			tree.stopEditing();
		});
	}

	@Test
	public void mainWindowOpensWithTheTreeAndTheSavedDivider() throws Exception
	{
		assertTrue(frame.isShowing());
		assertTrue(frame.getTitle(), frame.getTitle().contains("enterprise edition"));
		// The test expects the model's root to be a TreeSet.
		assertTrue(tree().getModel().getRoot() instanceof java.util.TreeSet);
		// 260 is the DividerLocation value that start() puts into the settings before the frame is
		// built.
		assertEquals(260, find(frame, JSplitPane.class, p -> true).getDividerLocation());

		// What an earlier run saved is in the tree, the folder holding the manager's session.
		Folder folder = FolderManager.getFolderByName(SAVED_FOLDER);
		TreeModel model = tree().getModel();
		// getIndexOfChild returns -1 when the folder is not a child of the root.
		assertTrue(model.getIndexOfChild(model.getRoot(), folder) >= 0);
		assertEquals(1, model.getChildCount(folder));
		// assertSame asks for the very object the manager holds, not an equal one.
		assertSame(ScrapingSessionManager.getInstance().getScrapingSession(SAVED_SESSION), model.getChild(folder, 0));
	}

	@Test
	public void foldersAreCreatedRenamedCheckedDeletedAndSaved() throws Exception
	{
		// send returns the event it dispatched, so data the handler stored under "FOLDER" yields
		// the new folder.
		Folder folder = (Folder) send("ADD_NEW_FOLDER").getData("FOLDER");
		String name = unique("Folder");
		renameInTree(folder, name);
		assertEquals(name, folder.getName());

		Folder other = (Folder) send("ADD_NEW_FOLDER").getData("FOLDER");
		String otherName = other.getName();
		// Tries the name the first folder already has; the answerer records the refusal text and
		// the name stays.
		renameInTree(other, name);
		assertEquals("a duplicate name is refused", otherName, other.getName());
		assertTrue(messages.toString(), messages.contains("Sorry, a folder with that name already exists."));
		// A name containing a slash is refused too, again leaving the old name.
		renameInTree(other, "a/b");
		assertEquals(otherName, other.getName());

		// The query below reads the folder table as a restart would, so the folder must be saved
		// first.
		send("SAVE");
		assertTrue(names(BFolder.getTopLevelFolders()).contains(name));

		// Both folders are deleted so the shared database does not keep them; any confirming pane
		// is answered yes.
		send("HANDLE_DELETE_ITEM", "ITEM_TO_DELETE", folder);
		send("HANDLE_DELETE_ITEM", "ITEM_TO_DELETE", other);
		send("SAVE");
		assertNull(FolderManager.getFolderByName(name));
		assertFalse(names(BFolder.getTopLevelFolders()).contains(name));
	}

	@Test
	public void scriptsAndSessionsMoveIntoAFolderByDragAndDrop() throws Exception
	{
		Folder folder = (Folder) send("ADD_NEW_FOLDER").getData("FOLDER");
		renameInTree(folder, unique("Target"));
		Script script = (Script) send("ADD_NEW_SCRIPT").getData("SCRIPT");
		ScrapingSession session = (ScrapingSession) send("ADD_NEW_SCRAPINGSESSION").getData("SCRAPINGSESSION");

		CustomTree tree = (CustomTree) tree();
		// The first selection listener is cast to ViewTree, whose dragEnter and drop handlers are
		// called directly below.
		ViewTree viewTree = (ViewTree) tree.getTreeSelectionListeners()[0];
		for (Object dragged : new Object[] { script, session })
		{
			// The press inside the dragged row (5 pixels in from its corner) selects it; dragEnter
			// and setDragging(true) then mark a drag in progress, selecting the folder makes it
			// the target, and drop(null) completes the move.
			edt(() -> {
				java.awt.Rectangle row = tree.getRowBounds(tree.getRowForObject(dragged));
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, row.x + 5, row.y + 5, 1, false));
				viewTree.dragEnter(null);
				tree.setDragging(true);
				tree.setSelectionPath(tree.getTreePathForObject(folder));
				viewTree.drop(null);
			});
		}
		assertEquals(folder, script.getFolder());
		assertEquals(folder, session.getFolder());

		send("SAVE");
		// The saved script row's folderid column must hold the target folder's ID.
		ResultSet rs = BScrapingSession.getScript(script.getName());
		assertTrue(rs.next());
		assertEquals(folder.getID(), rs.getInt("folderid"));
		DataMain.closeResultSet(rs);
	}

	@Test
	public void deleteKeyDeletesTheSelectedNodeNotTheOneLastClicked() throws Exception
	{
		Script clicked = (Script) send("ADD_NEW_SCRIPT").getData("SCRIPT");
		Script selected = (Script) send("ADD_NEW_SCRIPT").getData("SCRIPT");
		CustomTree tree = (CustomTree) tree();
		// The press records one script as clicked while the selection then moves to the other, so
		// the key handler can only pick the right node by reading the selection.
		edt(() -> {
			java.awt.Rectangle row = tree.getRowBounds(tree.getRowForObject(clicked));
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, row.x + 5, row.y + 5, 1, false));
			// then the arrow keys move the selection on, and Delete is pressed
			tree.setSelectionPath(tree.getTreePathForObject(selected));
			for (java.awt.event.KeyListener listener : tree.getKeyListeners())
			{
				// The Delete key event goes straight to every key listener of the tree, as a real
				// key press would.
				listener.keyPressed(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			}
		});
		assertNotNull(ScriptManager.getScript(clicked.getName()));
		assertNull(ScriptManager.getScript(selected.getName()));
	}

	@Test
	public void sessionTabsAreEditedRenamedAndSaved() throws Exception
	{
		ScrapingSession session = (ScrapingSession) send("ADD_NEW_SCRAPINGSESSION").getData("SCRAPINGSESSION");
		// viewOf looks up the child controller keyed by the session's hash code.
		ViewScrapingSession view = (ViewScrapingSession) viewOf(session);

		String name = unique("Edited");
		JTextField txtName = field(view, "txtName");
		edt(() -> txtName.setText(name));
		// Edits reach the session through focus-lost listeners, so each setText is followed by
		// leave.
		leave(txtName);
		JTextArea txtNotes = field(view, "txtNotes");
		edt(() -> txtNotes.setText("notes kept"));
		leave(txtNotes);
		JTextField txtMaxHTTPRequests = field(view, "txtMaxHTTPRequests");
		edt(() -> txtMaxHTTPRequests.setText("4"));
		leave(txtMaxHTTPRequests);
		JCheckBox jcbUseStrictMode = field(view, "jcbUseStrictMode");
		// doClick(0) fires the action listeners without a visible press delay.
		edt(() -> jcbUseStrictMode.doClick(0));

		assertEquals(name, session.getName());
		assertEquals("notes kept", session.getNotes());
		assertEquals(4, session.getMaxHTTPRequests());
		// Compared with the box's own state because the test does not assume which state it
		// started in.
		assertEquals(jcbUseStrictMode.isSelected(), session.getUseStrictMode());

		// Setting 0 checks the lower bound; the session must keep 4.
		edt(() -> txtMaxHTTPRequests.setText("0"));
		leave(txtMaxHTTPRequests);
		assertEquals("a value below 1 is refused", 4, session.getMaxHTTPRequests());

		send("SAVE");
		ResultSet rs = BScrapingSession.getAllScrapingSessions();
		boolean found = false;
		while (rs.next())
		{
			if (name.equals(rs.getString("name")))
			{
				found = true;
				assertEquals(4, rs.getInt("max_http_requests"));
				assertEquals("notes kept", rs.getString("notes"));
			}
		}
		DataMain.closeResultSet(rs);
		assertTrue(found);
	}

	@Test
	public void sessionRunFromTheTreeLogsInColour() throws Exception
	{
		ScrapingSession session = (ScrapingSession) send("ADD_NEW_SCRAPINGSESSION").getData("SCRAPINGSESSION");
		// The new scrapeable file comes back under "SCRAPEABLEFILE" in the event data.
		ScrapeableFile page = (ScrapeableFile) send("ADD_SCRAPEABLEFILE", "SCRAPING_SESSION", session).getData("SCRAPEABLEFILE");
		page.setURL("http://127.0.0.1:" + site.getAddress().getPort() + "/index.html");
		ScrapeableFile broken = (ScrapeableFile) send("ADD_SCRAPEABLEFILE", "SCRAPING_SESSION", session).getData("SCRAPEABLEFILE");
		// This URL holds two '#' characters, which the run is expected to log in red with "only
		// one # symbol".
		broken.setURL("http://127.0.0.1:" + site.getAddress().getPort() + "/a#b#c");

		send("RUN_SCRAPING_SESSION", "SCRAPINGSESSION", session);
		JTextComponent log = ((ViewScrapingSession) viewOf(session)).getTextComponentToSearch();
		// The run proceeds without blocking this thread, so the log is polled every 100 ms for up
		// to 30 seconds until it contains "finished".
		assertTrue(waitFor(30, () -> log.getText().contains("finished")));

		String html = log.getText();
		// The log text is HTML; the start line must be blue and the error red.
		assertTrue(html, html.contains("color=\"blue\"") && html.contains("Running scraping session"));
		assertTrue(html, html.contains("color=\"red\"") && html.contains("only one # symbol"));
	}

	@Test
	public void scriptIsEditedWithHighlightingAndCompletionAndRuns() throws Exception
	{
		Script script = (Script) send("ADD_NEW_SCRIPT").getData("SCRIPT");
		ViewScript view = (ViewScript) viewOf(script);
		RSyntaxTextArea text = field(view, "txtScriptText");
		// A relative path, deleted first so a file left by an earlier run cannot satisfy the final
		// assertion.
		File output = new File("script-ran.txt");
		output.delete();

		// The text ends in "session." so that, with the caret at the end, completions are asked
		// for members after that dot.
		edt(() -> text.setText("new java.io.FileWriter(\"script-ran.txt\").append(\"ran\").close();\nsession."));
		leave(text);
		assertEquals(text.getText(), script.getScriptText());

		// The token maker is shared with painting on the event thread, so it is asked there too.
		Object[] token = new Object[2];
		edt(() -> {
			Token first = text.getTokenListForLine(0);
			token[0] = first.getLexeme();
			token[1] = first.getType();
		});
		assertEquals("new", token[0]);
		assertEquals(TokenTypes.RESERVED_WORD, token[1]);

		edt(() -> text.setCaretPosition(text.getDocument().getLength()));
		Set<String> completions = new HashSet<String>();
		// The provider reads the text before the caret set above, and getInputText gives each
		// completion's inserted text.
		for (Object completion : new ScriptCompletionProvider().getCompletions(text))
		{
			completions.add(((Completion) completion).getInputText());
		}
		assertTrue(completions.toString(), completions.contains("getName"));

		// Leaves only the single statement that writes "ran" into the file.
		edt(() -> text.setText("new java.io.FileWriter(\"script-ran.txt\").append(\"ran\").close();"));
		leave(text);
		edt(() -> view.btnRunScript.doClick(0));
		// The file is read as soon as the click returns, so the test relies on the run finishing
		// within the click.
		assertEquals("ran", new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void sessionIsExportedAndImportedIntoAFolder() throws Exception
	{
		ScrapingSession session = (ScrapingSession) send("ADD_NEW_SCRAPINGSESSION").getData("SCRAPINGSESSION");
		String name = unique("Exported");
		session.setName(name);
		send("ADD_SCRAPEABLEFILE", "SCRAPING_SESSION", session);
		File file = new File("exported.sss");
		file.delete();
		// The answerer approves this canonical file in the export chooser.
		fileToChoose = file.getCanonicalFile();
		send("EXPORT_SCRAPINGSESSION", "SCRAPING_SESSION", session);
		String exported = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(exported, exported.contains("<name>" + name + "</name>"));

		String importedName = unique("Imported");
		// Renaming the session inside the file lets the import be found by its own name, apart
		// from the exported one.
		Files.write(file.toPath(), exported.replace("<name>" + name + "</name>", "<name>" + importedName + "</name>").getBytes(StandardCharsets.UTF_8));
		Folder folder = (Folder) send("ADD_NEW_FOLDER").getData("FOLDER");
		renameInTree(folder, unique("Imports"));
		send("IMPORT_SCRAPING_SESSION_OR_SCRIPT", "FILE_TO_LOAD", file, "FOLDER", folder);

		ScrapingSession imported = null;
		for (Iterator i = folder.getChildrenIterator(); i.hasNext();)
		{
			Object child = i.next();
			// Children are matched by toString, which the test expects to be the session's name.
			if (child instanceof ScrapingSession && importedName.equals(child.toString()))
			{
				imported = (ScrapingSession) child;
			}
		}
		assertNotNull(imported);
		// One scrapeable file was added before export, so the imported session must have exactly
		// one.
		assertEquals(1, imported.getNumScrapeableFilesWithSequence());
		assertTrue("the import saves", names(BScrapingSession.getAllScrapingSessions()).contains(importedName));
	}

	@Test
	public void backupDatabaseFromTheFileMenu() throws Exception
	{
		menu("Backup Database");
		// The backup's confirmation pane is recorded by the answerer; its text carries the backup
		// directory after a fixed prefix.
		String message = messages.get(0);
		assertTrue(message, message.startsWith("Database backed up to: "));
		File backup = new File(message.substring("Database backed up to: ".length()));
		// The directory must contain the database's "ss.script" file.
		assertTrue(new File(backup, "ss.script").isFile());
	}

	@Test
	public void settingsAreEditedAndSaved() throws Exception
	{
		menu("Settings");
		SettingsFrame settings = window(SettingsFrame.class);
		JLabel label = find(settings, JLabel.class, l -> "Nickname:".equals(l.getText()));
		java.awt.Container row = label.getParent();
		// The nickname field is the component right after its label in the same parent, so this
		// relies on that layout order.
		JTextField nickname = (JTextField) row.getComponent(java.util.Arrays.asList(row.getComponents()).indexOf(label) + 1);
		// Kept to check that saving leaves a font the settings list lacks unchanged.
		String font = Settings.getProperties().getProperty("DefaultFont");
		edt(() -> nickname.setText("Tester"));
		click(settings, "Save");

		assertEquals("Tester", Settings.getProperties().getProperty("Nickname"));
		assertEquals("a font the list lacks is kept", font, Settings.getProperties().getProperty("DefaultFont"));
		// Read as ISO-8859-1, the encoding Properties.store uses for a byte stream.
		String file = new String(Files.readAllBytes(new File(General.WORKING_DIR + "resource/conf/screen-scraper.properties").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(file.contains("Nickname=Tester"));
	}

	@Test
	public void checkForUpdatesAsksTheUpdateServerThroughTheExternalProxy() throws Exception
	{
		// A temporary folder holds an update zip for version 9.9 and its notes; the update server
		// serves it on a free port and the proxy settings point at it.
		File folder = Files.createTempDirectory("updates").toFile();
		File zip = new File(folder, "update-9.9.zip");
		Files.write(zip.toPath(), "the update".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "update-9.9.txt").toPath(), "Adds a file".getBytes(StandardCharsets.UTF_8));
		HttpServer updates = UpdateServer.start(folder, 0);
		Settings.getProperties().setProperty("ExternalProxyHost", "127.0.0.1");
		Settings.getProperties().setProperty("ExternalProxyPort", String.valueOf(updates.getAddress().getPort()));
		try
		{
			// No declines the offered update, so the check only shows the offer with its version
			// and notes.
			answer = JOptionPane.NO_OPTION;
			send("CHECK_FOR_UPDATES");
			assertTrue(messages.toString(), messages.get(0).contains("Version 9.9 of ") && messages.get(0).contains("Adds a file"));
			// After the rename the only zip matches the running version, so the second check must
			// report no updates.
			zip.renameTo(new File(folder, "update-" + Settings.getProperties().getProperty("Version") + ".zip"));
			send("CHECK_FOR_UPDATES");
			assertTrue(messages.toString(), messages.get(1).contains("There are no updates"));
		}
		finally
		{
			// Runs even on failure, because the proxy settings are shared with every later test.
			Settings.getProperties().setProperty("ExternalProxyHost", "");
			Settings.getProperties().setProperty("ExternalProxyPort", "");
			updates.stop(0);
		}
	}

	@Test
	public void regularExpressionIsAddedInTheEditorAndSaved() throws Exception
	{
		menu("Edit regular expressions");
		RegularExpressionsEditor editor = window(RegularExpressionsEditor.class);
		click(editor, "Add Regular Expression");
		JTable table = find(editor, JTable.class, t -> true);
		String identifier = "PRICE" + System.nanoTime();
		edt(() -> {
			// The added expression is the table's last row; column 0 holds its identifier and
			// column 1 its pattern.
			int row = table.getRowCount() - 1;
			table.setValueAt(identifier, row, 0);
			table.setValueAt("\\$[0-9.]+", row, 1);
		});

		RegularExpression saved = null;
		// The manager is searched directly, so the table edit alone must have stored the
		// expression.
		for (Iterator i = RegularExpressionManager.getRegularExpressions().iterator(); i.hasNext();)
		{
			RegularExpression expression = (RegularExpression) i.next();
			if (identifier.equals(expression.getName()))
			{
				saved = expression;
			}
		}
		assertNotNull(saved);
		assertEquals("\\$[0-9.]+", saved.getExpression());
	}

	@Test
	public void aboutAndContextHelp() throws Exception
	{
		menu("About screen-scraper");
		AboutScreen about = window(AboutScreen.class);
		assertNotNull(find(about, JLabel.class, l -> String.valueOf(l.getText()).contains("not yet licensed")));

		ScrapingSession session = (ScrapingSession) send("ADD_NEW_SCRAPINGSESSION").getData("SCRAPINGSESSION");
		HelpButton help = find(((ViewScrapingSession) viewOf(session)).getRenderer(), HelpButton.class, b -> true);
		JPopupMenu popup = field(help, "helpPopup");
		// The popup's first item must equal the first line's text before the first '|'; the pipe
		// is escaped because split takes a regular expression.
		assertEquals(Files.readAllLines(new File("doc/contexts/scraping_session_general_tab_general.txt").toPath()).get(0).split("\\|")[0],
				((JMenuItem) popup.getComponent(0)).getText());
	}

	@Test
	public void closingTheBreakpointPromptWithoutAnAnswerKeepsTheSessionPaused() throws Exception
	{
		BreakpointFrame[] breakpoint = new BreakpointFrame[1];
		edt(() -> {
			// Built and initialised on the event thread with no session or controller behind it.
			breakpoint[0] = new BreakpointFrame(null, null);
			breakpoint[0].init();
		});
		Thread paused = new Thread(() -> breakpoint[0].pauseSession());
		paused.start();
		// pauseSession blocks its thread; the state WAITING shows it is parked until the prompt
		// below resolves.
		assertTrue(waitFor(5, () -> paused.getState() == Thread.State.WAITING));

		// The closing prompt gets the answer a pane closed without a choice gives.
		answer = JOptionPane.CLOSED_OPTION;
		edt(() -> breakpoint[0].dispatchEvent(new WindowEvent(breakpoint[0], WindowEvent.WINDOW_CLOSING)));
		assertTrue(messages.toString(), messages.get(0).contains("The session is still paused."));
		// The frame must stay showing, since it is the only way to resume the session.
		assertTrue("the frame that can resume the session stays", breakpoint[0].isShowing());

		answer = JOptionPane.YES_OPTION;
		edt(() -> breakpoint[0].dispatchEvent(new WindowEvent(breakpoint[0], WindowEvent.WINDOW_CLOSING)));
		// With yes the close proceeds and the paused thread must end within five seconds.
		paused.join(5000);
		assertFalse(paused.isAlive());
		assertFalse(breakpoint[0].isShowing());
	}

	@Test
	public void exitAsksToSaveAndCancelKeepsTheWorkbench() throws Exception
	{
		// Cancel at the save prompt keeps the frame open, which matters because JUnit does not fix
		// the order of tests.
		answer = JOptionPane.CANCEL_OPTION;
		menu("Exit");
		assertTrue(messages.toString(), messages.contains("Would you like to save before exiting?"));
		assertTrue(frame.isShowing());
	}
}
