/*
 * Stand-in for Cobra's org.lobobrowser.html.parser.DocumentBuilderImpl (see
 * org.lobobrowser.html.UserAgentContext). It parses HTML, however ill-formed, into a W3C DOM
 * document with the NekoHTML parser (net.sourceforge.nekohtml, on the build path through
 * HtmlUnit), and records the source's address as the document URI so that gui.HtmlPanel can
 * resolve relative links and images.
 */
package org.lobobrowser.html.parser;

import java.io.IOException;

import org.cyberneko.html.parsers.DOMParser;
import org.lobobrowser.html.HtmlRendererContext;
import org.lobobrowser.html.UserAgentContext;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DocumentBuilderImpl
{
    private final UserAgentContext userAgentContext;
    private final HtmlRendererContext rendererContext;

    public DocumentBuilderImpl(UserAgentContext userAgentContext, HtmlRendererContext rendererContext)
    {
        this.userAgentContext = userAgentContext;
        this.rendererContext = rendererContext;
    }

    /**
     * Parses the HTML read from the input source.
     *
     * @return the document; its document URI is the input source's system id
     */
    public Document parse(InputSource inputSource) throws SAXException, IOException
    {
        DOMParser parser = new DOMParser();
        parser.parse(inputSource);
        Document document = parser.getDocument();
        if (inputSource.getSystemId() != null) {
            document.setDocumentURI(inputSource.getSystemId());
        }
        return document;
    }
}
