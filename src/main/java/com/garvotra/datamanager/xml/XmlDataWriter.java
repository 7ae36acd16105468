package com.garvotra.datamanager.xml;

import com.garvotra.datamanager.DataFilter;
import com.garvotra.datamanager.DataNode;
import com.garvotra.datamanager.DataObject;
import com.garvotra.datamanager.DataWriter;
import com.garvotra.datamanager.RootNode;
import com.garvotra.datamanager.Schema;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Builds the file by inserting text at byte offsets. writtenNodes, writtenNodesIndex and
 * writtenNodesTabs are parallel lists that must be added to and removed from at the same index.
 * Each offset points at the start of that node's closing tag, which is where its children go.
 */
class XmlDataWriter extends DataWriter {

    private ArrayList<DataNode> writtenNodes;
    private ArrayList<Long> writtenNodesIndex;
    private ArrayList<Integer> writtenNodesTabs;
    //Records of all the elements inserted into the file
    private Set<DataNode> inserted;
    private static String defaultEncoding = "ISO-8859-1";
    private static Logger log = Logger.getLogger(XmlDataWriter.class);

    String linebreak;
    private File outFile;
    private String file;
    private String charEncoding;
    String heading;

    /**
     * Constructor
     *
     * @param file Output file name.
     * @param heading Text written at the start of the file; nothing is
     * written if it is empty.
     */
    public XmlDataWriter(String file, String heading) {
        this.file = file;
        outFile = new File(file);
        writtenNodes = new ArrayList<DataNode>();
        writtenNodesIndex = new ArrayList<Long>();
        writtenNodesTabs = new ArrayList<Integer>();
        linebreak =  System.getProperty("line.separator");

        charEncoding = defaultEncoding;
        this.heading = heading;
        // Each writer prepends a non-empty heading to whatever the file already holds.
        if (!heading.equals("")) {
            insertIntoFile(outFile, 0, heading);
        }
        inserted = new HashSet<DataNode>();
    }

    /**
     * Writes every child tree of the given RootNode that has not been written
     * yet into the output file. Nodes without parents are appended to the end
     * of the file; nodes with parents are nested inside each written parent.
     *
     * @param root The RootNode the trees hang off.
     * @returns Always true; errors for single nodes are logged.
     *
     */
    public boolean write(RootNode root, List<DataFilter> filters) {

        for (DataNode n : root.getChildren()) {

            if (!inserted.contains(n)) {
                try {
                    System.out.println("**calling writeDataNode for "+n);
                    writeDataNode(n);
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("ERROR WRITING DATANODE " + n, e);
                }
            }
        }

        return true;
    }

    private void writeDataNode(DataNode n) throws IOException {


        // If a parent is not in the file yet, the node is neither written nor marked inserted, so
        // a later write retries it.
        if (setForeignKeys(n)) {

            //Add the current node to the tree
            if (n.getParents().isEmpty()) {
                System.out.println("printing for empty parents node");
                // Example: with a file length of 100 and a 30-char opening tag, the closing tag
                // goes at 130, and 130 is recorded for children.
                long offset = outFile.length();
                String openString = writeOpen(n, 0);
                String closeString = writeClose(n, 0);
                // Offsets count the bytes of the text in charEncoding.
                long openLength = openString.getBytes(this.charEncoding).length;
                insertIntoFile(outFile, offset, openString);
                offset += openLength;
                insertIntoFile(outFile, offset, closeString);
                // Appending at the end moves no recorded offset, so updateOffsets is not called
                // here.
                addWrittenNode(n, offset, 0);
                inserted.add(n);
                //Recur for children but don't update that file or rewrite 
                //children of this node

                for (DataNode child : n.getChildren()) {
                    System.out.println("calling write for child "+child);
                    this.writeDataNode(child);
                }

            } else {
                System.out.println("printing for non-empty parents node");
                for (DataNode parent : n.getParents()) {

                    //Loop through the list of tuples we have written,
                    //if the parent tuple is the same then add a child into the file

                    for (int i = 0; i < writtenNodes.size(); i++) {
                        // A parent recorded several times gets a copy of this node under each
                        // record.
                        if (parent.equals(writtenNodes.get(i))) {

                            long offset = writtenNodesIndex.get(i);
                            int parentTabs = writtenNodesTabs.get(i);
                            //Add child opening child and its value to the output
                            String openString = writeOpen(n, parentTabs + 1);
                            insertIntoFile(outFile, offset, openString);
                            long openLength = openString.getBytes(this.charEncoding).length;
                            // The >= test also moves the parent's own offset, so its next child
                            // lands after this one. Example: a parent at 200 moves to 240 after a
                            // 40-char open, then to 250 after the 10-char close inserted at 240.
                            // This node is recorded at 240.
                            updateOffsets(offset, openLength);
                            offset += openLength;
                            //Add closing child
                            String closeString = writeClose(n, parentTabs + 1);
                            long closeLength = closeString.getBytes(this.charEncoding).length;
                            insertIntoFile(outFile, offset, closeString);
                            updateOffsets(offset, closeLength);
                            //Add current tuple to the list of written tuples

                            addWrittenNode(n, offset, parentTabs + 1);

                        }
                    }
                }

                inserted.add(n);
                //Recur for children
                for (DataNode child : n.getChildren()) {
                    this.writeDataNode(child);
                }

            }
        }
    }

