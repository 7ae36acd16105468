package com.garvotra.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvotra.scraper.ScrapingSession;
import com.garvotra.util.DataMain;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A scraping session and everything hanging off it, saved as the workbench saves it, is the same
 * after the database and the program are restarted; large fields are blanked on exit.
 */
public class SaveLoadRestartTest {

	@BeforeClass
	public static void setUp() throws Exception {
		PersistFixture.startProgramData();
	}

	@AfterClass
	public static void tearDown() {
		DataMain.closeConnection();
	}

	@Test
	public void sessionSurvivesARestartWithEveryField() throws Exception {
		ScrapingSession session = PersistFixture.buildAndSaveSession();
		File before = PersistFixture.export(session, new File("restart-before.xml"));
		// A response kept in the database, as with SaveLargeFields=true, is blanked when the program exits.
		DataMain.executePreparedUpdate("UPDATE scrapeablefile SET lastrequest=?, lastscrapeddata=? WHERE scrapingsessionid=?",
				"GET /search", "<html>result</html>", session.getID());

		// Database and program restart: the database shuts down with this connection, the child
		// program starts it again, loads the session from it and runs the dump script.
		DataMain.closeConnection();
		new File("dump.xml").delete();
		String output = PersistFixture.runProgram(new File("."), "-s", PersistFixture.DUMP_SCRIPT);

		assertTrue(output, new File("dump.xml").exists());
		assertEquals(PersistFixture.canonicalExport(before), PersistFixture.canonicalExport(new File("dump.xml")));
		String dump = PersistFixture.read(new File("dump.txt"));
		assertTrue(dump, dump.contains("session folder=Persist sub-folder " + PersistFixture.RUN + "/Persist folder " + PersistFixture.RUN));
		assertTrue(dump, dump.contains("script folder=Persist folder " + PersistFixture.RUN));

		DataMain.startHypersonic();
		java.sql.ResultSet rs = DataMain.executePreparedSelect("SELECT lastrequest, lastscrapeddata FROM scrapeablefile WHERE scrapingsessionid=?", session.getID());
		int rows = 0;
		while (rs.next()) {
			rows++;
			assertEquals(null, rs.getString(1));
			assertEquals(null, rs.getString(2));
		}
		DataMain.closeResultSet(rs);
		assertEquals(2, rows);
	}
}
