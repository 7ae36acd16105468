/*
 * Stand-in for part of JRex (org.mozilla.jrex), the Java embedding of the Mozilla browser
 * engine, which no Maven Central coordinate serves and whose native engine is not shipped.
 * Written from its only callers, com.garvotra.jrex.JRexManager and JRexBrowser. The engine never
 * starts: JRexFactory.startEngine throws, and every member that needs the engine throws
 * JRexException, which those callers catch and log.
 */
package org.mozilla.jrex.exception;

/**
 * Thrown when the embedded engine cannot do what was asked; here, always because it is not running.
 */
public class JRexException extends RuntimeException
{
    public JRexException(String message)
    {
        super(message);
    }
}
