/*
 * Exercises DataManager rules that run without a database server. It covers the XML writer with a
 * RejectFilter and a FormatFilter, UTF-8 output with a child schema nested under its parent, the
 * exceptions for an unknown table and for a SQLite path that cannot be opened, and key copying on
 * an in-memory HSQLDB. The @BeforeClass step sets General.WORKING_DIR and loads Settings once,
 * before any manager is built.
 */
package com.garvotra.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvotra.Settings;
import com.garvotra.datamanager.sql.SqlDataManager;
import com.garvotra.datamanager.xml.XmlDataManager;
import com.garvotra.util.General;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DataManager rules that need no database server: filters on the XML writer, the errors for a
 * missing table or an unreadable database, and keys on HSQLDB, whose identities start at 0.
 */
public class DataManagerRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void settings() throws Exception {
        // The working directory is stored with a trailing separator, as paths are built by
        // appending to it.
        General.WORKING_DIR = new File(".").getCanonicalPath() + File.separator;
        Settings.load();
    }

    /** A rejected top-level row is left out of the file; a formatter tidies the values written. */
    @Test
    public void filtersRejectTopLevelRowsAndFormatValues() throws Exception {
        File file = new File(tmp.getRoot(), "items.xml");
        XmlDataManager dm = new XmlDataManager(file.getPath(), null);
        // The column named in the third array is written as an attribute of the row element, as
        // the assertion on <item sku='GT-100'> shows; the others become child elements.
        dm.addSchema("item", new String[] {"name", "price"}, new String[] {"sku"});
        // The pattern must match the whole name: "Willow basket" matches ".*basket", while "Hazel
        // rake" does not, so only GT-102 is dropped.
        RejectFilter.register(dm).addReject("item", "name", ".*basket");
        FormatFilter format = new FormatFilter(dm.getSchemas());
        format.addDataFormatter(new DataFormatter() {
            public Map tidyData(String schema, Map<String, Object> data) {
                // String.valueOf turns a missing price into "null" instead of throwing. "$12.50"
                // becomes "12.50".
                data.put("price", String.valueOf(data.get("price")).replace("$", ""));
                return data;
            }
        });
        dm.addDataFilter(format);
        String[][] rows = {{"GT-100", "Hazel rake", "$12.50"}, {"GT-102", "Willow basket", "$19.00"}};
        for (String[] row : rows) {
            dm.addData("item", "sku", row[0]);
            dm.addData("item", "name", row[1]);
            dm.addData("item", "price", row[2]);
            // A commit after each row's three values makes each row its own element.
            dm.commit("item");
        }
        dm.flush();
        // ISO-8859-1 maps each byte to one char, so the checks on ASCII text hold whatever
        // encoding the writer used.
        String xml = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        assertTrue(xml, xml.contains("<item sku='GT-100'>") && xml.contains("<price>12.50</price>"));
        assertFalse(xml, xml.contains("GT-102") || xml.contains("$"));
    }

    /** In UTF-8, non-ASCII values keep their bytes and children nest inside their parent. */
    @Test
    public void utf8FileKeepsNonAsciiValuesAndNesting() throws Exception {
        File file = new File(tmp.getRoot(), "items.xml");
        XmlDataManager dm = new XmlDataManager(file.getPath(), null);
        // The encoding is set before any data is added or written.
        dm.setEncoding("UTF-8");
        dm.addSchema("listing", new String[] {"title"}, new String[0]);
        dm.addSchema("item", new String[] {"name"}, new String[0]);
        // The item row gets a listing child copied from its parent's title, as the expected
        // <listing>Gärten</listing> inside the item shows.
        dm.addForeignKey("item", "listing", "listing", "title");
        dm.addData("listing", "title", "Gärten");
        dm.addData("item", "name", "Rechen ä");
        // The child is committed before its parent, yet the expected output nests the item inside
        // the listing, after the parent's own title.
        dm.commit("item");
        dm.commit("listing");
        dm.flush();
        // Carriage returns are removed so the comparison holds with either line ending.
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("\r", "");
        assertEquals("<listing>\n\t<title>Gärten</title>\n\t<item>\n\t\t<name>Rechen ä</name>\n"
                + "\t\t<listing>Gärten</listing>\n\t</item>\n</listing>\n", xml);
    }

    /** A table the database lacks, and a database that cannot be read, give the code's errors. */
    @Test
    public void missingTableAndUnreadableDatabaseAreReported() throws Exception {
        File db = new File(tmp.getRoot(), "items.db");
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
        // The database gets only a listing table, so item is a table the manager cannot find.
        c.createStatement().execute("CREATE TABLE listing (id INTEGER PRIMARY KEY AUTOINCREMENT, title VARCHAR(100))");
        c.close();
        SqlDataManager dm = DataManagerFactory.getSqliteDataManager(null, db.getPath(), "", "");
        dm.buildSchemas();
        dm.addData("listing", "title", "Garden tools");
        try {
            // An unknown table is reported on the first addData, with the message "unknown schema
            // item".
            dm.addData("item", "name", "Hazel rake");
            fail("no error for a missing table");
        } catch (IllegalArgumentException e) {
            assertEquals("unknown schema item", e.getMessage());
        }
        dm.close();

        // The parent directories do not exist, so the database cannot be opened. buildSchemas does
        // not throw here; the failure only shows on the first addData, as IllegalStateException
        // "no schemas defined".
        dm = DataManagerFactory.getSqliteDataManager(null, new File(tmp.getRoot(), "no/such/dir/x.db").getPath(), "", "");
        dm.buildSchemas();
        try {
            dm.addData("listing", "title", "Garden tools");
            fail("no error for an unreadable database");
        } catch (IllegalStateException e) {
            assertEquals("no schemas defined", e.getMessage());
        }
    }

    /**
     * On HSQLDB the first parent row gets identity 0, which its children still receive as key; a
     * Double goes into an INTEGER column as its whole number.
     */
    @Test
    public void hsqldbIdentityZeroIsCopiedToChildren() throws Exception {
        // The manager and the checking connection share one named in-memory HSQLDB through this
        // data source, so the query below sees what the manager wrote.
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName("org.hsqldb.jdbc.JDBCDriver");
        ds.setUrl("jdbc:hsqldb:mem:dmrules");
        ds.setUsername("SA");
        ds.setPassword("");
        Connection c = ds.getConnection();
        Statement st = c.createStatement();
        // In this HSQLDB table the first generated identity is 0, so the first listing gets key 0.
        st.execute("CREATE TABLE listing (id INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, title VARCHAR(100))");
        st.execute("CREATE TABLE item (id INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                + " listing_id INTEGER NOT NULL REFERENCES listing(id), name VARCHAR(100), qty INTEGER)");
        SqlDataManager dm = new SqlDataManager(ds, null);
        dm.buildSchemas();
        for (String title : new String[] {"Garden tools", "Kitchen"}) {
            // HSQLDB stores unquoted names in upper case, so the schemas are addressed as ITEM and
            // LISTING.
            dm.addData("ITEM", "name", "Item of " + title);
            // a script language's number, such as JavaScript's, arrives as a Double
            dm.addData("ITEM", "qty", Double.valueOf(2));
            // Each item is committed before its listing, so its listing_id has to be filled from a
            // key generated later, at the parent's commit.
            dm.commit("ITEM");
            dm.addData("LISTING", "title", title);
            dm.commit("LISTING");
        }
        dm.flush();
        ResultSet rs = st.executeQuery("SELECT l.id, i.name, i.qty FROM item i JOIN listing l ON l.id = i.listing_id ORDER BY l.id");
        StringBuilder rows = new StringBuilder();
        while (rs.next()) {
            rows.append(rs.getInt(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3)).append(';');
        }
        // Garden tools gets id 0 and Kitchen id 1, and each item keeps its parent's key, including
        // the 0. qty arrives as 2.0 and reads back as 2.
        assertEquals("0 Item of Garden tools 2;1 Item of Kitchen 2;", rows.toString());
        c.close();
        dm.close();
    }
}
