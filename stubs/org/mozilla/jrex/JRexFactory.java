/*
 * Stand-in for part of JRex (org.mozilla.jrex), the Java embedding of the Mozilla browser
 * engine, which no Maven Central coordinate serves and whose native engine is not shipped.
 * Written from its only callers, com.garvotra.jrex.JRexManager and JRexBrowser. The engine never
 * starts: JRexFactory.startEngine throws, and every member that needs the engine throws
 * JRexException, which those callers catch and log.
 */
package org.mozilla.jrex;

import org.mozilla.jrex.exception.JRexException;
import org.mozilla.jrex.window.JRexWindowManager;

public class JRexFactory
{
    private static final JRexFactory instance = new JRexFactory();

    private JRexWindowManager windowManager;

    private JRexFactory()
    {
    }

    public static JRexFactory getInstance()
    {
        return instance;
    }

    /**
     * Starts the embedded engine. The native engine is not available, so this always fails.
     */
    public void startEngine() throws JRexException
    {
        throw new JRexException("The embedded Mozilla engine is not available (jrex.gre.path="
                + System.getProperty("jrex.gre.path") + ")");
    }

    /**
     * Returns the shared implementation of the named service; "WindowManager" is the only one.
     *
     * @throws JRexException for any other name
     */
    public synchronized Object getImplInstance(String name)
    {
        if ("WindowManager".equals(name)) {
            if (windowManager == null) {
                windowManager = new JRexWindowManager();
            }
            return windowManager;
        }
        throw new JRexException("No implementation named " + name);
    }
}
