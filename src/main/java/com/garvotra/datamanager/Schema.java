package com.garvotra.datamanager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class defines a table schema.  The schema is a map of
 * column name to another map.  The inner mapping is a map of
 * schema attributes:
 * column name : {attribute string : attribute value}
 */
public class Schema {

    public static final String DEFAULT_VALUE = "defaultValue";
    public static final String SQL_OBJECT_TYPE = "type";
    public static final String SQL_OBJECT_TYPE_NAME = "typeName";
    public static final String FK_TABLE = "fkTableName";
    public static final String FK_COLUMN = "fkColumnName";
    public static final String AUTOINCREMENT = "auto increment";
    public static final String PK = "primary key";
    public static final String PK_SEQUENCE = "pk_seq";
    public static final String AUTOINCREMENT_TRUE = "YES";
    public static final String AUTOINCREMENT_FALSE = "NO";
    public static final String ISNULLABLE = "isNullable";
    public static final String SIZE = "size";
    public static final String FK_DELETE_RULE = "fkDeleteRule";
    public static final String UNIQUE_LOOKUP = "uniqueLookup";
    private static Logger log = Logger.getLogger(Schema.class);
    /**
     * Map of column name to that column's attribute map. Reads through getAttribute, getSqlType
     * and convertToDataObject(String, Object) match column names ignoring case. addAttribute,
     * getAttributes and getColumns().contains match exact case only.
     */
    private Map<String, Map<String, String>> columns = new HashMap<String, Map<String, String>>();
    private String name;

    /**
     * Only the outer map is copied. The attribute maps inside are still shared with the caller's
     * map.
     */
    public Schema(String name, Map<String, Map<String, String>> columns) {
        initialize(name);
        this.columns = new HashMap<String, Map<String, String>>(columns);
    }

    /**
     * Each column gets its own copy of its attribute map, so later changes to either schema do not
     * reach the other.
     */
    public Schema(String name, Schema s) {
        initialize(name);
        Set<String> columns = s.getColumns();
        for (String column : columns) {
            this.columns.put(column,
                    new HashMap<String, String>(s.getAttributes(column)));
        }
    }

    public Schema(String name) {
        initialize(name);
        columns = new HashMap<String, Map<String, String>>();
    }

    private void initialize(String name) {
        this.name = name;
    }

    public void addColumn(String column) {
        columns.put(column, new HashMap<String, String>());
    }

    /**
     * The given map is stored as is, so later changes the caller makes to it show up in this
     * schema.
     */
    public void addColumn(String column, Map<String, String> attributes) {
        columns.put(column, attributes);
    }

    /**
     * Setup a schema column attribute
     *
     * @param column        the column name
     * @param attributeName the attribute key
     * @param attributeValue
     */
    public void addAttribute(String column, String attributeName,
                             String attributeValue) {
        // An unknown column is created rather than rejected. The lookup is exact-case, so "Id" and
        // "id" become two separate columns.
        if (column == null || attributeName == null || attributeValue == null) {
            throw new IllegalArgumentException("one or more parameters was null");
        }

        Map<String, String> attributeMap = columns.get(column);
        if (attributeMap == null) {
            attributeMap = new HashMap<String, String>();
            columns.put(column, attributeMap);
        }
        attributeMap.put(attributeName, attributeValue);


    }

    /**
     * Define a foreign key on this table.
     *
     * @param column
     * @param fkTableName
     * @param fkColumnName
     */
    public void addForeignKey(String column, String fkTableName, String fkColumnName) {
        if (column == null || fkTableName == null || fkColumnName == null) {
            throw new IllegalArgumentException("one or more parameters was null");
        }
        // Both attributes must be set. getForeignKeys and getForeignKeyColumns report only columns
        // that have both, while getFKTables needs only FK_TABLE.
        addAttribute(column, FK_COLUMN, fkColumnName);
        addAttribute(column, FK_TABLE, fkTableName);
    }

