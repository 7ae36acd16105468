package com.garvotra.datamanager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The set of table schemas a DataManager knows, keyed by schema name. Names are matched exactly;
 * DataManager.getSchema offers the lookup that ignores case. Schemas are kept in the order they
 * were added.
 */
public class Schemas {
    private Map<String, Schema> schemas = new LinkedHashMap<String, Schema>();

    /**
     * Adds a schema, replacing any schema of the same name.
     */
    public void addSchema(Schema schema) {
        schemas.put(schema.getName(), schema);
    }

    /**
     * @return the schema with exactly this name, or null if there is none
     */
    public Schema getSchema(String name) {
        return schemas.get(name);
    }

    public Collection<Schema> getSchemas() {
        return schemas.values();
    }

    @Override
    public String toString() {
        StringBuilder value = new StringBuilder();
        for (Schema s : schemas.values()) {
            value.append(s).append("\n");
        }
        return value.toString();
    }
}
