package com.garvotra.datamanager.sql;

import com.garvotra.datamanager.DataNode;
import com.garvotra.datamanager.DataObject;
import com.garvotra.datamanager.Schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

class PSBuilder {
	/**
	 * Messages are logged under SqlDataWriter's logger, not this class's.
	 */
	private static Logger log = Logger.getLogger(SqlDataWriter.class);
	/**
	 * Creates an 'update table set column=? where pk=?' prepared statement
	 * 
	 * @param con
	 * @param n
	 * @param identifierQuote
	 * @return
	 * @throws SQLException
	 */
	public static DmPreparedStatement getUpdate(Connection con, DataNode n, String identifierQuote) throws SQLException {
		Schema s = n.getSchema();

		ArrayList<DataObject> data = new ArrayList<DataObject>();
		StringBuilder sql = new StringBuilder("UPDATE " + identifierQuote + s.getName() + identifierQuote + " SET ");

		int index = 1;
		// Placeholders and data are added in the same pass, so the nth "?" binds the nth data
		// entry. Both must stay in step.
		Iterator<Entry<String, DataObject>> valueItr = n.getValues().entrySet().iterator();
		while (valueItr.hasNext()) {
			Entry<String, DataObject> e = valueItr.next();
			String column = e.getKey();
			data.add(e.getValue());
			sql.append(identifierQuote).append(column).append(identifierQuote).append("=?");
			if (valueItr.hasNext()) {
				sql.append(",");
			}
			index++;
		}

		// now append the where clause. An update must use the primary key of the
		// schema
		sql.append(" WHERE ");
		// Key values are appended after the SET values, matching their placeholders' position
		// after the SET list.
		Set<String> pks = SqlDataManager.getPrimaryKeys(s);
		Iterator<String> pkItr = pks.iterator();
		while (pkItr.hasNext()) {
			String pk = pkItr.next();
			data.add(n.getValue(pk));
			sql.append(identifierQuote).append(pk).append(identifierQuote).append("=?");

			if (pkItr.hasNext()) {
				sql.append(" AND ");
			}
			index++;
		}

		DmPreparedStatement ps = new DmPreparedStatement(con, sql);
		ps.setData(data);

		return ps;
	}

	/**
	 * Creates an 'insert into table (column, column) values (?,?)' prepared
	 * statement, or null if there are no values to insert
	 * 
	 * @param con
	 * @return
	 * @throws SQLException
	 */
	public static DmPreparedStatement getInsert(Connection con, DataNode n, String identifierQuote, boolean autoincrement) throws SQLException {
		Schema s = n.getSchema();

		ArrayList<DataObject> data = new ArrayList<DataObject>();
		StringBuilder sql = new StringBuilder("INSERT INTO " + identifierQuote + s.getName() + identifierQuote + " (");
		StringBuilder values = new StringBuilder("");

		int index = 1;

		Iterator<Entry<String, DataObject>> valueItr = n.getValues().entrySet().iterator();
		while (valueItr.hasNext()) {
			Entry<String, DataObject> dt = valueItr.next();
			String column = dt.getKey();
			data.add(dt.getValue());
			sql.append(identifierQuote).append(column).append(identifierQuote);
			values.append("?");

			if (valueItr.hasNext()) {
				sql.append(",");
				values.append(",");
			}
			index++;
		}
		// Callers must handle null when the node holds no values.
		if (values.toString().trim().isEmpty()) {
			// there are no values to insert so return null
			return null;
		}
		sql.append(") VALUES(").append(values).append(")");

		DmPreparedStatement ps;
		// Insert the values into the table
		if (autoincrement) {
			// Matched on a lower-cased substring of the driver's product name.
			if (con.getMetaData().getDatabaseProductName().toLowerCase().contains("oracle")) {
				// oracle has to be told which column holds the generated key
				ArrayList<String> pk = new ArrayList<String>();
				String pkColumn = n.getSchema().getAutoIncrementColumn();
				if (pkColumn != null) {
					pk.add(pkColumn);
					System.out.println("using ai column: " + pkColumn);
				}
				// Without an auto-increment column, a plain statement is built and no generated
				// key is requested.
				String[] pkArray = new String[pk.size()];
				int size = pk.size();
				for (int i = 0; i < size; i++) {
					pkArray[i] = pk.get(i);
				}
				if (size > 0) {
					ps = new DmPreparedStatement(con, sql, pkArray);
				} else {
					ps = new DmPreparedStatement(con, sql);
				}
			} else {
				// Other databases return generated keys through the standard JDBC flag.
				ps = new DmPreparedStatement(con, sql, Statement.RETURN_GENERATED_KEYS);
			}
		} else {
			ps = new DmPreparedStatement(con, sql);
		}
		ps.setData(data);
		return ps;
	}
}