    /**
     * returns a map of column -> dataobj for a new row insert. The map contains
     * the column default values; columns without a default value are left out
     *
     * @return Map<String   column, DataObject   dobj>
     */
    public Map<String, DataObject> getDefaultValues() {

        int objectType;
        HashMap<String, DataObject> defaultValues = new HashMap<String, DataObject>();
        for (String column : columns.keySet()) {
            String defaultValue = this.getAttribute(column, DEFAULT_VALUE);// returns null if it doesn't exist

            // A default that is absent, empty or the literal text "null" means the column gets no
            // default entry.
            if (defaultValue == null || defaultValue.equals("")
                    || defaultValue.equals("null"))
                continue;

            String objectTypeString = this.getAttribute(column, SQL_OBJECT_TYPE);

            if (objectTypeString == null) {
                int i = 0;
            }
            // A missing type string also lands in the catch, because Integer.parseInt(null) throws
            // NumberFormatException. Such columns get object type 0.
            try {
                objectType = DataObject
                        .sqlTypeConvert(Integer.parseInt(objectTypeString));

            } catch (NumberFormatException e) {
                log.error("unknown data type for column " + name + ":" + column
                        + " object type=" + objectTypeString);
                log.error("setting object type as ");
                objectType = 0;
            }
            DataObject datum = DataObject.getDataObject(defaultValue, objectType);
            defaultValues.put(column, datum);
        }
        return defaultValues;
    }

    /**
     * Retrieve the lower cased name of the column which has autoincrement set on it,
     * or null if there is none.
     */
    public String getAutoIncrementColumn() {
        // HashMap order decides the result if more than one column is marked. "YES" and "yes" both
        // count.
        for (Entry<String, Map<String, String>> e : columns.entrySet()) {
            String column = e.getKey().toLowerCase();
            String pk = e.getValue().get(AUTOINCREMENT);
            if (pk != null && pk.toLowerCase().equals("yes")) {
                return column;
            }
        }
        return null;
    }

    /**
     * Get a set of columns which makeup this tables primary key.
     *
     * @return
     */
    public Set<String> getPrimaryKeyColumns() {
        HashSet<String> pks = new HashSet<String>();
        for (Entry<String, Map<String, String>> e : columns.entrySet()) {
            String column = e.getKey();
            String pk = e.getValue().get(PK);
            if (pk == null) {
                pk = e.getValue().get(PK);
            }
            // Any value of the PK attribute marks the column as a key, not only "yes".
            if (pk != null) {
                pks.add(column);
            }
        }
        return pks;
    }

    /**
     * Return a set of tables that this table has foreign keys to
     *
     * @return
     */
    public Set<String> getFKTables() {
        HashSet<String> fks = new HashSet<String>();
        for (Entry<String, Map<String, String>> e : columns.entrySet()) {
            String fk = e.getValue().get(FK_TABLE);
            if (fk != null) {
                fks.add(fk);
            }
        }
        return fks;
    }

    /**
     * Convert a map of {String columnname, Object value} into a map of {String
     * columnname, DataObject value}
     *
     * @param data
     * @return
     */
    public Map<String, DataObject> convertToDataObject(Map<String, Object> data) {
        Map<String, DataObject> returnMap = new HashMap<String, DataObject>();
        for (String column : data.keySet()) {
            // Membership here is exact-case, unlike the single-column overload. Any unknown column
            // aborts the whole conversion.
            if (!this.getColumns().contains(column))
                throw new IllegalArgumentException("column " + column
                        + " in whereData is invalid");
            DataObject d = convertToDataObject(column, data.get(column));
            returnMap.put(column, d);
        }
        return returnMap;
    }

    /**
     * Each entry is {column, fkTable, fkColumn}. Columns missing either FK attribute are left out.
     */
    public Set<String[]> getForeignKeys() {

        HashSet<String[]> fks = new HashSet<String[]>();
        for (Entry<String, Map<String, String>> e : columns.entrySet()) {
            String fkTable = e.getValue().get(FK_TABLE);
            String fkColumn = e.getValue().get(FK_COLUMN);
            if (fkTable != null && fkColumn != null) {
                String[] key = new String[3];
                key[0] = e.getKey();
                key[1] = fkTable;
                key[2] = fkColumn;
                fks.add(key);
            }

        }
        return fks;
    }

    /**
     * @return a list of columns which are linked to pks on other tables
     */
    public Set<String> getForeignKeyColumns() {

        HashSet<String> fkColumns = new HashSet<String>();
        for (Entry<String, Map<String, String>> e : columns.entrySet()) {
            String fkTable = e.getValue().get(FK_TABLE);
            String fkColumn = e.getValue().get(FK_COLUMN);
            if (fkTable != null && fkColumn != null) {
                fkColumns.add(e.getKey());
            }

        }
        return fkColumns;
    }

