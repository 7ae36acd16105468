/*
 * Stand-in for Cobra's org.lobobrowser.html.gui.HtmlPanel (see org.lobobrowser.html
 * .UserAgentContext), the Swing component that renders an HTML DOM document. This plain stand-in
 * writes the document back out as HTML and shows it in a non-editable JEditorPane ("text/html",
 * Swing's own HTML 3.2 renderer) inside a scroll pane; scripts are left out. Relative links and
 * images are resolved against the document URI. A clicked link is passed to the renderer context's
 * linkClicked. Mouse listeners added to the panel also hear the document view.
 */
package org.lobobrowser.html.gui;

import java.awt.BorderLayout;
import java.awt.event.MouseListener;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.lobobrowser.html.HtmlRendererContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HtmlPanel extends JPanel
{
    private static Logger log = Logger.getLogger(HtmlPanel.class);

    private final JEditorPane editorPane = new JEditorPane();
    private final HTMLEditorKit editorKit = new HTMLEditorKit();

    private Document document;
    private HtmlRendererContext rendererContext;

    public HtmlPanel()
    {
        super(new BorderLayout());
        editorPane.setEditable(false);
        editorPane.setEditorKit(editorKit);
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    followLink(e);
                }
            }
        });
        add(new JScrollPane(editorPane), BorderLayout.CENTER);
    }

    /**
     * The listener hears mouse events on the panel and on the view showing the document.
     */
    public synchronized void addMouseListener(MouseListener l)
    {
        super.addMouseListener(l);
        editorPane.addMouseListener(l);
    }

    public synchronized void removeMouseListener(MouseListener l)
    {
        super.removeMouseListener(l);
        editorPane.removeMouseListener(l);
    }

    /**
     * Returns the document shown, or null.
     */
    public Document getDocument()
    {
        return document;
    }

    /**
     * Shows the document; links clicked in it go to the renderer context. May be called from any
     * thread: the view is updated on the event dispatch thread.
     */
    public void setDocument(Document node, HtmlRendererContext rcontext)
    {
        this.document = node;
        this.rendererContext = rcontext;

        final HTMLDocument view = (HTMLDocument) editorKit.createDefaultDocument();
        view.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        try {
            String uri = node.getDocumentURI();
            if (uri != null) {
                view.setBase(new URL(uri));
            }
        }
        catch (Exception e) {
            // Without a base address only absolute links and images work.
        }

        try {
            editorKit.read(new StringReader(toHtml(node)), view, 0);
        }
        catch (Exception e) {
            log.warn("Could not render the document: " + e.getMessage());
        }

        if (SwingUtilities.isEventDispatchThread()) {
            showView(view);
        }
        else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showView(view);
                }
            });
        }
    }

    private void showView(HTMLDocument view)
    {
        editorPane.setDocument(view);
        editorPane.setCaretPosition(0);
        revalidate();
        repaint();
    }

    /**
     * Writes the document out as HTML text, without its scripts.
     */
    private static String toHtml(Document node) throws Exception
    {
        Document copy = (Document) node.cloneNode(true);
        if (copy == null) {
            copy = node;
        }
        else {
            removeElements(copy, "script");
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "html");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(copy), new StreamResult(out));
        return out.toString();
    }

    private static void removeElements(Document doc, String tagName)
    {
        for (String name : new String[] { tagName.toUpperCase(), tagName.toLowerCase() }) {
            NodeList list = doc.getElementsByTagName(name);
            for (int i = list.getLength() - 1; i >= 0; i--) {
                Node n = list.item(i);
                if (n.getParentNode() != null) {
                    n.getParentNode().removeChild(n);
                }
            }
        }
    }

    private void followLink(HyperlinkEvent e)
    {
        if (rendererContext == null) {
            return;
        }

        URL url = e.getURL();
        if (url == null) {
            try {
                url = new URL(new URL(document.getDocumentURI()), e.getDescription());
            }
            catch (Exception ex) {
                log.warn("Cannot follow the link '" + e.getDescription() + "': " + ex.getMessage());
                return;
            }
        }

        String target = null;
        if (e.getSourceElement() != null) {
            Object anchor = e.getSourceElement().getAttributes().getAttribute(HTML.Tag.A);
            if (anchor instanceof AttributeSet) {
                Object t = ((AttributeSet) anchor).getAttribute(HTML.Attribute.TARGET);
                if (t != null) {
                    target = t.toString();
                }
            }
        }

        rendererContext.linkClicked(null, url, target);
    }
}
