package com.garvotra.datamanager;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * One row of data for one schema. Nodes form a graph: a node whose foreign keys point to other
 * tables hangs under the nodes of those tables (its parents), and writers handle parents before
 * children so that key values can be copied down. Values are kept as DataObjects under the
 * schema's own spelling of each column name; values for columns the schema does not have are
 * ignored.
 */
public class DataNode {
    private static Logger log = Logger.getLogger(DataNode.class);

    /**
     * SQLSTATE reported for a node that fails validation (not null violation).
     */
    public static final String NOT_NULL_VIOLATION = "23502";

    private Schema schema;
    private Map<String, DataObject> values;
    private Set<DataNode> children;
    private Set<DataNode> parents;
    private boolean mergeable;
    private boolean updateable;
    private long lastKey;
    private String message;
    private String errorCode;

    public DataNode(Schema schema) {
        if (schema == null) {
            throw new IllegalArgumentException("schema cannot be null");
        }
        this.schema = schema;
        values = new LinkedHashMap<String, DataObject>();
        children = new LinkedHashSet<DataNode>();
        parents = new LinkedHashSet<DataNode>();
        mergeable = false;
        updateable = false;
        lastKey = 0;
        message = "";
        errorCode = "00000";
    }

    public Schema getSchema() {
        return schema;
    }

    /**
     * Returns the schema's spelling of the column, matched ignoring case, or null if the schema
     * has no such column.
     */
    private String getSchemaColumn(String column) {
        if (column == null) {
            return null;
        }
        for (String c : schema.getColumns()) {
            if (c.equalsIgnoreCase(column)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Adds every entry whose key is a column of the schema; other keys are skipped. Each value
     * is converted to the column's type. A null value, or one that cannot be converted, removes
     * the column's value.
     */
    public void addData(Map<String, ? extends Object> data) throws UnsupportedEncodingException {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, ? extends Object> e : data.entrySet()) {
            addData(String.valueOf(e.getKey()), e.getValue());
        }
    }

    /**
     * Sets one column value, converted to the column's type. Unknown columns are skipped, and a
     * null value removes the column's value.
     */
    public void addData(String column, Object value) {
        String c = getSchemaColumn(column);
        if (c == null) {
            log.debug("column " + column + " is not in schema " + schema.getName() + ", value ignored");
            return;
        }
        DataObject d = null;
        if (value != null) {
            d = schema.convertToDataObject(c, value);
        }
        if (d == null) {
            values.remove(c);
        } else {
            values.put(c, d);
        }
    }

    public void clearData() {
        values.clear();
    }

    /**
     * @return the value of the column (matched ignoring case), or null if it has none
     */
    public DataObject getValue(String column) {
        String c = getSchemaColumn(column);
        if (c == null) {
            return null;
        }
        return values.get(c);
    }

    /**
     * @return a copy of the values set on this node; only columns that have a value appear
     */
    public Map<String, DataObject> getValues() {
        return new LinkedHashMap<String, DataObject>(values);
    }

    /**
     * Adds a child and makes this node one of the child's parents.
     */
    public void addChild(DataNode child) {
        children.add(child);
        child.parents.add(this);
    }

    /**
     * The live collection of children; removing through it detaches the child on this side only.
     */
    public Collection<DataNode> getChildren() {
        return children;
    }

    /**
     * @return a copy of this node's parents, so callers may detach while iterating
     */
    public Set<DataNode> getParents() {
        return new LinkedHashSet<DataNode>(parents);
    }

    /**
     * Removes the child from this node; the child's parent link is left to removeParent.
     */
    public void removeChild(DataNode child) {
        children.remove(child);
    }

    /**
     * Removes the parent from this node; the parent's child link is left to removeChild.
     */
    public void removeParent(DataNode parent) {
        parents.remove(parent);
    }

    /**
     * Checks that every column that may not be null has a value. Columns with a default value,
     * auto-increment columns and foreign key columns (filled from the parent rows when written)
     * are not required. On failure getMessage and getErrorCode describe the problem.
     */
    public boolean validateData() {
        StringBuilder missing = new StringBuilder();
        for (String column : schema.getColumns()) {
            String nullable = schema.getAttribute(column, Schema.ISNULLABLE);
            if (nullable == null) {
                continue;
            }
            // JDBC reports columnNoNulls as "0"; SqlCreateSchema writes "typeNoNulls"
            if (!nullable.equals("0") && !nullable.equalsIgnoreCase("typeNoNulls")) {
                continue;
            }
            if (values.get(column) != null) {
                continue;
            }
            String defaultValue = schema.getAttribute(column, Schema.DEFAULT_VALUE);
            if (defaultValue != null && !defaultValue.equals("")) {
                continue;
            }
            String ai = schema.getAttribute(column, Schema.AUTOINCREMENT);
            if (ai != null && ai.equalsIgnoreCase(Schema.AUTOINCREMENT_TRUE)) {
                continue;
            }
            if (schema.getAttribute(column, Schema.FK_TABLE) != null) {
                continue;
            }
            if (missing.length() > 0) {
                missing.append(", ");
            }
            missing.append(column);
        }
        if (missing.length() > 0) {
            message = "DataNode " + schema.getName() + " has no value for the required column(s) " + missing;
            errorCode = NOT_NULL_VIOLATION;
            return false;
        }
        message = "";
        errorCode = "00000";
        return true;
    }

    /**
     * @return why the last validateData call failed, or an empty string
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the SQLSTATE of the last validateData call; never null
     */
    public String getErrorCode() {
        return errorCode;
    }

    public boolean isMergeable() {
        return mergeable;
    }

    public void setMergeable() {
        this.mergeable = true;
    }

    public boolean isUpdateable() {
        return updateable;
    }

    public void setUpdateable() {
        this.updateable = true;
    }

    /**
     * Records the key generated when this node was written.
     */
    public void setLastKey(long lastKey) {
        this.lastKey = lastKey;
    }

    public long getLastKey() {
        return lastKey;
    }

    @Override
    public String toString() {
        Map<String, String> shown = new HashMap<String, String>();
        for (Map.Entry<String, DataObject> e : values.entrySet()) {
            String value = String.valueOf(e.getValue());
            if (value.length() > 50) {
                value = value.substring(0, 50) + "...";
            }
            shown.put(e.getKey(), value);
        }
        return schema.getName() + shown;
    }
}
