package com.garvotra.webbrowser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Helpers for reading values from DOM nodes chosen in the GarvoTraWebBrowser.
 */
public final class DOMHelper {

    private DOMHelper() {
    }

    /**
     * Returns the attributes of a node that are among the given names, as name => value, in the
     * order of the names. Names are matched without regard to case. The name "text anywhere" is
     * given the text content of the node, when it has any.
     *
     * @param node The node (an element or a text node).
     * @param attributeNames The attribute names of interest.
     * @return The matching attributes; empty if none match.
     */
    public static Map<String, String> getAttributeMap(Node node, String[] attributeNames) {
        Map<String, String> attributeMap = new LinkedHashMap<String, String>();
        if (node == null || attributeNames == null) {
            return attributeMap;
        }
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributeNames.length; i++) {
            String attributeName = attributeNames[i];
            if ("text anywhere".equals(attributeName)) {
                String text = node.getTextContent();
                if (text != null && text.trim().length() > 0) {
                    attributeMap.put(attributeName, text.trim().replaceAll("\\s+", " "));
                }
                continue;
            }
            if (attributes == null) {
                continue;
            }
            for (int j = 0; j < attributes.getLength(); j++) {
                Node attribute = attributes.item(j);
                if (attribute.getNodeName().equalsIgnoreCase(attributeName)) {
                    attributeMap.put(attributeName, attribute.getNodeValue());
                    break;
                }
            }
        }
        return attributeMap;
    }
}
