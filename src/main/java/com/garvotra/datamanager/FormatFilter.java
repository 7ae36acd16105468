/*
 * Rewrites the values of every node in a tree by passing them through a chain of formatters. run
 * copies each node's unwrapped values into a plain map and hands each formatter, in the order
 * added, the node's schema name and the current map. It then clears the node and loads the final
 * map back. With no formatters added, run returns false and leaves every node untouched.
 */
package com.garvotra.datamanager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FormatFilter implements DataFilter {
    private static Logger log = Logger.getLogger(FormatFilter.class);
    List<DataFormatter> formatters;

    public FormatFilter(Schemas schemas) {
        this.formatters = new ArrayList<DataFormatter>();
    }

    public void addDataFormatter(DataFormatter formatter) {
        formatters.add(formatter);
    }

    /**
     * Passes the values of every DataNode in the tree through each formatter in turn and
     * replaces the node's values with the tidied map.
     * @return true if any node was formatted
     */
    public boolean run(RootNode root) {
        boolean returnVal = false;
        if (formatters.isEmpty()) {
            return false;
        }
        for (DataNode n : root.getAllNodes()) {
            Map<String, Object> data = new HashMap<String, Object>();
            for (Map.Entry<String, DataObject> e : n.getValues().entrySet()) {
                data.put(e.getKey(), e.getValue().getValue());
            }
            // A null result leaves the map unchanged for the next formatter; a non-null one is
            // copied, so later formatters never share its map. run returns true once any node is
            // reloaded, even if no formatter changed anything.
            for (DataFormatter f : formatters) {
                Map tidied = f.tidyData(n.getSchema().getName(), data);
                if (tidied != null) {
                    data = new HashMap<String, Object>(tidied);
                }
            }
            try {
                n.clearData();
                n.addData(data);
                returnVal = true;
            } catch (UnsupportedEncodingException e) {
                log.error("Error formatting DataNode " + n, e);
            }
        }
        return returnVal;
    }
}
