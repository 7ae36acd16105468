/*
 * Stand-in for part of JRex (org.mozilla.jrex), the Java embedding of the Mozilla browser
 * engine, which no Maven Central coordinate serves and whose native engine is not shipped.
 * Written from its only callers, com.garvotra.jrex.JRexManager and JRexBrowser. The engine never
 * starts: JRexFactory.startEngine throws, and every member that needs the engine throws
 * JRexException, which those callers catch and log.
 */
package org.mozilla.jrex.window;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.jrex.event.window.WindowListener;
import org.mozilla.jrex.exception.JRexException;
import org.mozilla.jrex.ui.JRexCanvas;

/**
 * Creates and tracks the engine's browser windows and tabs. Its set-up calls only record what
 * they are given; opening, looking up or removing a window needs the engine and throws.
 */
public class JRexWindowManager
{
    private int mode;
    private final List<WindowListener> listeners = new ArrayList<WindowListener>();

    public JRexWindowManager()
    {
    }

    /** Chooses the window mode (for example 2 for tabbed windows). */
    public void create(int mode)
    {
        this.mode = mode;
    }

    public void addJRexWindowListener(WindowListener listener)
    {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /** Prepares the manager; without the engine no first window is created. */
    public void init(Object parent)
    {
    }

    public void openNewTab(int parentWindowID, Object uri, int flags)
    {
        throw new JRexException("Cannot open a browser tab: the engine is not running");
    }

    public Window getBrowserWindow(int windowID)
    {
        throw new JRexException("No browser window " + windowID + ": the engine is not running");
    }

    public JRexCanvas getBrowser(int windowID)
    {
        throw new JRexException("No browser " + windowID + ": the engine is not running");
    }

    public void removeWindow(int windowID)
    {
        throw new JRexException("No browser window " + windowID + ": the engine is not running");
    }

    public void destroyTab(int windowID)
    {
        throw new JRexException("No browser tab " + windowID + ": the engine is not running");
    }

    /** Drops the listeners; there are no windows to close. */
    public void dispose()
    {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
