package com.garvotra.webbrowser;

import java.awt.BorderLayout;
import java.io.StringReader;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Shows a page so the user can pick one of its HTML elements, for example the field a navigation
 * action works on. The page is parsed into a W3C DOM and shown as a tree of its elements and
 * texts. While listening is enabled, choosing a node tells the observers, passing the chosen
 * org.w3c.dom.Node.
 */
public class GarvoTraWebBrowser extends JPanel {

    /* Logger */
    public static Logger log = Logger.getLogger(GarvoTraWebBrowser.class);

    /** Longest text shown for one node. */
    private static final int MAX_LABEL_TEXT = 80;

    /** Tells the observers which node was chosen. */
    private final NodeObservable observable = new NodeObservable();

    private JTree tree = null;

    /** Whether choosing a node is reported to the observers. */
    private boolean listening = true;

    public GarvoTraWebBrowser() {
        super(new BorderLayout());

        tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode("No page loaded")));
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
                if (!listening || treeNode == null || !(treeNode.getUserObject() instanceof DisplayedNode)) {
                    return;
                }
                observable.notifyNode(((DisplayedNode) treeNode.getUserObject()).node);
            }
        });

        add(new JLabel("Select the HTML element for this action:"), BorderLayout.NORTH);
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    /**
     * Loads a page.
     * @param html The HTML of the page (may be null).
     * @param baseUrl The URL the page came from (may be null).
     */
    public void setHTML(String html, String baseUrl) {
        DefaultMutableTreeNode root = null;
        try {
            DOMParser parser = new DOMParser();
            InputSource inputSource = new InputSource(new StringReader(html == null ? "" : html));
            if (baseUrl != null) {
                inputSource.setSystemId(baseUrl);
            }
            parser.parse(inputSource);
            Document document = parser.getDocument();
            root = buildTreeNode(document.getDocumentElement());
        } catch (Exception e) {
            log.warn("The page could not be parsed: " + e.getMessage());
        }
        if (root == null) {
            root = new DefaultMutableTreeNode("No page loaded");
        }
        tree.setModel(new DefaultTreeModel(root));
        for (int i = 0; i < tree.getRowCount() && i < 50; i++) {
            tree.expandRow(i);
        }
    }

    private DefaultMutableTreeNode buildTreeNode(Node node) {
        if (node == null) {
            return null;
        }
        DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(new DisplayedNode(node));
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String name = child.getNodeName();
                if (!"SCRIPT".equalsIgnoreCase(name) && !"STYLE".equalsIgnoreCase(name)) {
                    treeNode.add(buildTreeNode(child));
                }
            } else if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue() != null
                    && child.getNodeValue().trim().length() > 0) {
                treeNode.add(new DefaultMutableTreeNode(new DisplayedNode(child), false));
            }
        }
        return treeNode;
    }

    /**
     * Clears the current choice.
     */
    public void reset() {
        tree.clearSelection();
    }

    /** Turns on reporting of chosen elements. */
    public void enableFormListeners() {
        listening = true;
    }

    /** Turns off reporting of chosen elements, so the page can be browsed freely. */
    public void disableFormListeners() {
        listening = false;
    }

    public void addObserver(Observer observer) {
        observable.addObserver(observer);
    }

    public void deleteObserver(Observer observer) {
        observable.deleteObserver(observer);
    }

    /**
     * Observable whose notification is triggered by the browser.
     */
    private static class NodeObservable extends Observable {
        void notifyNode(Node node) {
            setChanged();
            notifyObservers(node);
        }
    }

    /**
     * A DOM node with the label shown in the tree.
     */
    private static class DisplayedNode {
        final Node node;

        DisplayedNode(Node node) {
            this.node = node;
        }

        public String toString() {
            if (node.getNodeType() == Node.TEXT_NODE) {
                return shorten(node.getNodeValue().trim());
            }
            StringBuffer label = new StringBuffer("<" + node.getNodeName().toLowerCase());
            NamedNodeMap attributes = node.getAttributes();
            if (attributes != null) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node attribute = attributes.item(i);
                    label.append(' ').append(attribute.getNodeName().toLowerCase()).append("=\"")
                            .append(shorten(attribute.getNodeValue())).append('"');
                }
            }
            label.append('>');
            if (node instanceof Element && ((Element) node).getElementsByTagName("*").getLength() == 0
                    && node.getTextContent() != null && node.getTextContent().trim().length() > 0) {
                label.append(' ').append(shorten(node.getTextContent().trim()));
            }
            return label.toString();
        }

        private static String shorten(String text) {
            if (text == null) {
                return "";
            }
            text = text.replaceAll("\\s+", " ");
            if (text.length() > MAX_LABEL_TEXT) {
                return text.substring(0, MAX_LABEL_TEXT) + "...";
            }
            return text;
        }
    }
}
