package com.garvotra.model;

import com.garvotra.Settings;
import com.garvotra.hmvc.AbstractModel;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.ScrapingSessionNotifiable;
import com.garvotra.util.General;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Category;
import org.exolab.castor.mapping.Mapping;

/**
 *
 * This is the Model for all Scraping Session related interactions.  More specifically it deals with 
 * interacting with the Current Scraping Session the user is working with.<br>
 * <br> 
 * 
 * 
 */
public class ModelScrapingSession 
    extends AbstractModel 
    implements ScrapingSessionNotifiable 
{
    /**
     * Log4J Category element
     */ 
    public static Category log = Category.getInstance(ModelScrapingSession.class.getName());

    /**
     * The currently loaded scraping session that the user is working with.
     */
    private ScrapingSession currentScrapingSession = null;

    /**
     * Default logging level.  1 = Debug; 2 = Info, 3 = Warn, 4 = Error
     */
    private int loggingLevel = 1;

    /**
     * Logs a message to the output log.  The default logging level is debug.<br>
     * <br>
     * This log method exists purely as a convenience method to minimize typing.  
     * 
     * @param message Message to be logged to the output log.
     */
    public void log(String message)
    {
        // Routed through logDebug, so one-argument messages count as debug (level 1) and are
        // dropped once the level is set to 2 or higher.
        logDebug(message);
    }

    /**
     * Logs a message to the output log using the debug logging level (1).
     * 
     * @param message Message to be logged to the output log.
     */
    public void logDebug(String message)
    {
    	// A message passes only when the model's level is at or below the message's level. For
    	// example, a level of 3 lets warn and error through and drops debug and info.
    	if(getLoggingLevel() <= 1)
           log(message, 1);
    }

    /**
     * Logs a message to the output log using the info logging level (2).
     * 
     * @param message Message to be logged to the output log.
     */
    public void logInfo(String message)
    {
    	if(getLoggingLevel() <= 2)
           log(message, 2);
    }
    
    /**
     * Logs a message to the output log using the warn logging level (3).
     * 
     * @param message Message to be logged to the output log.
     */
    public void logWarn(String message)
    {
    	if(getLoggingLevel() <= 3)
           log(message, 3);
    }
    
    /**
     * Logs a message to the output log using the error logging level (4).
     * 
     * @param message Message to be logged to the output log.
     */
    public void logError(String message)
    {
    	// Error messages pass for any level up to 4, so a level of 5 or more silences every method
    	// here.
    	if(getLoggingLevel() <= 4)
           log(message, 4);
    }
    
    /**
     * Logs a message to the output log.
     * 
     * @param message Message to be logged to the output log.
     * @param loggingLevel The logging level for the message to be logged.
     */
    public void log(String message, int loggingLevel)
    {
        /**
         * Generate the event
         */
        AppEvent ape = new AppEvent("LOG_MESSAGE");

        /**
         * XML Friendly Conversion
         */
        if(message != null)
        {
            // The ampersand has to be replaced first. Otherwise the "&" inside the "&lt;" and
            // "&gt;" added by the next two lines would be escaped again. For example, "a<b & c"
            // becomes "a&lt;b &amp; c". A null message skips escaping and is sent on as null.
            message = message.replaceAll("&", "&amp;");
            message = message.replaceAll("<", "&lt;");
            message = message.replaceAll(">", "&gt;");
        }

        /**
         * Set the message we're going to log as event data
         */ 
        ape.setData("MESSAGE", message);
        // The level is boxed because event data holds objects. Receivers read it back as an
        // Integer.
        ape.setData("LOGGING_LEVEL", new Integer(loggingLevel));

        /**
         * Broadcast the message
         */
        getController().handleAppEvent(ape);
    }
    
    /**
     * This callback method is called when the ScrapingSessionManager instance has completed its scraping session
     * and when it is ready to shut down.  
     */
    public void scrapingSessionCompleted() 
    {
        /**
         * Generate the event
         */ 
        AppEvent ape = new AppEvent("SCRAPING_SESSION_COMPLETED");
        
        /**
         * Broadcast the event
         */
        getController().handleAppEvent(ape);
    }

    /**
     * Gets the current logging level for this model.
     * 
     * @return Logging level.
     */
    public int getLoggingLevel()
    {
        return loggingLevel;
    }

    /**
     * Sets the current logging level for this model.  Messages below this level are not logged.
     * 
     * @param loggingLevel Logging level.
     */
    public void setLoggingLevel(int loggingLevel)
    {
        // Any int is accepted. Values of 1 or below let every message through, and values above 4
        // suppress them all.
        this.loggingLevel = loggingLevel;
    }

    /**
     * Returns the currently loaded ScrapingSession instance. 
     *
     * @return The ScrapingSession instance currently being used by this application.
     */
    private ScrapingSession getCurrentScrapingSession()
    {
        return currentScrapingSession;
    }

    /**
     * Sets the ScrapingSession instance that this model is to manage.  
     *
     * @param scrapingSession The ScrapingSession instance that this model is to manage.
     */
    private void setCurrentScrapingSession(ScrapingSession scrapingSession)
    {
        currentScrapingSession = scrapingSession;
    }
    
	/**
	 * Handles the AppEvents of interest to this model.
	 * 
	 * @param ape AppEvent.
	 */
	public void handleAppEvent(AppEvent ape)
	{	        
        /**
         * Load scraping session
         */
        if("LOAD_SCRAPINGSESSION".equals(ape.getMessage()))
        {
        	/**
        	 * Load the scraping session
        	 */ 
        	setCurrentScrapingSession((ScrapingSession)ape.getData("OBJECT_TO_LOAD"));

            /**
             * Use this as the ScrapingSessionNotifiable object
             */
            ScrapingSessionManager.getInstance().setScrapingSessionNotifiable(
                getCurrentScrapingSession(),
                this);            
        }	
        /**
         * Get the current scraping session
         */
        else if("GET_CURRENT_SCRAPINGSESSION".equals(ape.getMessage()))
        {
            // The caller reads the session back from the same event object it sent.
            ape.setData("SCRAPINGSESSION", getCurrentScrapingSession());
            return;
        }
        /**
         * Set scraping session name
         */ 
        else if(ape.getMessage().equals("SET_SCRAPINGSESSION_NAME"))
        {
            /**
             * Set the scraping session name from the event
             */
            getCurrentScrapingSession().setName(
                (String)ape.getData("NAME"));

            // The renamed session is put back on the event so the sender can refresh from it.
            ape.setData("SCRAPINGSESSION", getCurrentScrapingSession());
        }
        /**
         * Save
         */ 
        else if(ape.getMessage().equals("SAVE"))
        {
            /**
             * Save the scraping session
             */
            getCurrentScrapingSession().save();
        }
        /**
         * Add another ScrapeableFile
         */
        else if(ape.getMessage().equals("ADD_SCRAPEABLEFILE"))
        {
            // A ScrapeableFile supplied on the event is added as given. Otherwise a new one gets
            // the next default name and a sequence one past the files that already have one. For
            // example, 3 sequenced files give the new file sequence 4.
            ScrapeableFile scrapeableFile = 
                (ScrapeableFile)ape.getData("SCRAPEABLEFILE");

            /**
             * If we didn't get a ScrapeableFile object then we need to make one
             */             
            if(scrapeableFile == null)
            {
                scrapeableFile = new ScrapeableFile(
                    getCurrentScrapingSession().getNextDefaultScrapeableFileName());
    
                scrapeableFile.setSequence(getCurrentScrapingSession().getNumScrapeableFilesWithSequence() + 1);
            }
    
            getCurrentScrapingSession().addScrapeableFile(scrapeableFile);
    
            // The added file, whether supplied or newly built, is returned on the event.
            ape.setData("SCRAPEABLEFILE", scrapeableFile);
        }
        /**
         * Start scraper.
         */
        else if(ape.getMessage().equals("START_SCRAPER"))
        {
            // This is the current session object itself. Storing it back as current further down
            // keeps the same reference.
            ScrapingSession tmpScrapingSession = getCurrentScrapingSession();

            /**
             * Setup properties
             */            		
            tmpScrapingSession.setResetOnCompletion(false);
            // Clears the completed, running, breakpoint and stop flags left from any earlier run
            // before the session goes to the manager.
            tmpScrapingSession.setIsCompleted(false);
            tmpScrapingSession.setIsRunning(false);
            tmpScrapingSession.setShouldBreakpoint(false);
            tmpScrapingSession.setStopScraping(false);

            /**
             * Reset scraping session state and variables
             */
            tmpScrapingSession.resetScrapingSessionState();

            /**
             * Revert back to the default HTTPParameter instances and HTTPProxy instances from the original instances
             */
            tmpScrapingSession.restoreHTTPParametersAfterScraping();

            /**
             * Reset referers
             */
            tmpScrapingSession.resetReferers();
            
            /**
             * Use lazy scraping
             */
            tmpScrapingSession.setDoLazyScrape(true); 
            
            /**
             * Set the scraping session
             */
            setCurrentScrapingSession(tmpScrapingSession); 
            
            /**
             * Run the scraper
             */
            ScrapingSessionManager.getInstance().runScrapingSession(tmpScrapingSession);
                
        }
        /**
         * Stop scraper
         */
        else if(ape.getMessage().equals("STOP_SCRAPER"))
        {
        	// Child sessions are stopped first. The manager then stops sessions by this session's
        	// name.
        	getCurrentScrapingSession().stopChildScrapingSessions();
            ScrapingSessionManager.getInstance().stopScrapingSessions(getCurrentScrapingSession().getName());   
        }
        /**
         * Export ScrapingSession
         */
        else if(ape.getMessage().equals("EXPORT_SCRAPINGSESSION"))
        { 
            // Without a target file the export does nothing and reports nothing.
            if(ape.getData("FILE_TO_SAVE_TO") == null)
            {
                return;
            }

            /**
             * Use the mapping file in the resource/mappings folder
             */
            Mapping mapping = new Mapping();

            /**
             * Load the mapping 
             */
            try
            {
                /**
                 * Load the mapping file
                 */
                mapping.loadMapping(General.WORKING_DIR + "resource/mappings/ScrapingSession.xml");
    
                /**
                 * Output the file
                 */
                File fileToSaveTo = (File)ape.getData("FILE_TO_SAVE_TO");
    
                /**
                 * If the file exists prompt for overwrite
                 */
                if(fileToSaveTo.exists() && !"false".equals(ape.getData("PROMPT_FOR_OVERWRITE")))
                {
                    // The event itself is renamed and sent to the controller, which has to put a
                    // Boolean "OVERWRITE" on it. A missing answer throws on unboxing and ends in
                    // EXPORT_FAILED below. Passing "false" as PROMPT_FOR_OVERWRITE skips the
                    // prompt and overwrites.
                    ape.setMessage("CONFIRM_EXPORT_OVERWRITE");

                    /**
                     * Call the Controller to handle the message
                     */
                    getController().handleAppEvent(ape);

                    /**
                     * If they don't want to overwrite, then we don't care ...
                     */
                    if(!((Boolean)ape.getData("OVERWRITE")).booleanValue())
                    {
                        return;
                    }
                }

                // The edition is stamped on a new ScrapingSession built from the current one, not
                // on the current session.
                ScrapingSession scrapingSessionToExport = new ScrapingSession(getCurrentScrapingSession());
                scrapingSessionToExport.setOriginatorEdition(Settings.getEdition());
                
                // Opened with append set to false, so an existing file is truncated before
                // writing.
                FileOutputStream fso = new FileOutputStream(fileToSaveTo, false);
                try
                {
                    scrapingSessionToExport.export(fso);
                }
                finally
                {
                    fso.close();
                }
            }
            catch(Exception e)
            {
                // Every failure in the try block lands here, including mapping load errors and a
                // missing OVERWRITE answer. It is logged and then reported to the controller.
                log.error("An exception while exporting a scraping session. The error message was: " + e.getMessage(), e);
    
                /**
                 * Generate the event
                 */
                AppEvent ape2 = new AppEvent("EXPORT_FAILED");
                // The message is HTML so the receiver can show it with line breaks.
                ape2.setData("MESSAGE", "<html>An error occurred while exporting this scraping session.<br>The error message was: " + e.getMessage() + "<br>Generally errors that occur when exporting a scraping session are a result of an uncommon character set.<br>Please check this in the \"Settings\" dialog box.");
    
                getController().handleAppEvent(ape2);
            }
        }
	}
}
