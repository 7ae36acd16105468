/*
 * Gathers records into one in-progress DataNode per schema, links those nodes into a tree under a
 * RootNode by their foreign keys, and hands that tree to a DataWriter supplied by the subclass.
 * Callers load schemas first (importSchemas, setSchemas or buildSchemas), then call addData for a
 * schema, then commit or rollback it, and finally call write to send the root and the filters to a
 * new writer. The nodes in progress live in currentDataNodes, keyed by schema name. The updateable
 * and mergeable sets decide which flags addData sets on a node, and the session-variable switches
 * extend commit. The scraping session is optional, and every method that reads or changes session
 * variables needs one.
 */
package com.garvotra.datamanager;

import com.garvotra.Settings;
import com.garvotra.datamanager.xml.XmlDataManager;
import com.garvotra.datamanager.xml.XmlReader;
import com.garvotra.scraper.ScrapingSession;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class DataManager{
    /**
     * Top of the tree that write sends to the writer; addDataNode and connectTree attach nodes
     * here, and clearAllData replaces it.
     */
    protected RootNode root;
    /**
     * Schema names whose nodes get setUpdateable in addData, compared exactly against
     * Schema.getName, so letter case must match the stored name.
     */
    private Set<String> updateable;
    private Set<String> mergeable;
    private boolean clearSessionVars;
    protected Schemas schemas;
    protected List<DataFilter> filters;
    /**
     * At most one in-progress node per schema name; addData fills it, and commit or rollback drops
     * it. addData keys it by the caller's string, while addDataNode keys it by the schema's own
     * name.
     */
    protected Map<String, DataNode> currentDataNodes;
    /**
     * When true, each commit may also create and commit join-table nodes through setManyToMany.
     */
    private boolean autoManyToMany;
    protected ScrapingSession session;
    /**
     * Threshold for logDebug; with the default of ERROR, DEBUG is not at or above it, so debug
     * output stays silent until setLoggingLevel lowers it.
     */
    protected Level level;
    private boolean insertSessionVars;

    protected DataManager(ScrapingSession session){
        this.session = session;
        init();
    }

    protected DataManager(){        
        this.session = null;
        init();
    }

    /**
     * Rejects edition 0 before any state is allocated, so no instance ever exists in that edition.
     */
    private void init(){
        if (Settings.getEdition()==0){
            throw new IllegalStateException("DataManager is not supported in Screen-Scraper Basic Edition");
        }
        root = new RootNode();
        currentDataNodes = new HashMap<String, DataNode> ();
        updateable = new HashSet<String>();
        mergeable = new HashSet<String>();
        filters = new ArrayList<DataFilter>();
        clearSessionVars = false;
        insertSessionVars = false;
        autoManyToMany = false;
        level = Level.ERROR;
    }

    public abstract void buildSchemas();
    protected abstract DataWriter getNewDataWriter();

    /**
     * Needs a session; when enabled, commit first copies every session variable into the schema's
     * node.
     */
    public void addSessionVariablesOnCommit(boolean insertVars){
        if (session == null){
            throw new IllegalStateException("session is null, method unavailable");
        }
        this.insertSessionVars = insertVars;

    }

    /**
     * Needs a session; when enabled, commit clears the session variables that match the committed
     * schema's columns, after the node has been built.
     */
    public void clearSessionVariablesOnCommit(boolean clearVars){
        if (session == null){
            throw new IllegalStateException("session is null, method unavailable");
        }
        clearSessionVars = clearVars;
         
    }

    /**
     * Compares each column name of the schema with each session variable name, ignoring case, and
     * sets every match to null; a column "Title" clears both "TITLE" and "title".
     */
    public void clearSessionVariables(String table){
        if(session == null){
            throw new IllegalStateException("session not set in DataManager");
        }
        Iterator<String> itr = getColumns(table).iterator();
        Set sessionVars = session.getScrapingSessionState().getVariables().keySet();
        // Matches are collected first so that the session's variable key set is not changed while
        // it is being iterated.
        Set<String>varsToRemove = new HashSet<String> ();
        while(itr.hasNext()){
            Iterator svItr = sessionVars.iterator();
            String dmVar = itr.next().toUpperCase();
            while(svItr.hasNext()){
                String sessionVar = String.valueOf(svItr.next());
                if (sessionVar.toUpperCase().equals(dmVar)){
                    varsToRemove.add(sessionVar);
                }
            }
        }
        for(String var : varsToRemove){
            session.setVariable(var, null);
        }
    }

    /**
     * Filters pile up in the order they are added, and every later write gets all of them.
     */
    public void addDataFilter(DataFilter filter){
        filters.add(filter);
    }

    public void clearDataFilters(){
        filters.clear();
    }

    /**
     * Reads XML shaped as schemas, then schema with a name and columns, then column with a name
     * and attributes, then attribute with a name and an optional value. Any failure, including a
     * missing required child, is logged and returns false.
     */
    public boolean importSchemas(String file){
        try{
            XmlReader read = new XmlReader(this);
            Document doc = read.load(new File(file));
            Element root = doc.getDocumentElement();
            if(!root.getTagName().equals("schemas")){
                throw new Exception("xml does not contain schemas");
            }
            Schemas ss = new Schemas();
            List<Element> schemas = read.getChildren(root, "schema");
            
            for(Element schema : schemas){
                // Only the first matching child is used; when none exists, get(0) throws, and the
                // catch below turns that into false.
                Element schemaTableName = read.getChildren(schema, "name").get(0);
                String name = schemaTableName.getTextContent();
                Map<String, Map<String, String>> columnsMap = new HashMap<String, Map<String, String>> ();
                List<Element> columns = read.getChildren((Node) read.getChildren(schema, "columns").get(0), "column");
                
                for(Element column : columns){
                    Element columnName = read.getChildren(column, "name").get(0);
                    List<Element> attributes = read.getChildren((Node) read.getChildren(column, "attributes").get(0), "attribute");
                    Map<String, String> attributesMap = new HashMap<String, String>();
                    
                    for(Element attribute : attributes){
                        System.out.println("attribute: " + attribute.getTextContent());
                        Element attributeName = read.getChildren(attribute, "name").get(0);
                        String attributeNameText = attributeName.getTextContent();
                        List<Element> values = read.getChildren(attribute, "value");  
                        // An attribute without a value element is stored with a null value.
                        if (values.size()==0){
                            attributesMap.put(attributeNameText, null);
                        }else{
                            attributesMap.put(attributeNameText, values.get(0).getTextContent());
                        }
                    }
                    columnsMap.put(columnName.getTextContent(), attributesMap);
                }
                ss.addSchema(new Schema(name, columnsMap));
            }
            // The current schemas are replaced only after the whole file has parsed, so a failed
            // import leaves them unchanged.
            this.schemas = ss;
            return true;
        }catch(Exception e){
            logError("There was an error importing the schemas " + e.getMessage());
            return false;
        }

    }
    
    /**
     * Looks the table up through Schemas, unlike getSchema, which matches names itself while
     * ignoring case.
     */
    public Set<String> getColumns(String table){
        return schemas.getSchema(table).getColumns();
    }

    /**
     * Writes the schemas in the same XML shape that importSchemas reads, using an XmlDataManager
     * as the writer. Returns false when no schemas are loaded or when flush throws. Any existing
     * file is deleted first.
     */
    public boolean exportSchemas(String file) throws UnsupportedEncodingException{
        if (schemas == null){
            return false;
        }
        File test = new File(file);
        if(test.exists()){
            test.delete();
        }
        XmlDataManager dm = new XmlDataManager(file, this.session);
        String[] empty = new String[0];
        String[] schemaVars = {"schema_identifier", "name"};
        // Each addSchema call declares one element name and the data fields it carries; the
        // container elements carry none.
        dm.addSchema("schema", schemaVars, empty);
        dm.addSchema("schemas", empty, empty);
        String[] columnVars = {"name"};
        dm.addSchema("column", columnVars, empty);
        dm.addSchema("columns", empty, empty);
        String[] attributeVars = {"name", "value"};
        dm.addSchema("attribute", attributeVars , empty);
        dm.addSchema("attributes", empty, empty);

        DataNode schemasNode = dm.getNewDataNode("schemas");
        // Only the top schemas node is registered. Every other node hangs beneath it through
        // addChild, so the tree has a single top element.
        dm.addDataNode(schemasNode);
        for(Schema s : schemas.getSchemas()){
            Map<String, Object> schemaData = new HashMap<String, Object> ();
            schemaData.put("name", s.getName());
            DataNode schemaNode = dm.getNewDataNode("schema");
            schemasNode.addChild(schemaNode);
            DataNode columnsNode = dm.getNewDataNode("columns");
            schemaNode.addChild(columnsNode);
            schemaNode.addData(schemaData);

            for(String column : s.getColumns()){
                DataNode columnNode = dm.getNewDataNode("column");
                columnsNode.addChild(columnNode);
                DataNode attributesNode = dm.getNewDataNode("attributes");
                columnNode.addChild(attributesNode);
                columnNode.addData("name", column);
                Map<String, String> attributes = s.getAttributes(column);
                for(String attribute : attributes.keySet()){
                    Map<String, String> attributeData = new HashMap<String, String> ();
                    attributeData.put("name", attribute);
                    System.out.println("NAME ADDED: " + attribute);
                    attributeData.put("value", attributes.get(attribute));
                    System.out.println("VALUE ADDED: " + attributes.get(attribute));
                    DataNode attributeNode = dm.getNewDataNode("attribute");
                    attributeNode.addData(attributeData);
                    attributesNode.addChild(attributeNode);
                }
            }
        }
        try{
            dm.flush();
            return true;
        }catch(Exception ex){
            this.logError(ex.getMessage());
            return false;
        }
    }

    /**
     * Linear search by name, ignoring case, that returns null when nothing matches; schemas must
     * already be loaded.
     */
    public Schema getSchema(String table){
        for(Schema s : this.schemas.getSchemas()){
            if (s.getName().toLowerCase().equals(table.toLowerCase())){
                return s;
            }
        }
        return null;
    }

    /**
     * True adds the names of the schemas loaded right now, so schemas loaded later are not
     * covered. False also discards any flags that were set per table.
     */
    public void setGlobalUpdateEnabled(boolean update){
        if (update){
            for(Schema s : this.getSchemas().getSchemas()){
                updateable.add(s.getName()); 
            }
        }else{
            updateable = new HashSet<String>();
        }
    }

    public void setGlobalMergeEnabled(boolean merge){
        if (merge){
            for(Schema s : this.getSchemas().getSchemas()){
                mergeable.add(s.getName());
            }
        }else{
            mergeable = new HashSet<String>();
        }
    }

    /**
     * The name must match the schema's stored name exactly, because addData compares against
     * getSchema().getName().
     */
    public void setUpdateEnabled(String table, boolean update){
        if (update){
            updateable.add(table);
        }else{
            updateable.remove(table);
        }
    }

    public void setMergeEnabled(String table, boolean merge){
        if (merge){
            mergeable.add(table);

        }else{
            mergeable.remove(table);
        }
    }

    /**
     * The first call for a schema checks that schemas exist and that the name is known, then
     * creates and records the node. Later calls before commit add to that same node. The merge and
     * update flags are only ever set here, never cleared, so disabling them later does not affect
     * a node that already has them.
     */
    public void addData(String schema, Map<String, ? extends Object> data) throws UnsupportedEncodingException{
        DataNode n;
        if(currentDataNodes.containsKey(schema)){
            n = currentDataNodes.get(schema);
            n.addData(data);
        }else{
            if(schemas == null){
                throw new IllegalStateException("no schemas defined");
            }else if (schemas.getSchema(schema) == null){
                throw new IllegalArgumentException("unknown schema " + schema);
            }
            n = getNewDataNode(schema);
            n.addData(data);
            currentDataNodes.put(schema, n);
        }

        if (mergeable.contains(n.getSchema().getName())){
            n.setMergeable();
        }
        if(updateable.contains(n.getSchema().getName())){
            n.setUpdateable();
        }
    }

    /**
     * Wraps one column and value in a map and goes through the same path as the map form.
     */
    public void addData(String schema, String columName, Object value) throws UnsupportedEncodingException{
        HashMap<String, Object> m = new HashMap<String, Object> ();
        m.put(columName, value);
        this.addData(schema, m);
    }

    /**
     * Feeds the whole session variable map to addData for this schema.
     */
    public void addSessionVariables(String schema) throws UnsupportedEncodingException{
        if (this.session == null){
            throw new IllegalArgumentException("session not set");
        }
        addData(schema, session.getScrapingSessionState().getVariables());
    }

    /**
     * Needs a node in progress for the schema. Session variables are added first, and any failure
     * there is only printed. The node is then validated and linked into the tree even when it is
     * invalid, and the return value reports that validation. setManyToMany runs before the node is
     * removed, because it requires this node's table to still be in progress.
     */
    public boolean commit(String schema){
        if (insertSessionVars){
            try{
                addSessionVariables(schema);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        boolean returnVal = checkDataNode(schema);
        connectTree(getCurrentDataNode(schema));
        if (this.autoManyToMany){
            setManyToMany(getCurrentDataNode(schema));
        }
        currentDataNodes.remove(schema);
        if (clearSessionVars){
            this.clearSessionVariables(schema);
        }
        return returnVal;
    }

    /**
     * Routes to the session's error log when there is one, otherwise to standard error.
     */
    public void logError(String message){
        if (this.session != null){
            this.session.logError(message);
        }else{
            System.err.println(message);
        }
    }

    /**
     * Prints only when DEBUG is at or above level; with level set to DEBUG the check passes, and
     * with the default ERROR it fails.
     */
    public void logDebug(String message){
        if (Level.DEBUG.isGreaterOrEqual(level)){
            if (this.session != null){
                this.session.log(message);
            }else{
                System.out.println(message);
            }
        }
    }

    public void commitAll(){
        // commit removes entries from currentDataNodes, so iterate over a snapshot of the keys
        for(String schema : new ArrayList<String>(currentDataNodes.keySet())){
            commit(schema);
        }
        // Clearing the map afterwards also drops any parent nodes that connectTree created during
        // these commits; they remain attached to the root.
        currentDataNodes = new HashMap<String, DataNode> ();
    }

    /**
     * False when no node is in progress for the schema, otherwise the node's own validation
     * result.
     */
    public boolean checkDataNode(String schema){
        DataNode n =currentDataNodes.get(schema);
        if (n == null){
            return false;
        }else{
            return n.validateData();
        }
    }

    public String getMessage(String schema){
        DataNode n =currentDataNodes.get(schema);
        if (n == null){
            return "No DataNode in scope for schema " + schema;
        }else{
            return n.getMessage();
        }
    }

    public DataNode getCurrentDataNode(String schema){
        return currentDataNodes.get(schema);
    }

    /**
     * Drops the in-progress node and removes it from the root's direct children, where addDataNode
     * would have put it.
     */
    public void rollback(String schema){
        DataNode nodeToRemove = currentDataNodes.get(schema);
        currentDataNodes.remove(schema);
        root.removeChild(nodeToRemove);
    }

    /**
     * Depth-first walk from testNode that unlinks each direct reference to n. The visited set
     * stops shared or repeated children from being walked again, and removing through the iterator
     * lets the loop carry on.
     */
    private void removeDataNode(DataNode testNode, DataNode n, Set<DataNode> visitedNodes){
        visitedNodes.add(testNode);
        Iterator<DataNode> itr = testNode.getChildren().iterator();
        while(itr.hasNext()){
            DataNode child = itr.next();
            if (child == n){
                itr.remove();
                
            }else if(!visitedNodes.contains(child)){
                
                removeDataNode(child, n, visitedNodes);
            }
        }
    }

    /**
     * True only when every foreign-key column (key[0]) already has a value; a schema without
     * foreign keys gives true.
     */
    private boolean foreignKeysSet(DataNode n){
        Set<String[]> keys = n.getSchema().getForeignKeys();
        for(String[] key : keys ){
            DataObject value = n.getValue(key[0]);
            if (value == null){
                return false;
            }
        }
        return true;
    }

    public void setAutoManyToMany(boolean enable){
        this.autoManyToMany = enable;
    }

    public void setLoggingLevel(Level level){
        this.level = level;
    }

    /**
     * Looks for join schemas that reference at least two tables, including n's, and that are not
     * already in progress. When every table they reference has a node in progress, it builds a
     * join node, optionally fills it from session variables (ignoring failures), and adds and
     * commits it if it validates. Example: committing "movie" while "person" is in progress
     * creates a "person_movie" node that references both.
     */
    protected void setManyToMany(DataNode n){
        String table = n.getSchema().getName();
        for (Schema s : this.schemas.getSchemas()){
            Set<String> fkTables = s.getFKTables();
            String cTable = s.getName();
            if(currentDataNodes.containsKey(cTable)){
                continue;
            }
            if(fkTables.size() < 2){
                continue;
            }
            if(fkTables.contains(table)){
                boolean fkRelationshipNodesExist = true;
                for(String fkTable : fkTables){
                    if(!currentDataNodes.containsKey(fkTable)){
                        fkRelationshipNodesExist = false;
                    }
                }
                if(fkRelationshipNodesExist){
                    DataNode manyToManyNode = getNewDataNode(cTable);
                    if (this.insertSessionVars){
                        try{
                            manyToManyNode.addData(this.session.getScrapingSessionState().getVariables());
                        }catch(Exception e){

                        }
                    }
                    if (manyToManyNode.validateData()){
                        logDebug("Adding many to many relationship node " + cTable);
                        this.addDataNode(manyToManyNode);
                        this.commit(cTable);
                    }
                    
                }


            }

        }

    }

    /**
     * A node with no foreign-key tables, or with all its key values already set, goes straight
     * under the root. Otherwise it becomes a child of the in-progress node for each referenced
     * table.
     */
    protected void connectTree(DataNode n){
        Set<String> fkTables = n.getSchema().getFKTables();
        if(fkTables.isEmpty()){
            this.root.addChild(n);
            return;
        }else
        if(this.foreignKeysSet(n)){
            this.root.addChild(n);
            return;
        }
        for(String table : fkTables){
            DataNode parent;
            if (currentDataNodes.containsKey(table)){
                parent = currentDataNodes.get(table);
            }else{
                // A missing parent is created empty and registered, so a later addData for that
                // table fills the same node.
                parent = getNewDataNode(table);
                this.addDataNode(parent);
            }
            parent.addChild(n);
        }
    }

    /**
     * Uses the case-insensitive getSchema and throws for an unknown table instead of returning
     * null.
     */
    public DataNode getNewDataNode(String table){
        Schema s = getSchema(table);
        if (s == null){
            throw new IllegalArgumentException("unknown schema " + table);
        }
        DataNode n = new DataNode(s);
        return n;
    }

    /**
     * Replaces any in-progress node of the same schema name in the map, while the earlier node
     * stays under the root.
     */
    public synchronized void addDataNode(DataNode n){
        currentDataNodes.put(n.getSchema().getName(), n);
        root.addChild(n);
    }

    /**
     * Resets only the tree and the in-progress nodes; schemas, filters and flags are kept.
     */
    public synchronized void clearAllData(){
        root = new RootNode();
        currentDataNodes.clear();
    }

    public Schemas getSchemas(){
        return this.schemas;
    }

    /**
     * The schema must be loaded; the key is recorded on the Schema from which connectTree and
     * setManyToMany later read it.
     */
    public void addForeignKey(String schema, String column, String fkSchema, String fkColumn){
        Schema s = schemas.getSchema(schema);
        s.addForeignKey(column, fkSchema, fkColumn);
    }

    public synchronized void setSchemas(Schemas schemas){
        this.schemas = schemas;
    }

    public abstract boolean flush();

    /**
     * Builds a fresh writer on each call and hands it the entire tree together with every
     * registered filter.
     */
    public synchronized boolean write(){
        DataWriter dw = getNewDataWriter();
        boolean returnval = dw.write(root, filters);
        return returnval;
    }

    public RootNode getRoot(){
        return root;
    }

    public abstract void close();
}
