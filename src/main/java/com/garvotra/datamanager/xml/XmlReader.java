package com.garvotra.datamanager.xml;

import com.garvotra.datamanager.DataManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads XML files (such as exported schemas) into a DOM for a DataManager.
 */
public class XmlReader {
    private DataManager dm;

    public XmlReader(DataManager dm) {
        this.dm = dm;
    }

    /**
     * Parses the file into a DOM document.
     */
    public Document load(File file) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        try {
            return builder.parse(file);
        } catch (SAXException e) {
            dm.logError("Unable to parse " + file + ": " + e.getMessage());
            throw e;
        }
    }

    /**
     * Returns the direct child elements of parent with the given tag name, in document order.
     */
    public List<Element> getChildren(Node parent, String tagName) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).getTagName().equals(tagName)) {
                elements.add((Element) n);
            }
        }
        return elements;
    }
}
