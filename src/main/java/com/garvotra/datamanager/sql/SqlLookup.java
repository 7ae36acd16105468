/*
 * Collects select columns and equality conditions per table, then getPreparedStatement joins them
 * into one SELECT over every named table, with the condition values bound as parameters in the
 * order they were added. When a Schemas is given, checkTable rejects any table it does not know.
 * The add methods must be called before getPreparedStatement, since each call builds the statement
 * from the current state.
 */
package com.garvotra.datamanager.sql;

import com.garvotra.datamanager.DataObject;
import com.garvotra.datamanager.Schemas;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Builds a parameterised 'SELECT columns FROM table WHERE column=? AND ...' statement. Every
 * constraint value is bound as a parameter.
 */
public class SqlLookup {
	private Schemas schemas;
	/**
	 * Table to columns, both in insertion order; this order fixes the order of the select list.
	 */
	private Map<String, Set<String>> selectColumns = new LinkedHashMap<String, Set<String>>();
	/**
	 * Table to column and value; the iteration order here decides each value's parameter position.
	 */
	private Map<String, Map<String, DataObject>> constraints = new LinkedHashMap<String, Map<String, DataObject>>();

	public SqlLookup(Schemas schemas) {
		this.schemas = schemas;
	}

	/**
	 * Adds columns of a table to the select list.
	 */
	public void addSelectColumns(String table, Set<String> columns) {
		checkTable(table);
		Set<String> cols = selectColumns.get(table);
		if (cols == null) {
			cols = new LinkedHashSet<String>();
			selectColumns.put(table, cols);
		}
		// Adding a column that is already selected does nothing, because the set drops duplicates.
		cols.addAll(columns);
	}

	/**
	 * Adds 'column = value' conditions on a table; all conditions are joined with AND.
	 */
	public void addConstraint(String table, Map<String, DataObject> values) {
		checkTable(table);
		Map<String, DataObject> c = constraints.get(table);
		if (c == null) {
			c = new LinkedHashMap<String, DataObject>();
			constraints.put(table, c);
		}
		// A column given again replaces its earlier value rather than adding a second condition.
		c.putAll(values);
	}

	private void checkTable(String table) {
		// With null schemas every table name is accepted; otherwise names must match a schema name
		// exactly.
		if (schemas != null && schemas.getSchema(table) == null) {
			throw new IllegalArgumentException("unknown schema " + table);
		}
	}

	/**
	 * Prepares the lookup on the connection with the constraint values bound.
	 */
	public DmPreparedStatement getPreparedStatement(Connection con) throws SQLException, UnsupportedEncodingException {
		// A blank quote means no quoting; with '"', table t and column c become "t"."c".
		String quote = con.getMetaData().getIdentifierQuoteString();
		if (quote == null || quote.trim().equals("")) {
			quote = "";
		}
		// Tables from the select list come first, then tables named only in constraints, each
		// once.
		Set<String> tables = new LinkedHashSet<String>(selectColumns.keySet());
		tables.addAll(constraints.keySet());
		if (tables.isEmpty()) {
			throw new IllegalStateException("no table to look up");
		}

		StringBuilder sql = new StringBuilder("SELECT ");
		boolean first = true;
		for (Entry<String, Set<String>> e : selectColumns.entrySet()) {
			for (String column : e.getValue()) {
				if (!first) {
					sql.append(",");
				}
				sql.append(quote).append(e.getKey()).append(quote).append(".").append(quote).append(column).append(quote);
				first = false;
			}
		}
		// With no select columns the statement becomes SELECT *.
		if (first) {
			sql.append("*");
		}

		sql.append(" FROM ");
		Iterator<String> tableItr = tables.iterator();
		while (tableItr.hasNext()) {
			sql.append(quote).append(tableItr.next()).append(quote);
			if (tableItr.hasNext()) {
				sql.append(",");
			}
		}

		ArrayList<DataObject> data = new ArrayList<DataObject>();
		first = true;
		for (Entry<String, Map<String, DataObject>> e : constraints.entrySet()) {
			for (Entry<String, DataObject> c : e.getValue().entrySet()) {
				// Example: constraints {t: {a=1, b=2}} append WHERE "t"."a"=? AND "t"."b"=? and
				// leave data as [1, 2].
				sql.append(first ? " WHERE " : " AND ");
				sql.append(quote).append(e.getKey()).append(quote).append(".").append(quote).append(c.getKey()).append(quote).append("=?");
				data.add(c.getValue());
				first = false;
			}
		}

		DmPreparedStatement ps = new DmPreparedStatement(con, sql);
		ps.setData(data);
		return ps;
	}
}
