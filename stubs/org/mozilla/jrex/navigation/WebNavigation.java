/*
 * Stand-in for part of JRex (org.mozilla.jrex), the Java embedding of the Mozilla browser
 * engine, which no Maven Central coordinate serves and whose native engine is not shipped.
 * Written from its only callers, com.garvotra.jrex.JRexManager and JRexBrowser. The engine never
 * starts: JRexFactory.startEngine throws, and every member that needs the engine throws
 * JRexException, which those callers catch and log.
 */
package org.mozilla.jrex.navigation;

import java.io.InputStream;

import org.mozilla.jrex.exception.JRexException;
import org.w3c.dom.Document;

/**
 * Loads documents into a browser window and reads them back. Every member needs the engine.
 */
public class WebNavigation
{
    protected WebNavigation()
    {
    }

    /** Returns the loaded document serialised as the given content type. */
    public String getContentString(String contentType, int flags)
    {
        throw new JRexException("The engine is not running");
    }

    /** Returns the DOM of the loaded document. */
    public Document getDocument()
    {
        throw new JRexException("The engine is not running");
    }

    /** Loads the address, with an optional referrer, POST body and extra headers. */
    public void loadURI(String uri, int loadFlags, String referrer, InputStream postData, InputStream headers)
    {
        throw new JRexException("The engine is not running");
    }

    /** Loads a document from a stream, as if it came from uri. */
    public void loadStream(InputStream stream, String uri, String contentType, String charset, int loadFlags,
            String referrer, InputStream postData, boolean useHeaders, InputStream headers, String target, Object owner)
    {
        throw new JRexException("The engine is not running");
    }
}
