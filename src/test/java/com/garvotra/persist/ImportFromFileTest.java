/*
 * Drives ScrapingSessionManager.importFromFile directly with three bad inputs, checking the
 * exception type or message each one gives. It then fills the working directory's import folder
 * with a renamed session export, a malformed file and a script exported through ModelScript, and
 * runs General.doFullHotSwapFromFiles over them. Set-up points the program at the current
 * directory and starts the database through PersistFixture, and tear-down closes the connection.
 */
package com.garvotra.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvotra.hmvc.AppEvent;
import com.garvotra.model.ModelScript;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptManager;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.exolab.castor.xml.MarshalException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Import from a file: the failures (a malformed export, a file that holds neither a session nor a
 * script, a missing file) and the import folder, where session and script exports are imported
 * and a malformed file is dropped.
 */
public class ImportFromFileTest {

	/**
	 * Session name inside both malformed files; the test checks that no session with this name is
	 * registered after each failed import.
	 */
	private static final String BROKEN = "Persist broken " + PersistFixture.RUN;

	@BeforeClass
	public static void setUp() throws Exception {
		PersistFixture.startProgramData();
	}

	@AfterClass
	public static void tearDown() {
		DataMain.closeConnection();
	}

	/**
	 * Missing parent directories are created first, so bad/ need not exist; the content is written
	 * as UTF-8 and the same file is returned for chaining.
	 */
	private static File write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void badFilesAreRefusedWithTheirError() throws Exception {
		ScrapingSessionManager manager = ScrapingSessionManager.getInstance();
		// The name element inside scrapeable-file is closed by a scrapeable-file end tag, so the
		// XML is not well formed and a MarshalException is expected.
		File malformed = write(new File("bad/malformed.xml"),
				"<?xml version=\"1.0\"?>\n<scraping-session><name>" + BROKEN + "</name><scrapeable-file><name>x</scrapeable-file>");
		try {
			manager.importFromFile(malformed, null, false);
			fail("a malformed file was imported");
		}
		catch (MarshalException me) {
			assertNotNull(me.getMessage());
		}
		// A failed parse must leave nothing registered under the session's name.
		assertNull(manager.getScrapingSession(BROKEN));

		// Well-formed XML whose root is neither a session nor a script, so parsing succeeds and
		// the fixed message below is the one checked.
		File other = write(new File("bad/other.xml"), "<?xml version=\"1.0\"?>\n<something><name>x</name></something>");
		try {
			manager.importFromFile(other, null, false);
			fail("a file without a session or script was imported");
		}
		catch (Exception e) {
			assertEquals("The file does not contain a valid scraping session or script.", e.getMessage());
		}

		try {
			// Nothing is written at this path, so opening fails and the message must name the
			// file.
			manager.importFromFile(new File("bad/missing.xml"), null, false);
			fail("a missing file was imported");
		}
		catch (FileNotFoundException fnfe) {
			assertTrue(fnfe.getMessage(), fnfe.getMessage().contains("missing.xml"));
		}
	}

	@Test
	public void importFolderTakesExportsAndDropsAMalformedFile() throws Exception {
		File good = PersistFixture.export(PersistFixture.buildAndSaveSession(), new File("import-good.xml"));
		// Read and written back as ISO-8859-1, which maps each byte to one char and back, so any
		// non-ASCII bytes pass through the replace unchanged; the new name keeps the imported
		// session apart from the one buildAndSaveSession registered.
		String renamed = new String(Files.readAllBytes(good.toPath()), "ISO-8859-1")
				.replace("<name>" + PersistFixture.SESSION + "</name>", "<name>" + PersistFixture.SESSION + " copy</name>");
		File importDir = new File(General.WORKING_DIR + "import");
		Files.write(new File(importDir, "good.xml").toPath(), renamed.getBytes("ISO-8859-1"));
		// No closing tags at all, so this file cannot be parsed; the empty-folder check below
		// shows it is still removed.
		write(new File(importDir, "malformed.xml"), "<scraping-session><name>" + BROKEN + "</name><scrapeable-file>");
		// A script exported as the workbench exports it (ModelScript).
		Script script = new Script("Persist exported script " + PersistFixture.RUN);
		script.setLanguage(Script.LANGUAGE_JAVASCRIPT);
		script.setScriptText("var a = 1;\n\tsession.log(a);");
		ModelScript model = new ModelScript();
		// The model must hold the script from LOAD_SCRIPT before EXPORT_SCRIPT can write it to the
		// import folder.
		model.handleAppEvent(new AppEvent("LOAD_SCRIPT", "OBJECT_TO_LOAD", script));
		model.handleAppEvent(new AppEvent("EXPORT_SCRIPT", "FILE_TO_SAVE_TO", new File(importDir, "script.xml")));
		assertTrue(new File(importDir, "script.xml").exists());

		// After this call the folder must be empty, the renamed session registered, the broken one
		// absent, and the script stored with a positive ID and its tab and newline kept.
		General.doFullHotSwapFromFiles();

		assertEquals(0, importDir.list().length);
		assertNotNull(ScrapingSessionManager.getInstance().getScrapingSession(PersistFixture.SESSION + " copy"));
		assertNull(ScrapingSessionManager.getInstance().getScrapingSession(BROKEN));
		Script imported = ScriptManager.getScript(script.getName());
		assertEquals(Script.LANGUAGE_JAVASCRIPT, imported.getLanguage());
		assertEquals("var a = 1;\n\tsession.log(a);", imported.getScriptText());
		assertTrue(imported.getID() > 0);
	}
}
