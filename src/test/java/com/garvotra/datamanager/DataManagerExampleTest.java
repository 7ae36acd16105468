/*
 * Checks the bundled DataManager example end to end. Each database server first gets the example's
 * own tables, and a copy of the resource tree is set up in a temporary working directory. The
 * controller is then started as a child JVM to run the imported session, and the rows it wrote and
 * the out/items.xml and out/items.csv files are compared with fixed text. The connect, execute and
 * rows helpers come from SqlServerWriteTest, where a null connection means the server could not be
 * reached.
 */
package com.garvotra.datamanager;

import static com.garvotra.datamanager.sql.SqlServerWriteTest.MY_URL;
import static com.garvotra.datamanager.sql.SqlServerWriteTest.PG_URL;
import static com.garvotra.datamanager.sql.SqlServerWriteTest.connect;
import static com.garvotra.datamanager.sql.SqlServerWriteTest.execute;
import static com.garvotra.datamanager.sql.SqlServerWriteTest.rows;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The README's DataManager example: the session of examples/datamanager is imported and run with
 * -s, as a separate program in a scratch working directory. Needs the PostgreSQL and MariaDB
 * servers of .ci/databases.sh; skipped without them.
 */
public class DataManagerExampleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exampleSessionWritesDatabasesXmlAndCsv() throws Exception {
        Connection pg = connect(PG_URL);
        Connection my = connect(MY_URL);
        // Both connections are checked before any table is dropped, so a missing server skips the
        // test instead of failing it halfway.
        Assume.assumeTrue(pg != null && my != null);
        File example = new File(System.getProperty("basedir", "../.."), "examples/datamanager");
        for (Connection c : new Connection[] {pg, my}) {
            execute(c, "DROP TABLE IF EXISTS item", "DROP TABLE IF EXISTS listing");
            // The example ships one DDL script per server, chosen by which connection is being set
            // up.
            String sql = new String(Files.readAllBytes(new File(example, c == pg ? "postgresql.sql" : "mariadb.sql").toPath()), "UTF-8");
            // Each statement runs on its own, split at every semicolon. For a file ending in
            // "...;\n", trim removes the newline and split drops the trailing empty piece, so no
            // empty statement is sent; a semicolon inside a literal would break this split.
            execute(c, sql.trim().split(";"));
        }

        // a working directory with the program's resources but none of its runtime files
        File dir = tmp.getRoot();
        Path from = new File("resource").toPath();
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            String rel = from.relativize(p).toString();
            // Files under db are skipped unless they end in schema.sql, and lock files are
            // skipped, so the child starts without the parent's database data: "db/schema.sql" is
            // copied, while "db/x.script" and anything under "locks" are not.
            if (Files.isRegularFile(p) && (!rel.startsWith("db") || rel.endsWith("schema.sql")) && !rel.startsWith("locks")) {
                Path to = dir.toPath().resolve("resource").resolve(rel);
                Files.createDirectories(to.getParent());
                Files.copy(p, to);
            }
        }
        new File(dir, "import").mkdirs();
        new File(dir, "out").mkdirs();
        // The session goes under import/ of the scratch directory, from which the child runs it by
        // name with -s.
        Files.copy(new File(example, "session.xml").toPath(), new File(dir, "import/session.xml").toPath());

        File log = new File(dir, "run.log");
        // The child uses this JVM's own java binary and class path. The working directory is
        // passed with a trailing separator, and the PAGE and OUT parameters are joined with "&" in
        // a single -p value.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "com.garvotra.controller.ControllerMain",
                "-w", dir.getPath() + File.separator, "-s", "DataManager Example",
                "-p", "PAGE=" + new File(example, "records.html").getCanonicalPath() + "&OUT=" + new File(dir, "out").getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        // A hung run is killed after 120 seconds, but the test goes on and the assertions below
        // then fail, with the log available.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        String output = new String(Files.readAllBytes(log.toPath()), "UTF-8");

        // parent and child rows with the parent's generated key; the sold-out item is rejected
        for (Connection c : new Connection[] {pg, my}) {
            // The whole run log is the failure message, so a failed import shows the child's
            // output.
            assertEquals(output, "[1|Garden tools]", rows(c, "SELECT id, title FROM listing").toString());
            // Three of the items remain, all under listing 1, and GT-102 is absent.
            assertEquals("[1|GT-100|Hazel rake|12.50, 1|GT-101|Copper trowel|8.25, 1|GT-103|Seed tray|3.10]",
                    rows(c, "SELECT listing_id, sku, name, price FROM item ORDER BY sku").toString());
            c.close();
        }
        Element listing = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dir, "out/items.xml")).getDocumentElement();
        assertEquals("listing", listing.getTagName());
        NodeList items = listing.getElementsByTagName("item");
        List<String> skus = new ArrayList<String>();
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            // Each item's SKU attribute is paired with the text of its first name child.
            skus.add(item.getAttribute("sku") + " " + item.getElementsByTagName("name").item(0).getTextContent());
        }
        assertEquals("[GT-100 Hazel rake, GT-101 Copper trowel, GT-103 Seed tray]", skus.toString());
        // readAllLines gives one entry per CSV line and List.toString joins them with ", ", so the
        // header line comes first, then one line per kept item.
        assertEquals("[\"sku\",\"name\",\"price\",\"status\", \"GT-100\",\"Hazel rake\",\"12.50\",\"in stock\","
                + " \"GT-101\",\"Copper trowel\",\"8.25\",\"in stock\", \"GT-103\",\"Seed tray\",\"3.10\",\"in stock\"]",
                Files.readAllLines(new File(dir, "out/items.csv").toPath()).toString());
    }
}