    public boolean flush(RootNode n) {
        boolean returnval = write(n, null);

        //Clear the written nodes used for this tree
        for (DataNode node : n.getChildren()) {
            // Clearing the records lets the same root children be written again on a later flush.
            clearWrittenNode(node);
        }

        return returnval;

    }

    private void clearWrittenNode(DataNode n) {
        inserted.remove(n);
        // Loops because a node nested under several parent copies is recorded once per copy.
        while (writtenNodes.contains(n)) {
            int index = writtenNodes.indexOf(n);
            writtenNodes.remove(index);
            writtenNodesIndex.remove(index);
            writtenNodesTabs.remove(index);
        }
        for (DataNode child : n.getChildren()) {
            // Children that still have other parents keep their records, and only orphaned ones
            // are cleared.
            child.removeParent(n);
            if (child.getParents().isEmpty()) {
                clearWrittenNode(child);
            }
        }
    }

    private void addWrittenNode(DataNode n, long offset, int tabs) {

        writtenNodes.add(n);
        writtenNodesIndex.add(offset);
        writtenNodesTabs.add(tabs);
    }

    //Update the written indices to correspond to the offset
    private void updateOffsets(long offset, long offsetAddition) {
        for (int i = 0; i < writtenNodesIndex.size(); i++) {
            long savedOffset = writtenNodesIndex.get(i);
            if (savedOffset >= offset) {
                long newOffset = savedOffset + offsetAddition;
                writtenNodesIndex.set(i, newOffset);
            }
        }
    }

    //Return a string of the closing tag for the input node with given
    //proceding tabs
    private String writeClose(DataNode n, int tabs) {
        String tabsString = "";
        for (int i = 0; i < tabs; i++) {
            tabsString += "\t";
        }

        //Close the tag
        return tabsString + "</" + xmlEncode(n.getSchema().getName()) + ">" + linebreak;
    }

    /**
     * Returns the opening tag of the node together with its values. The
     * column named like the schema is the primary value and appears as text
     * right after the opening tag, attribute columns become attributes of the
     * tag and all other columns become child elements. For example:
     *
     * <parent attr='a'>
     *     primaryValue
     *     <child>value</child>
     */
    private String writeOpen(DataNode n, int tabs) {

        //Keep track of the tabs to present for formatting
        String tabsString = "";
        for (int i = 0; i < tabs; i++) {
            tabsString += "\t";
        }

        //Open the tag
        String attributes = tabsString + "<" + xmlEncode(n.getSchema().getName());

        //Write discovered children and create tag name
        String childValues = "";
        String primaryValue = "";

        for (String column : n.getSchema().getColumns()) {

            //For columns with a value, keep track of what type of 
            //column they are first

            String type = String.valueOf(n.getSchema().getAttribute(column, "type"));

            // The column named like the schema is the primary value, whatever its type attribute
            // says.
            if (n.getSchema().getName().equals(column)) {

                DataObject obj = n.getValue(column);
                Object value;
                if (obj == null) {
                    value = null;
                } else {
                    value = n.getValue(column).getValue();
                }

                if (value != null) {
                    primaryValue += this.linebreak + tabsString + "\t" + String.valueOf(value);
                }

            } else if (type.equals("attribute_value")) {

                DataObject obj = n.getValue(column);
                Object value;
                if (obj == null) {
                    value = null;
                } else {
                    value = n.getValue(column).getValue();
                }

                if (value != null) {
                    // The value is escaped, including the ' that would otherwise end the
                    // single-quoted attribute. The column name is not escaped.
                    attributes += " " + column + "='" + xmlEncode(String.valueOf(value)) + "'";
                }

            } else {

                DataObject obj = n.getValue(column);
                Object value;
                if (obj == null) {
                    value = null;
                } else {
                    value = n.getValue(column).getValue();
                }

                //If the value is null then ignore it
                if (value != null) {
                    childValues += this.linebreak + tabsString + "\t<" + xmlEncode(column) + ">" + xmlEncode(String.valueOf(value)) + "</" + xmlEncode(column) + ">";
                }

            }
        }
        // Only the primary value text needs escaping here. The added linebreak and tab hold no
        // special chars, and child values were escaped when built.
        String output = attributes + ">" + xmlEncode(primaryValue) + childValues + this.linebreak;

        return output;

    }

