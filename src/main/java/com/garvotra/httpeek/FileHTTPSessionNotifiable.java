/*
 * Passes the file-logging base class a file name built from the session name and the current time,
 * and closes that log once the proxy session completes; the other notifications do nothing.
 */
package com.garvotra.httpeek;

import com.garvotra.common.FileNotifiable;

import org.apache.log4j.Category;

public class FileHTTPSessionNotifiable extends FileNotifiable implements HTTPSessionNotifiable {
    static public Category log = Category.getInstance(FileHTTPSessionNotifiable.class.getName());

    public FileHTTPSessionNotifiable(String httpSessionName, String characterSet) {
        // For a session named proxy, the file name becomes proxy.<current milliseconds>.log.
        super(httpSessionName + "." + System.currentTimeMillis() + ".log", characterSet);
    }

    public void proxySessionCompleted() {
        super.closeLog();
    }

    public void sessionUpdated() {}
    public void transactionUpdated(HTTPTransaction t) {}
    public void transactionDeleted(int sequence) {}
    public void transactionInserted(int sequence) {}
}
