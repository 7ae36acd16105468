/*
 * Stand-in for Cobra's org.lobobrowser.html.test.SimpleHtmlRendererContext (see
 * org.lobobrowser.html.UserAgentContext): the default renderer context of an HtmlPanel. A clicked
 * link is followed inside the same panel: the page is fetched in the background, parsed and shown.
 * Subclasses override linkClicked to do otherwise.
 */
package org.lobobrowser.html.test;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;
import org.lobobrowser.html.HtmlRendererContext;
import org.lobobrowser.html.UserAgentContext;
import org.lobobrowser.html.gui.HtmlPanel;
import org.lobobrowser.html.parser.DocumentBuilderImpl;
import org.lobobrowser.html.parser.InputSourceImpl;
import org.w3c.dom.Document;
import org.w3c.dom.html2.HTMLElement;

public class SimpleHtmlRendererContext implements HtmlRendererContext
{
    private static Logger log = Logger.getLogger(SimpleHtmlRendererContext.class);

    private final HtmlPanel htmlPanel;
    private final UserAgentContext userAgentContext;

    public SimpleHtmlRendererContext(HtmlPanel contextComponent, UserAgentContext ucontext)
    {
        this.htmlPanel = contextComponent;
        this.userAgentContext = ucontext;
    }

    public UserAgentContext getUserAgentContext()
    {
        return userAgentContext;
    }

    /**
     * Follows the link in this context's panel.
     */
    public void linkClicked(HTMLElement linkNode, URL url, String target)
    {
        navigate(url);
    }

    /**
     * Fetches the page at the address in a background thread and shows it in the panel.
     */
    public void navigate(final URL url)
    {
        new Thread("HtmlPanel navigation") {
            public void run() {
                try {
                    URLConnection connection = url.openConnection();
                    String charset = "ISO-8859-1";
                    String contentType = connection.getContentType();
                    if (contentType != null && contentType.toLowerCase().indexOf("charset=") != -1) {
                        charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).replace("\"", "").trim();
                    }
                    Reader reader = new InputStreamReader(connection.getInputStream(), charset);
                    try {
                        DocumentBuilderImpl builder = new DocumentBuilderImpl(userAgentContext, SimpleHtmlRendererContext.this);
                        Document document = builder.parse(new InputSourceImpl(reader, url.toString()));
                        htmlPanel.setDocument(document, SimpleHtmlRendererContext.this);
                    }
                    finally {
                        reader.close();
                    }
                }
                catch (Exception e) {
                    log.warn("Could not show " + url + ": " + e.getMessage());
                }
            }
        }.start();
    }
}
