package com.garvotra.datamanager;

import com.garvotra.scraper.ScrapingSession;

import java.util.List;

import org.apache.log4j.Level;

/**
 * Abstract class for classes which write data to a particular backend
 */
public abstract class DataWriter {
    /**
     * Log level of this class
     */
    protected Level level;

    /**
     * ScrapingSession of this DataWriter
     */
    protected ScrapingSession session = null;
        
    /**
     * Writes a RootNode to the backend
     * @param root RootNode to write
     * @param filters filters to apply
     * @return true if success
     */
    public abstract boolean write(RootNode root, List<DataFilter> filters);

    public abstract void startWriting(String filename);
    public abstract void finishWriting(String filename);

    /**
     * Closes the DataWriter
     */
    public abstract void close();

    /**
     * Sets the logging level of this DataWriter
     * @param level new logging level
     */
    public void setLoggingLevel(Level level) {
        this.level = level;
    }

    /**
     * Logs an error message
     * @param message Error message to log
     */
    public void logError(String message) {
        if (session != null) {
            session.logError(message);
        } else {
            System.err.println(message);
        }
    }

    /**
     * Logs an warning message
     * @param message Warning message to log
     */
    public void logWarn(String message) {
        if (level.equals(Level.WARN) || level.equals(Level.DEBUG) || level.equals(Level.INFO)) {
            if (session != null) {
                session.log(message);
            } else {
                System.out.println(message);
            }
        }
    }

    /**
     * Logs a debug message
     * @param message Debug message to log
     */
    public void logDebug(String message) {
        if (level.equals(Level.DEBUG)) {
            if (session != null) {
                session.log(message);
            } else {
                System.out.println(message);
            }
        }
    }
}
