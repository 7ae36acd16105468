/*
 * Stand-in for part of JRex (org.mozilla.jrex), the Java embedding of the Mozilla browser
 * engine, which no Maven Central coordinate serves and whose native engine is not shipped.
 * Written from its only callers, com.garvotra.jrex.JRexManager and JRexBrowser. The engine never
 * starts: JRexFactory.startEngine throws, and every member that needs the engine throws
 * JRexException, which those callers catch and log.
 */
package org.mozilla.jrex.event.progress;

/**
 * Told about the loading progress of a browser window.
 */
public interface ProgressListener
{
    void onStateChange(ProgressEvent progressEvent);

    void onProgressChange(ProgressEvent progressEvent);

    void onLocationChange(ProgressEvent progressEvent);

    void onStatusChange(ProgressEvent progressEvent);

    void onSecurityChange(ProgressEvent progressEvent);

    void onLinkStatusChange(ProgressEvent progressEvent);
}
