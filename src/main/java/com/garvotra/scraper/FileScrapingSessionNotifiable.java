package com.garvotra.scraper;

import com.garvotra.Settings;
import com.garvotra.common.FileNotifiable;

import org.apache.log4j.Category;

/**
 * Writes scraping session notifications to a log file.
 */
public class FileScrapingSessionNotifiable extends FileNotifiable implements ScrapingSessionNotifiable
{
    public static Category log = Category.getInstance(FileScrapingSessionNotifiable.class.getName());

    private ScrapingSessionNotifiable parentScrapingSessionNotifiable = null;

    public FileScrapingSessionNotifiable(String scrapingSessionName)
    {
        // Milliseconds since the epoch are appended to the name, so repeated runs of one session
        // write separate log files.
        super(scrapingSessionName + "." + System.currentTimeMillis() + ".log", Settings.getDefaultCharacterSet());
    }

    /**
     * The unique suffix (e.g. the hash code of the running copy) keeps the log files of copies of
     * one session that run at the same time apart: name.suffix.millis.log.
     */
    public FileScrapingSessionNotifiable(String scrapingSessionName, String characterSet, String uniqueSuffix)
    {
        super(scrapingSessionName + (uniqueSuffix == null ? "" : "." + uniqueSuffix) + "." + System.currentTimeMillis() + ".log", characterSet);
    }

    /**
     * Indicates that the scraping session has been completed.
     */
    public void scrapingSessionCompleted()
    {
        // The file is closed before completion is passed on. A parent is optional, and completion
        // stops here when none is set.
        super.closeLog();
        
        if (getParentScrapingSessionNotifiable() != null)
        {
            getParentScrapingSessionNotifiable().scrapingSessionCompleted();
        }
    }
    
    public void setParentScrapingSessionNotifiable(ScrapingSessionNotifiable parentScrapingSessionNotifiable)
    {
        this.parentScrapingSessionNotifiable = parentScrapingSessionNotifiable;
    }

    /**
     * The log is always closed on completion (child sessions that share it do not report their
     * completion to it).
     */
    public boolean getCloseLogFileOnCompletion()
    {
        return true;
    }

    private ScrapingSessionNotifiable getParentScrapingSessionNotifiable()
    {
        return parentScrapingSessionNotifiable;
    }

}
