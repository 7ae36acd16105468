package com.garvotra.datamanager.xml;

import com.garvotra.datamanager.DataFilter;
import com.garvotra.datamanager.DataManager;
import com.garvotra.datamanager.DataNode;
import com.garvotra.datamanager.Schema;
import com.garvotra.datamanager.Schemas;
import com.garvotra.scraper.ScrapingSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class XmlDataManager extends DataManager {

    String fileName;
    String encoding = "";
    String header = "";
    public static final String OUTPUT_FILE = "OutputFile";
    public static final String XML_ENCODING = "XmlEncoding";
    public static final String XML_HEADER_VALUE = "XmlHeaderValue";
    private XmlDataWriter dw;
    
    private static Logger log = Logger.getLogger(XmlDataManager.class);

    public XmlDataManager(String filename, ScrapingSession session) {
        super(session);
        this.fileName = filename;
        this.schemas = new Schemas();
    }

    protected XmlDataWriter getNewDataWriter() {
        XmlDataWriter dw = new XmlDataWriter(this.fileName, this.header);
        // An empty encoding leaves the writer on its default. A non-empty header is inserted into
        // the file as soon as the writer is built.
        if(!this.encoding.equals("")) dw.setCharEncoding(encoding);
        return dw;
    }

    /**
     * Registers a schema whose columns are typed as primary, child or
     * attribute values.
     *
     * @param name Name of parent node, also used as its primary value column.
     * @param childValues Columns written as child elements.
     * @param attributes Columns written as attributes of the node.
     */
    public void addSchema(String name, String[] childValues, String[] attributes) {
        // The schema name doubles as the primary value column. A column listed in both arrays ends
        // up an attribute, because attributes are put last and replace earlier entries.
        Map<String, String> primaryType = new HashMap<String, String>();
        Map<String, Map<String, String>> columns = new HashMap<String, Map<String, String>>();
        primaryType.put("type", "primary_value");
        columns.put(name, primaryType);
        // All child columns share one type map, and all attribute columns share another.
        Map<String, String> childType = new HashMap<String, String>();
        childType.put("type", "child_value");
        Map<String, String> attributeType = new HashMap<String, String>();
        attributeType.put("type", "attribute_value");
        if (childValues != null) {
            for (String childValue : childValues) {
                columns.put(childValue, childType);
            }
        }
        if (attributes != null) {
            for (String attribute : attributes) {
                columns.put(attribute, attributeType);
            }
        }
        schemas.addSchema(new Schema(name, columns));
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * @param encoding the encoding to set
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
        try {
            // Replaces the writer, so the previous writer's records of written nodes are lost. A
            // non-empty header is inserted again at the start of the file.
            this.dw = getNewDataWriter();
        } catch (Exception ex) {
            log.error(ex);
        }
    }

    /**
     * @return the header
     */
    public String getHeader() {
        return header;
    }

    /**
     * @param header the header to set
     */
    public void setHeader(String header) {
        this.header = header;
        try {
            this.dw = getNewDataWriter();
        } catch (Exception ex) {
            log.error(ex);
        }
    }

    public void close() {
    }

    public void buildSchemas() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean flush() {
        if (dw == null) {
            dw = getNewDataWriter();
        }
        // The writer takes no filters, so the registered ones run on the tree here.
        for (DataFilter f : this.filters) {
            f.run(this.root);
        }
        // Writes first, then drops the records of written nodes no longer held in
        // currentDataNodes, so later nodes cannot nest under them. Written nodes that are no
        // longer open leave the tree, and open ones lose their written children, so the next
        // flush does not write them again.
        boolean retVal = dw.flush(this.root);
        for (DataNode n : new ArrayList<DataNode>(this.root.getChildren())) {
            if (!this.currentDataNodes.containsValue(n)) {
                this.root.removeChild(n);
            } else {
                n.getChildren().clear();
            }
        }
        try {
            this.dw.clearComplement(this.currentDataNodes);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(XmlDataManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        return retVal;
    }
}
