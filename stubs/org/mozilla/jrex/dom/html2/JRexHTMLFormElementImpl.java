/*
 * Stand-in for part of JRex (org.mozilla.jrex), the Java embedding of the Mozilla browser
 * engine, which no Maven Central coordinate serves and whose native engine is not shipped.
 * Written from its only callers, com.garvotra.jrex.JRexManager and JRexBrowser. The engine never
 * starts: JRexFactory.startEngine throws, and every member that needs the engine throws
 * JRexException, which those callers catch and log.
 */
package org.mozilla.jrex.dom.html2;

import org.mozilla.jrex.exception.JRexException;

/**
 * A FORM element held by the engine.
 */
public class JRexHTMLFormElementImpl
{
    protected JRexHTMLFormElementImpl()
    {
    }

    /** Submits the form in its browser window. */
    public void submit()
    {
        throw new JRexException("The engine is not running");
    }
}