    private void insertIntoFile(File file, long offset, String data) {
        System.out.println("calling insertIntoFile "+file);

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            raf.seek(offset);
            StringBuilder fileTail = new StringBuilder(data);
            // Reads everything after the offset and rewrites data plus that
            // tail. Each insert therefore costs time in proportion to the rest of the file.
            while (true) {
                String line = raf.readLine();
                if (line == null) {
                    break;
                } else {
                    line = new String(line.getBytes("ISO-8859-1"), this.charEncoding);
                    fileTail.append(line + this.linebreak);
                }
            }
            raf.seek(offset);
            raf.write(fileTail.toString().getBytes(this.charEncoding));
            raf.setLength(raf.getFilePointer());
            raf.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     *
     * @param node The node to set foreign keys for
     * @return Returns whether the foreign keys are set or not. If the parents
     * haven't been written yet it will return false
     */
    private boolean setForeignKeys(DataNode node) {

        //Make sure that the parents are actually in the file before
        //adding the child
        for (DataNode parent : node.getParents()) {
            if (!inserted.contains(parent)) {
                return false;
            }
        }

        // Once all parents are inserted, the result is always true.
        boolean returnVal = true;

        Schema s = node.getSchema();

        //Set foreign keys
        for (String column : s.getColumns()) {
            String fkTableName = s.getAttribute(column, "fkTableName");
            String fkColumnName = s.getAttribute(column, "fkColumnName");
            if ((fkTableName != null) && (fkColumnName != null)) {
                //Set the fk column value to that of the fk column name

                for (DataNode parent : node.getParents()) {
                    if (parent.getSchema().getName().equals(fkTableName)) {
                        DataObject fkValue = parent.getValue(fkColumnName);
                        System.out.println("***adding parent value "+fkValue);
                        node.addData(column, fkValue);
                    }
                }
            }
        }
        return returnVal;
    }

    private String xmlEncode(String input) {
        // & is replaced first so entities made by later steps are not escaped again: "<" becomes
        // "&lt;", not "&amp;lt;".
        input = input.replaceAll("&", "&amp;");
        input = input.replaceAll("<", "&lt;");
        input = input.replaceAll(">", "&gt;");
        input = input.replaceAll("'", "&apos;");
        input = input.replaceAll("\"", "&quot;");
        return input;
    }

    /**
     *
     * Getter for heading
     *
     */
    public String getHeading() {
        return heading;
    }

    /**
     *
     * Setter for heading
     *
     */
    public void setHeading(String heading) {
        this.heading = heading;
    }

    /**
     * @return the charEncoding
     */
    public String getCharEncoding() {
        return charEncoding;
    }

    /**
     * @param charEncoding the charEncoding to set
     */
    public void setCharEncoding(String charEncoding) {
        this.charEncoding = charEncoding;
    }

    /**
     * @return the file
     */
    public String getFile() {
        return file;
    }

    /**
     * @param file the file to set
     */
    public void setFile(String file) {
        this.file = file;
        this.outFile = new File(file);
    }

    /**
     * Clears the written nodes that are not among the values of the given
     * map. This map holds the data variables only.
     *
     * @param variables The map whose data node values we want to keep.
     */
    public void clearComplement(Map variables) throws Exception {

        //The written nodes not in 'variables' will be removed from
        //'writtenNodes'
        Collection c = variables.values();

        Collection<DataNode> toRemove = new HashSet<DataNode>();

        for (DataNode node : writtenNodes) {
            if (!c.contains(node)) {
                toRemove.add(node);
            }
        }

        // Removal happens after the scan because clearWrittenNode changes writtenNodes, and
        // removing while iterating it would throw ConcurrentModificationException.
        for (DataNode node : toRemove) {
            clearWrittenNode(node);
        }

        System.gc();
    }

    public void startWriting(String startUp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void finishWriting(String finishUp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void close() {
    }
}