    /**
     * Convert the given object to a DataObject that has the proper sql type set
     *
     * @param column
     * @param o
     * @return
     */
    public DataObject convertToDataObject(String column, Object o) {
        // Unknown columns give null here, whereas getSqlType throws for them.
        boolean contains = false;
        for (String schema_column : columns.keySet()) {
            if (schema_column.toLowerCase().equals(column.toLowerCase())) {
                contains = true;
                break;
            }
        }

        if (!contains) {
            return null;
        }

        // An existing DataObject is returned unchanged, without checking it against the column's
        // type.
        if (o instanceof DataObject) {
            return (DataObject) o;
        }

        String objectTypeString = this.getAttribute(column, SQL_OBJECT_TYPE);
        // With no type, or a type that is not a number, the type is picked from the object's Java
        // class instead.
        if (objectTypeString != null) {
            try {
                // construct a DataObject based on the column's sql type
                int objectType = DataObject.sqlTypeConvert(Integer
                        .parseInt(objectTypeString));
                return DataObject.getDataObject(o, objectType);
            } catch (NumberFormatException e) {
                // XmlDataManager's schemas keep the XML role (e.g. "child_value") under this
                // attribute, so this is their usual path and not an error.
                log.debug("Error converting objectType " + objectTypeString
                        + " to Integer", e);
                // fall back to the most likely sql type based on the object's class
            }
        }
        return DataObject.getInstance(o);
    }

    /**
     * Returns the value of the sql_object_type
     *
     * @param column
     * @return
     */
    public int getSqlType(String column) {
        boolean contains = false;
        for (String schema_column : columns.keySet()) {
            if (schema_column.toLowerCase().equals(column.toLowerCase())) {
                contains = true;
                break;
            }
        }

        // Unknown columns throw. A known column with no type attribute makes parseInt throw
        // NumberFormatException.
        if (!contains) {
            throw new IllegalArgumentException("column " + column
                    + " not defined in schema");
        }

        String objectTypeString = this.getAttribute(column, SQL_OBJECT_TYPE);

        return Integer.parseInt(objectTypeString);
    }

    /**
     * Get the class of this column dataobject
     *
     * @param column
     * @return
     */
    public Class getDataObjectClass(String column) {
        int sqlType = getSqlType(column);
        @SuppressWarnings("unchecked")
        Class objectType = DataObject.getObjectClass(sqlType);
        return objectType;
    }

    public Set<String> getColumns() {
        // This is the live key set, so removing from it removes the column from the schema.
        return this.columns.keySet();
    }

    public Map<String, String> getAttributes(String column) {
        // Returns a copy; editing it does not change the schema. The lookup is exact-case, and an
        // unknown column throws NullPointerException.
        return new HashMap<String, String>(columns.get(column));
    }

    public String getAttribute(String column, String attribute) {
        Map<String, String> columnMap = null;
        // The first key equal to the column ignoring case wins. Null is returned when the column
        // or the attribute is absent.
        for (String key : columns.keySet()) {
            if (key.toLowerCase().equals(column.toLowerCase())) {
                columnMap = columns.get(key);
                break;
            }
        }
        if (columnMap != null) {
            return columnMap.get(attribute);
        }
        return null;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        StringBuilder value = new StringBuilder();
        value.append("Schema Identifier: ").append(name).append("\n").append(
                "Table name: ").append(name).append("\n");
        Set<String> columnNames = columns.keySet();
        for (String columnName : columnNames) {
            value.append("\tColumn name: ").append(columnName).append("\n").append(
                    "\t\tAttributes:\n");
            Map<String, String> attributes = columns.get(columnName);
            Set<String> attributeNames = attributes.keySet();
            for (String attributeName : attributeNames) {
                value.append("\t\t\t");
                Object attributeValue = attributes.get(attributeName);
                if (attributeValue instanceof Schema) {
                    value.append(attributeName).append(" : ").append("<").append(
                            ((Schema) attributeValue).name);
                } else {
                    value.append(attributeName).append(" : ")
                            .append(attributeValue);
                }
                value.append("\n");

            }
        }
        return value.toString();
    }

}
