package com.garvotra.datamanager.sql;

import com.garvotra.datamanager.DataObject;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers for reading query results into DataObjects.
 */
public class QueryUtils {

	/**
	 * Copies the current row of the ResultSet into a map of column label to value. Column names
	 * are matched ignoring case, since engines report them in their own case. Columns that are
	 * NULL in the row are left out, so the map holds only stored values.
	 */
	public static Map<String, DataObject> saveRowAsMap(ResultSet rs) throws SQLException {
		Map<String, DataObject> row = new TreeMap<String, DataObject>(String.CASE_INSENSITIVE_ORDER);
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			Object value = rs.getObject(i);
			if (value != null) {
				row.put(meta.getColumnLabel(i), DataObject.getInstance(value));
			}
		}
		return row;
	}
}
