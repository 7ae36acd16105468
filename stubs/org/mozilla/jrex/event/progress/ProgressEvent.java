/*
 * Stand-in for part of JRex (org.mozilla.jrex), the Java embedding of the Mozilla browser
 * engine, which no Maven Central coordinate serves and whose native engine is not shipped.
 * Written from its only callers, com.garvotra.jrex.JRexManager and JRexBrowser. The engine never
 * starts: JRexFactory.startEngine throws, and every member that needs the engine throws
 * JRexException, which those callers catch and log.
 */
package org.mozilla.jrex.event.progress;

/**
 * A change in the loading of a document in a browser window.
 */
public class ProgressEvent
{
    private final int jrexPeer;
    private final boolean loadingDocument;

    public ProgressEvent(int jrexPeer, boolean loadingDocument)
    {
        this.jrexPeer = jrexPeer;
        this.loadingDocument = loadingDocument;
    }

    /** Returns the id of the browser window the event comes from. */
    public int getJRexPeer()
    {
        return jrexPeer;
    }

    /** Returns true while the document is still loading. */
    public boolean isLoadingDocument()
    {
        return loadingDocument;
    }
}
