package com.garvotra.scraper;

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
        super(scrapingSessionName + "." + System.currentTimeMillis() + ".log");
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

    private ScrapingSessionNotifiable getParentScrapingSessionNotifiable()
    {
        return parentScrapingSessionNotifiable;
    }

}
