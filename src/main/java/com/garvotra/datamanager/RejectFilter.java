package com.garvotra.datamanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data filter which removes all DataNodes which match particular criteria
 */
public class RejectFilter implements DataFilter {

    private List<Reject> reject;
    private Schemas schemas;

    class Reject {

        public Reject(String table, String column, String regex) {
            this.table = table;
            this.column = column;
            this.regex = Pattern.compile(regex);
        }
        public String table;
        public String column;
        public Pattern regex;
    }

    private RejectFilter(Schemas schemas) {
        this.schemas = schemas;
        this.reject = new ArrayList<Reject>();
    }

    public static RejectFilter register(DataManager dm) {
        RejectFilter f = new RejectFilter(dm.getSchemas());
        dm.addDataFilter(f);
        return f;
    }

    /**
     * Adds a new DataValue to reject
     * @param table Name of the DataNode to filter
     * @param column Name of the Column to filter
     * @param regex Regular expression to match
     */
    public void addReject(String table, String column, String regex) {
        this.reject.add(new Reject(table, column, regex));
    }

    /**
     * Detaches all DataNodes whose filtered column value matches a reject pattern from their parents
     * and from the root
     * @param root RootNode to filter
     * @return true if DataNodes were filtered out.
     */
    public boolean run(RootNode root) {

        boolean returnVal = false;

        for (Reject r : this.reject) {

            Set<DataNode> children = root.getChildren(r.table);

            for (DataNode child : children) {
                Map<String,DataObject> values = child.getValues();

                boolean reject = false;
                for (String column : values.keySet()) {
                    if (!column.equals(r.column))
                        continue;

                    Matcher m = r.regex.matcher(String.valueOf(values.get(column)));
                    if (m.matches()) {
                        reject = true;
                        break;
                    }
                }
                if (reject) {
                    returnVal = true;
                    Set<DataNode> parents = child.getParents();
                    for (DataNode parent : parents) {
                        parent.removeChild(child);
                        child.removeParent(parent);
                    }
                    root.removeChild(child);
                    
                }
            }
        }
        return returnVal;
    }
}
