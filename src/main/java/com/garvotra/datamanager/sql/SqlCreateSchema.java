package com.garvotra.datamanager.sql;

import com.garvotra.datamanager.Schema;

import java.sql.Types;
import java.util.List;

/**
 * The purpose of this class is to provide a consistent set of schema adding
 * rules accross datamanagers.
 */
public class SqlCreateSchema {
	Schema s;

	/**
	 * Schema and column names must match \w+: letters, digits and underscore only.
	 */
	public SqlCreateSchema(String name) {
		if (name == null)
			throw new IllegalArgumentException("name cannot be null");
		if (!isGoodName(name)) {
			throw new IllegalArgumentException("name must be made of letters, underscore ('_'), and numbers only");
		}
		s = new Schema(name);
	}

	/**
	 * Add the provided column names as primary keys
	 * @param columns 
	 */
	public void addPks(List<String> columns) {
		// Sequence numbers continue after existing keys. With one key already, adding [a, b] gives
		// a sequence 2 and b sequence 3. Columns before an unknown one stay marked when it throws.
		int numPks = s.getPrimaryKeyColumns().size();
		for (String column : columns) {
			if (!columnExists(column)) {
				throw new IllegalArgumentException("column " + column + " has not been added to the schema");
			}
			numPks++;
			s.addAttribute(column, Schema.PK, "yes");
			s.addAttribute(column, Schema.PK_SEQUENCE, String.valueOf(numPks));
			// Key columns are made non-nullable.
			notNull(column);
			
		}
	}
	/**
	 * Add the provided column as a Pk
	 * @param column 
	 */
	public void addPk(String column) {
		// The new key's sequence is the current key count plus one, e.g. 3 when two keys exist.
		int numPks = s.getPrimaryKeyColumns().size();
			if (!columnExists(column)) {
				throw new IllegalArgumentException("column " + column + " has not been added to the schema");
			}
			s.addAttribute(column, Schema.PK, "yes");
			s.addAttribute(column, Schema.PK_SEQUENCE, String.valueOf(numPks+1));
			notNull(column);	
	}
	/**
	 * Add the provided column as a Pk
	 * @param column 
	 * @param autoIncrement if autoincrement should be defined on it if able
	 */
	public void addPk(String column, boolean autoIncrement) {
		addPk(column);
		// The column must carry a type attribute, which addColumn always sets. A non-integer type,
		// or auto increment already on a column, silently skips it, where addAutoIncrement throws.
		int type = Integer.parseInt(s.getAttribute(column, Schema.SQL_OBJECT_TYPE));
		if (autoIncrement && isIntegerType(type)) {
			for (String c : s.getColumns()) {
				// only one column may have autoincrement
				if (s.getAttribute(c, Schema.AUTOINCREMENT) != null) {
					return;
				}
			}
		s.addAttribute(column, Schema.AUTOINCREMENT, "YES");
		}	
	}

	private static boolean isGoodName(String name) {
		if (name.matches("[\\w]+")) {
			return true;
		}
		return false;
	}
	

	private static boolean isIntegerType(int type) {
		// Only INTEGER, BIGINT, TINYINT and SMALLINT qualify.
		if (type != Types.INTEGER && type != Types.BIGINT && type != Types.TINYINT && type != Types.SMALLINT) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if this column exists in this table
	 * @param column
	 * @return
	 */
	private boolean columnExists(String column) {
		// Exact-case match.
		if (s.getColumns().contains(column)) {
			return true;
		}
		return false;
	}
	/**
	 * Returns true if this column is a pk on this table
	 * @param column
	 * @return
	 */
	private boolean isPk(String column) {
		if (columnExists(column)) {
			if (s.getAttribute(column, Schema.PK)!=null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Add a column and name with the provided type
	 * @param name
	 * @param type
	 */
	public void addColumn(String name, int type) {
		if (isGoodName(name)) {
			s.addColumn(name);

			String typeName = JavaSql.sqlTypeToName(type);
		// New columns start nullable. addPk and notNull change this.
		s.addAttribute(name, Schema.SQL_OBJECT_TYPE, String.valueOf(type));
		s.addAttribute(name, Schema.SQL_OBJECT_TYPE_NAME, typeName);
		s.addAttribute(name, Schema.ISNULLABLE, "yes");

		} else {
			throw new IllegalArgumentException(name + " is not a valid column name");
		}
	}
	/**
	 * Add a column and name with the provided type
	 * @param name
	 * @param type
	 * @param size 
	 */
	public void addColumn(String name, int type, int size) {
		// The column is added before the size check, so a size of zero or less throws but leaves
		// the column in the schema.
		addColumn(name, type);

		if (size > 0) {
			s.addAttribute(name, Schema.SIZE, String.valueOf(size));
		} else {
			throw new IllegalArgumentException("size must be greater than zero");
		}
	}

	/**
	 * Add this column to the auto increment list. Only one column can be added
	 * to the list
	 * @param column
	 */
	public void addAutoIncrement(String column) {

		// Checks run in this order: the column exists, no column already has auto increment, the
		// column is a key, and its type is an integer type.
		if (s.getColumns().contains(column)) {
			String pk = s.getAttribute(column, Schema.PK);
			for (String c : s.getColumns()) {
				// make sure no column has autoincrement defined yet
				String ai = s.getAttribute(c, Schema.AUTOINCREMENT);
				if (ai != null) {
					throw new IllegalArgumentException("autoincrement already defined on " + c);
				}
			}
			if (pk == null) {
				throw new IllegalArgumentException("autoincrement can only be defined on a pk column");
			} else {
				// found a pk. Make sure it is a integer type
				int type = Integer.parseInt(s.getAttribute(column, Schema.SQL_OBJECT_TYPE));
				if (!isIntegerType(type)) {
					throw new IllegalArgumentException("autoincrement can only be defined on a numeric column");
				}
				s.addAttribute(column, Schema.AUTOINCREMENT, Schema.AUTOINCREMENT_TRUE);
				
			}
		} else {
			throw new IllegalArgumentException(column + " is not defined");
		}
	}

	/**
	 * Currently does nothing.
	 * @param column
	 * @param fkTable
	 * @param fkColumn
	 */
	public void addForeignKey(String column, String fkTable, String fkColumn) {
		
	}
	public void setDefaultValue(String column) {
		
	}
	public void addIndex(String column) {
		
	}
	
	public void notNull(String column) {
		// Unknown columns are ignored here rather than rejected.
		if (columnExists(column)) {
		s.addAttribute(column, Schema.ISNULLABLE, "typeNoNulls");
		}
	}
	/**
	 * Returns the schema
	 * @return
	 */
	public Schema getSchema() {
		return s;
	}
}
