/*
 * Stand-in for part of JRex (org.mozilla.jrex), the Java embedding of the Mozilla browser
 * engine, which no Maven Central coordinate serves and whose native engine is not shipped.
 * Written from its only callers, com.garvotra.jrex.JRexManager and JRexBrowser. The engine never
 * starts: JRexFactory.startEngine throws, and every member that needs the engine throws
 * JRexException, which those callers catch and log.
 */
package org.mozilla.jrex.pref;

import org.mozilla.jrex.exception.JRexException;

/**
 * The engine's preferences; they can only be set while the engine runs.
 */
public class JRexPreference
{
    private static final JRexPreference instance = new JRexPreference();

    private JRexPreference()
    {
    }

    public static JRexPreference getInstance()
    {
        return instance;
    }

    public void setDefaultIntPref(String name, int value) throws JRexException
    {
        throw new JRexException("Cannot set preference " + name + ": the engine is not running");
    }

    public void setDefaultBoolPref(String name, boolean value) throws JRexException
    {
        throw new JRexException("Cannot set preference " + name + ": the engine is not running");
    }
}
