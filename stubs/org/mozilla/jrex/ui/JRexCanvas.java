/*
 * Stand-in for part of JRex (org.mozilla.jrex), the Java embedding of the Mozilla browser
 * engine, which no Maven Central coordinate serves and whose native engine is not shipped.
 * Written from its only callers, com.garvotra.jrex.JRexManager and JRexBrowser. The engine never
 * starts: JRexFactory.startEngine throws, and every member that needs the engine throws
 * JRexException, which those callers catch and log.
 */
package org.mozilla.jrex.ui;

import java.awt.Canvas;

import org.mozilla.jrex.event.progress.ProgressListener;
import org.mozilla.jrex.exception.JRexException;
import org.mozilla.jrex.navigation.WebNavigation;

/**
 * The AWT component a browser window draws into. Only the window manager makes them, which needs
 * the engine, so none exist here.
 */
public class JRexCanvas extends Canvas
{
    private final int jrexPeer;

    protected JRexCanvas(int jrexPeer)
    {
        this.jrexPeer = jrexPeer;
    }

    /** Returns the id of this browser window. */
    public int getJRexPeer()
    {
        return jrexPeer;
    }

    public void addProgressListener(ProgressListener listener)
    {
        throw new JRexException("The engine is not running");
    }

    public WebNavigation getNavigator()
    {
        throw new JRexException("The engine is not running");
    }
}
