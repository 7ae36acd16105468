package com.garvotra.datamanager.sql;

import java.sql.JDBCType;

/**
 * Conversions between java.sql.Types codes and SQL type names.
 */
public class JavaSql {

	/**
	 * Returns the SQL name of a java.sql.Types code, e.g. "VARCHAR" for Types.VARCHAR, or
	 * "OTHER" for a code JDBC does not define.
	 */
	public static String sqlTypeToName(int type) {
		try {
			return JDBCType.valueOf(type).getName();
		} catch (IllegalArgumentException e) {
			return JDBCType.OTHER.getName();
		}
	}
}
