package com.garvotra.datamanager.sql;

import static org.junit.Assert.assertEquals;

import com.garvotra.Settings;
import com.garvotra.datamanager.DataManagerFactory;
import com.garvotra.util.General;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of SqlDataWriter on the PostgreSQL and MariaDB servers that .ci/databases.sh starts on
 * 127.0.0.1 (user garvotra, database garvotra_test); skipped when a server is not reachable.
 */
public class SqlServerWriteTest {
    public static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/garvotra_test";
    public static final String MY_URL = "jdbc:mysql://127.0.0.1:3306/garvotra_test";

    @BeforeClass
    public static void settings() throws Exception {
        General.WORKING_DIR = new File(".").getCanonicalPath() + File.separator;
        Settings.load();
    }

    /** A connection as the test user, or null when the server is not reachable. */
    public static Connection connect(String url) {
        DriverManager.setLoginTimeout(3);
        try {
            return DriverManager.getConnection(url, "garvotra", "garvotra");
        } catch (SQLException e) {
            return null;
        }
    }

    public static void execute(Connection c, String... sql) throws SQLException {
        Statement st = c.createStatement();
        for (String s : sql) {
            st.execute(s);
        }
        st.close();
    }

    /** The rows of a query, each row's columns joined with "|". */
    public static List<String> rows(Connection c, String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        ResultSet rs = c.createStatement().executeQuery(sql);
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.append(i > 1 ? "|" : "").append(rs.getString(i));
            }
            rows.add(row.toString());
        }
        rs.close();
        return rows;
    }

    /**
     * Foreign-key order: with auto many-to-many on, committing a tag while a product is open
     * makes a join row; it is written only after both parents, with both generated keys.
     */
    @Test
    public void joinRowsWaitForBothParentsAndGetTheirKeys() throws Exception {
        Connection c = connect(PG_URL);
        Assume.assumeNotNull(c);
        execute(c, "DROP TABLE IF EXISTS dm_product_tag", "DROP TABLE IF EXISTS dm_tag", "DROP TABLE IF EXISTS dm_product",
                "CREATE TABLE dm_product (id SERIAL PRIMARY KEY, name VARCHAR(50))",
                "CREATE TABLE dm_tag (id SERIAL PRIMARY KEY, label VARCHAR(50))",
                "CREATE TABLE dm_product_tag (product_id INTEGER NOT NULL REFERENCES dm_product(id),"
                        + " tag_id INTEGER NOT NULL REFERENCES dm_tag(id))");
        SqlDataManager dm = DataManagerFactory.getPostgreSqlDataManager(null, "127.0.0.1:5432", "garvotra_test", "garvotra", "garvotra", null);
        dm.buildSchemas();
        dm.setAutoManyToMany(true);
        dm.addData("dm_product", "name", "Hazel rake");
        dm.addData("dm_tag", "label", "garden");
        dm.commit("dm_tag");
        dm.addData("dm_tag", "label", "wood");
        dm.commit("dm_tag");
        dm.commit("dm_product");
        dm.flush();
        dm.close();
        assertEquals("[Hazel rake|garden, Hazel rake|wood]", rows(c, "SELECT p.name, t.label FROM dm_product_tag j"
                + " JOIN dm_product p ON p.id = j.product_id JOIN dm_tag t ON t.id = j.tag_id ORDER BY t.label").toString());
        c.close();
    }

    /**
     * A duplicate primary key keeps the stored row unless the table is updateable (changed
     * columns are overwritten) or mergeable (only empty columns are filled); on each server
     * that is reachable, as each reports duplicates in its own way.
     */
    @Test
    public void duplicateKeysUpdateOrMergeOrKeepTheStoredRow() throws Exception {
        boolean ran = false;
        for (String url : new String[] {PG_URL, MY_URL}) {
            Connection c = connect(url);
            if (c == null) {
                continue;
            }
            ran = true;
            execute(c, "DROP TABLE IF EXISTS dm_stock",
                    "CREATE TABLE dm_stock (sku VARCHAR(20) PRIMARY KEY, name VARCHAR(50), price DECIMAL(8,2), status VARCHAR(20))",
                    "INSERT INTO dm_stock VALUES ('GT-100', 'Hazel rake', 12.50, 'in stock'),"
                            + " ('GT-101', 'Copper trowel', 8.25, 'in stock'), ('GT-102', 'Willow basket', 19.00, NULL)");
            SqlDataManager dm = url == PG_URL
                    ? DataManagerFactory.getPostgreSqlDataManager(null, "127.0.0.1:5432", "garvotra_test", "garvotra", "garvotra", null)
                    : DataManagerFactory.getMySqlDataManager(null, "127.0.0.1:3306", "garvotra_test", "garvotra", "garvotra", null);
            dm.buildSchemas();
            String[][] rows = {{"GT-100", "Rake", "1.00", "sold out"}, {"GT-101", "Trowel", "7.00", "in stock"},
                    {"GT-102", "Basket", "2.00", "sold out"}};
            for (int i = 0; i < rows.length; i++) {
                dm.setUpdateEnabled("dm_stock", i == 1);
                dm.setMergeEnabled("dm_stock", i == 2);
                String[] columns = {"sku", "name", "price", "status"};
                for (int j = 0; j < columns.length; j++) {
                    dm.addData("dm_stock", columns[j], rows[i][j]);
                }
                dm.commit("dm_stock");
            }
            dm.flush();
            dm.close();
            assertEquals(url, "[GT-100|Hazel rake|12.50|in stock, GT-101|Trowel|7.00|in stock, GT-102|Willow basket|19.00|sold out]",
                    rows(c, "SELECT sku, name, price, status FROM dm_stock ORDER BY sku").toString());
            c.close();
        }
        Assume.assumeTrue(ran);
    }
}
