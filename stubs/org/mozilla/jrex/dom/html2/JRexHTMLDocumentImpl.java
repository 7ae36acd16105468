/*
 * Stand-in for part of JRex (org.mozilla.jrex), the Java embedding of the Mozilla browser
 * engine, which no Maven Central coordinate serves and whose native engine is not shipped.
 * Written from its only callers, com.garvotra.jrex.JRexManager and JRexBrowser. The engine never
 * starts: JRexFactory.startEngine throws, and every member that needs the engine throws
 * JRexException, which those callers catch and log.
 */
package org.mozilla.jrex.dom.html2;

import org.mozilla.jrex.exception.JRexException;
import org.w3c.dom.NodeList;

/**
 * An HTML document held by the engine.
 */
public class JRexHTMLDocumentImpl
{
    protected JRexHTMLDocumentImpl()
    {
    }

    /** Returns the document's forms in document order. */
    public NodeList getForms()
    {
        throw new JRexException("The engine is not running");
    }
}
