/*
 * Reads table, column, primary-key and exported foreign-key metadata through a connection from the
 * data manager and builds a Schemas object with one Schema per selected table. The no-argument
 * method collects the names of every table of type TABLE and passes them to the list method. That
 * method filters tables by name, builds an attribute map for each column, marks primary keys, then
 * makes a second pass to attach foreign keys and delete rules. Both methods return null when
 * metadata reading fails.
 */
package com.garvotra.datamanager.sql;

import com.garvotra.datamanager.Schema;
import com.garvotra.datamanager.Schemas;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Utility tool to build a schemas object from a database
 */

class SqlSchemaBuilder {
	private static Logger log = Logger.getLogger(SqlSchemaBuilder.class);
	private SqlDataManager dm;
	
	public SqlSchemaBuilder(SqlDataManager dm) {
		this.dm = dm;
	}
	
	/**
	 * Looks in every catalog and schema; an SQLException is swallowed without logging and ends in
	 * a null result.
	 */
	public Schemas parseSchemasFromDb() {
		try {
    		Connection conn = dm.getConnection();
        	DatabaseMetaData meta = conn.getMetaData();

        	String[] tableTypes = {"TABLE"};

        	ResultSet tableRS = meta.getTables(null, null, null, tableTypes);
        	ArrayList<String> tables = new ArrayList<String>();
        	while (tableRS.next()) {
        		tables.add(tableRS.getString("TABLE_NAME"));
        	}
        	tableRS.close();
        	conn.close();
        	return parseSchemasFromDb(tables);
    	} catch (SQLException e) {
    	}
    	return null;
	}
	
	/**
	 * Names are compared in lower case, so a list entry "Users" selects a table reported as
	 * "USERS"; list entries that match no table are simply ignored.
	 */
	public Schemas parseSchemasFromDb(List<String> tables) {
		ArrayList<String> tablesLowerCase = new ArrayList<String>();
		for (String table:tables) {
			tablesLowerCase.add(table.toLowerCase());
		}
		Connection conn = null;
		try {
    		conn = dm.getConnection();
        	DatabaseMetaData meta = conn.getMetaData();

        	String[] tableTypes = {"TABLE"};

        	ResultSet tableRS = meta.getTables(null, null, null, tableTypes);
        	
        	Schemas schemas = new Schemas();
        	while (tableRS.next()) {
        		String tableName = tableRS.getString("TABLE_NAME");
        		if (!tablesLowerCase.contains(tableName.toLowerCase())) continue;

                ResultSet columnRS = meta.getColumns(null, null, tableName, null);  
                //get columns
                
                Map<String, Map<String, String>> columns = new HashMap<String, Map<String, String>>();
                while (columnRS.next()) {
                	// Numeric metadata such as DATA_TYPE, NULLABLE and COLUMN_SIZE is stored in
                	// its string form under these fixed keys.
                	Map<String, String> attributes = new HashMap<String, String>();
                	attributes.put("column name", columnRS.getString("COLUMN_NAME"));
                	attributes.put("type", columnRS.getString("DATA_TYPE"));
                	attributes.put("typeName", columnRS.getString("TYPE_NAME"));
                	attributes.put("isNullable", columnRS.getString("NULLABLE"));
                	attributes.put("defaultValue", columnRS.getString("COLUMN_DEF"));
                	attributes.put("size", columnRS.getString("COLUMN_SIZE"));
                	// Read separately so that an engine without IS_AUTOINCREMENT only loses the
                	// "auto increment" key instead of aborting the whole build.
                	try {
                		attributes.put("auto increment", columnRS.getString("IS_AUTOINCREMENT"));
                	} catch (SQLException se) {
                		//some database engines don't support this column
                	}
                	// Columns are keyed by their exact reported name, which the primary-key lookup
                	// below relies on.
                	columns.put(columnRS.getString("COLUMN_NAME"), attributes);
                }
                columnRS.close();
                //get primary keys
                ResultSet pkRS = meta.getPrimaryKeys(null,null,tableName);
                while (pkRS.next()) {
                	String column = pkRS.getString("COLUMN_NAME");
        			// Each column of a composite key gets "primary key" = "YES"; other columns get
        			// no such entry.
        			columns.get(column).put("primary key", "YES");        			
                }
                pkRS.close();
                //create new Schema
                schemas.addSchema(new Schema(tableName, columns));
        	}

        	//now that the schemas have all been created run through them again to get the foreign keys
        	try {
        		// The first pass must finish before this one so that every referencing table's
        		// Schema already exists; if rewinding throws, the table list is queried again
        		// instead.
        		tableRS.beforeFirst();
        	} catch (Exception e) {	
        		//doesn't support beforeFirst()
        		tableRS = meta.getTables(null, null, null, tableTypes);
        	}
        	
        	// This pass covers every table, but keys whose referencing table was not selected are
        	// skipped when getSchema returns null.
        	while (tableRS.next()) {
        		String tableName = tableRS.getString("TABLE_NAME");
        		ResultSet fkRS = meta.getExportedKeys(null, null, tableName);
        		while (fkRS.next()) {
        			String pkTable = fkRS.getString("PKTABLE_NAME");
        			String pkColumn = fkRS.getString("PKCOLUMN_NAME");
        			String fkTable = fkRS.getString("FKTABLE_NAME");
        			String fkColumn = fkRS.getString("FKCOLUMN_NAME");
        			
        			Schema fkSchema = schemas.getSchema(fkTable);
        			if (fkSchema != null) {
        				fkSchema.addForeignKey(fkColumn, pkTable, pkColumn);
        			}
        			// The delete rule is kept as a string attribute of the referencing column,
        			// alongside the foreign key itself.
        			String fkRule = fkRS.getString("DELETE_RULE");
        			if (fkSchema != null) {
        				fkSchema.addAttribute(fkColumn, "fkDeleteRule", fkRule);
        			}
        		}
        		fkRS.close();
        	}
        	
        	tableRS.close();
        	return schemas;
    	} catch (SQLException ex) {
    		// After printing and logging, control passes through finally, which closes the
    		// connection, and the method returns null.
    		System.err.println(ex.getMessage());
    		log.error(ex.getMessage(), ex);
    	} catch (Exception e) {
    		System.err.println(e.getMessage());
    		log.error(e.getMessage(), e);
    	} finally {
    		if (conn != null) {
    			try {
    				conn.close();
    			} catch (SQLException ce) {}
    		}
    	}
    	return null;
	}
}
