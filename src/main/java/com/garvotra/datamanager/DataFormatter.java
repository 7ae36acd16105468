/*
 * Turns one schema's named column values into a tidied map.
 */
package com.garvotra.datamanager;

import java.util.Map;

public interface DataFormatter{
    public Map tidyData(String schema, Map<String, Object> data);
}
