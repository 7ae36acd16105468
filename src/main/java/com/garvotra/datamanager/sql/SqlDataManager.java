package com.garvotra.datamanager.sql;

import com.garvotra.datamanager.DataManager;
import com.garvotra.datamanager.DataNode;
import com.garvotra.datamanager.DataWriter;
import com.garvotra.datamanager.Schema;
import com.garvotra.scraper.ScrapingSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * DataManager that writes to a SQL database through a pooled DataSource. The schemas are read
 * from the database's own metadata by buildSchemas.
 */
public class SqlDataManager extends DataManager {
	private static Logger log = Logger.getLogger(SqlDataManager.class);

	private BasicDataSource ds;
	/**
	 * Last auto-increment value written per table, shared by all writers of this manager.
	 */
	private ConcurrentHashMap<String, Long> lastAiMap;
	/**
	 * Quote for table and column names, taken from the database on the first connection.
	 */
	String identifierQuote;

	public SqlDataManager(BasicDataSource ds, ScrapingSession session) {
		super(session);
		this.ds = ds;
		this.lastAiMap = new ConcurrentHashMap<String, Long>();
	}

	/**
	 * Hands out a connection from the pool. The first one also sets identifierQuote.
	 */
	public Connection getConnection() throws SQLException {
		Connection con = ds.getConnection();
		if (identifierQuote == null) {
			String quote = con.getMetaData().getIdentifierQuoteString();
			// a space means the database does not quote identifiers
			if (quote == null || quote.trim().equals("")) {
				quote = "";
			}
			identifierQuote = quote;
		}
		return con;
	}

	/**
	 * The columns making up the schema's primary key.
	 */
	public static Set<String> getPrimaryKeys(Schema s) {
		return s.getPrimaryKeyColumns();
	}

	/**
	 * Reads a schema for every table in the database.
	 */
	@Override
	public void buildSchemas() {
		schemas = new SqlSchemaBuilder(this).parseSchemasFromDb();
		if (schemas == null) {
			logError("Unable to read the table schemas from the database");
		}
	}

	/**
	 * Reads schemas for the named tables only (names match ignoring case).
	 */
	public void buildSchemas(List<String> tables) {
		schemas = new SqlSchemaBuilder(this).parseSchemasFromDb(tables);
		if (schemas == null) {
			logError("Unable to read the table schemas from the database");
		}
	}

	@Override
	protected DataWriter getNewDataWriter() {
		String url = ds.getUrl();
		if (url != null && url.toLowerCase().startsWith("jdbc:hsqldb:")) {
			return new HSqlDataWriter(this, session, level, lastAiMap);
		}
		return new SqlDataWriter(this, session, level, lastAiMap);
	}

	/**
	 * Writes the tree, then drops the written nodes from it. Nodes still open (not yet
	 * committed) stay, so they can be filled and written later.
	 */
	@Override
	public synchronized boolean flush() {
		boolean returnVal = write();
		for (DataNode n : new ArrayList<DataNode>(root.getChildren())) {
			if (!currentDataNodes.containsValue(n)) {
				root.removeChild(n);
			}
		}
		return returnVal;
	}

	/**
	 * Closes the connection pool.
	 */
	@Override
	public void close() {
		try {
			ds.close();
		} catch (SQLException e) {
			log.error("Error closing the data source", e);
			logError(e.getMessage());
		}
	}
}
