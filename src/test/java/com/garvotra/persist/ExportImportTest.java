package com.garvotra.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvotra.util.DataMain;
import com.garvotra.util.FileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An exported scraping session, dropped into the import folder of a fresh working directory, is
 * imported when the program starts, and the program then loads the same objects from its new
 * database.
 */
public class ExportImportTest {

	@BeforeClass
	public static void setUp() throws Exception {
		PersistFixture.startProgramData();
	}

	@AfterClass
	public static void tearDown() {
		DataMain.closeConnection();
	}

	@Test
	public void exportedSessionImportsIntoAFreshDatabase() throws Exception {
		File before = PersistFixture.export(PersistFixture.buildAndSaveSession(), new File("export-before.xml"));
		// Only one database server can use the configured port.
		DataMain.closeConnection();

		File fresh = new File("fresh").getCanonicalFile();
		FileUtils.deleteDir(fresh);
		for (String dir : new String[] {"conf", "mappings", "python"}) {
			FileUtils.copyDir(new File("resource", dir), new File(fresh, "resource/" + dir));
		}
		new File(fresh, "resource/db").mkdirs();
		Files.copy(new File("resource/db/schema.sql").toPath(), new File(fresh, "resource/db/schema.sql").toPath());
		new File(fresh, "import").mkdirs();
		Files.copy(before.toPath(), new File(fresh, "import/session.xml").toPath());

		// The first start imports the file (and the scripts it carries) and deletes it; the second
		// start only reads the database.
		String output = PersistFixture.runProgram(fresh, "-s", PersistFixture.DUMP_SCRIPT);
		assertEquals(output, 0, new File(fresh, "import").list().length);
		new File(fresh, "dump.xml").delete();
		output = PersistFixture.runProgram(fresh, "-s", PersistFixture.DUMP_SCRIPT);

		assertTrue(output, new File(fresh, "dump.xml").exists());
		assertEquals(PersistFixture.canonicalExport(before), PersistFixture.canonicalExport(new File(fresh, "dump.xml")));
		String dump = PersistFixture.read(new File(fresh, "dump.txt"));
		assertTrue(dump, dump.contains("mapping sets=1"));
	}
}
