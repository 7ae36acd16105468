package com.garvotra;

import static com.garvotra.util.General.WORKING_DIR;
import static com.garvotra.util.General.replace;

import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.util.FileUtils;
import com.garvotra.util.General;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * This holds all settings in static state. The properties file is loaded on first use through
 * getProperties. Many getters cache their value in static fields, where -1 or null means "not read
 * yet".
 */
public class Settings {
    
    //-- Log4J Category
    public static Category log = Category.getInstance(Settings.class.getName());
    
    //-- Properties reference
    private static Properties properties = null;
    
    //-- Fonts
    private static Object[] fonts = null;
    
    //-- Properties file paths
    private static String propertiesFilePath = "resource/conf/screen-scraper.properties";
    private static String backupPropertiesFilePath = "resource/conf/.sp.bak";
    /**
     * A settings file shorter than this many bytes counts as corrupted and is replaced from the
     * backup on the next load. A missing file has a length of 0, so it counts as corrupted too.
     */
    private static int minimumPropertiesFileSize = 1200;  //-- bytes
    public static String iaPropertiesFilePath = "screen-scraper.lax";
    public static String wPropertiesFilePath = "resource/conf/wrapper.conf";
    public static String lwsPropertiesFilePath = "resource/lws/conf/server.properties";
    
    //-- Breakpoint window properties
    private static Boolean displayBreakpointWindowOutsideOfWorkbench = null;
    
    //-- Global session proxy
    private static Boolean useGlobalExternalProxyForAllScrapingSession = null;
    
    //-- VM Options Files
    public static String ssVMOptionsFilePath = "screen-scraper.vmoptions";
    public static String serverVMOptionsFilePath = "server.vmoptions";
    
    //-- Default Web Browser
    public static final String DEFAULT_WEB_BROWSER = "my default web browser";
    public static final String BUILTIN_BROWSER = "the bulit-in help browser";
    
    //-- Batch file names
    private static final String INSTALL_SERVICE_BATCH_FILE = "install_service.bat";
    private static final String UNINSTALL_SERVICE_BATCH_FILE = "uninstall_service.bat";
    private static final String START_SERVER_INTERACTIVE_BATCH_FILE = "start_server_interactive.bat";
    private static final String UNIX_START_SERVER_SHELL_SCRIPT = "start_server.sh";
    private static final String UNIX_STOP_SERVER_SHELL_SCRIPT = "stop_server.sh";
    private static final String UNIX_RESTART_SERVER_SHELL_SCRIPT = "restart_server.sh";
    private static final String MAC_START_SERVER_SHELL_SCRIPT = "StartServer.sh";
    private static final String MAC_STOP_SERVER_SHELL_SCRIPT = "StopServer.sh";
    
    //-- Shell script headers
    private static final String SHELL_SCRIPT_HEADER = "#! /bin/sh";
    
    //-- Other strings for batch file generation
    private static final String JAVA_EXE = "java";
    private static final String JAVA_BIN_DIR = "bin";
    private static final String JAR_FLAG = "-jar";
    private static final String GARVOTRA_JAR = "screen-scraper.jar";
    private static final String START_SERVER_FLAG = "--start-server";
    private static final String STOP_SERVER_FLAG = "--stop-server";
    /**
     * The '#' characters are placeholders that getPathToJVM replaces with the platform separator.
     */
    private static final String INSTALLED_JVM_PATH = "jre#bin#";
    private static final String WORKING_DIR_FLAG = "--working-dir=";
    private static final String INTERACTIVE_FLAG = "--interactive";
    private static final String MAXIMUM_HEAP_SIZE_FLAG = "-Xmx";
    private static final String DO_NOT_EDIT_COMMENT = "This file is generated automatically by screen-scraper. Edit it at your own risk.";
    private static final String BATCH_COMMENT = "rem";
    private static final String SHELL_SCRIPT_COMMENT = "#";
    
    //-- Edition flags
    public static final int EDITION_BASIC = 0;
    public static final int EDITION_PROFESSIONAL = 1;
    public static final int EDITION_ENTERPRISE = 2;
    
    //-- Import supported edition flags
    public static final int IMPORT_YES = 0;
    public static final int IMPORT_NO = 1;
    public static final int IMPORT_YES_TO_ALL = 2;
    public static final int IMPORT_CANCEL = 3;
    
    //-- Edition flag
    private static int edition = -1;
    
    //-- Character sets
    private static String currentCharacterSet = null;
    private static String ipAddressesToAllow = null;
    
    //-- Data extractor timeout
    private static Long dataExtractorTimeout = null;
    
    //-- Default character set
    public static final String DEFAULT_CHARACTER_SET = "UTF-8";
    
    // Look and feel
    private static String lookAndFeel = null;
    
    //-- Look and Feel constants
    public static final String LOOK_AND_FEEL_NATIVE = "Native";
    public static final String LOOK_AND_FEEL_SILVER = "Silver";
    public static final String DEFAULT_LOOK_AND_FEEL = LOOK_AND_FEEL_NATIVE;
    
    //-- Run mode
    public static int RUN_MODE_COMMAND_LINE = 1;
    public static int RUN_MODE_SERVER = 2;
    public static int RUN_MODE_WORKBENCH = 3;
    
    //-- Default maximum redirect settings
    private static final int DEFAULT_MAXIMUM_REDIRECTS = 10;
    /**
     * -1 marks "not read yet".
     */
    private static int maximumRedirects = -1;
    
    //-- Default maximum proxy wait time
    private static final int DEFAULT_MAXIMUM_PROXY_WAITS = 30;
    private static int maximumProxyWaits = -1;
    
    //-- In what mode is screen-scraper running?
    //   *defaults to running in Workbench mode
    private static int RUN_MODE = RUN_MODE_WORKBENCH;
    
    //-- Default max scrapeable sessions to load
    private static int DEFAULT_MAXIMUM_SCRAPEABLE_SESSIONS = 50;
    
    //-- Tidying possibilities for HTML web results
    public static final int TIDY_HTML_DONT_TIDY = 0;
    public static final int TIDY_HTML_JTIDY = 1;
    public static final int TIDY_HTML_NEKO = 2;
    public static final int TIDY_HTML_JERICHO = 3;
    
    //-- Delay for automatically completing text fields
    private static int autoCompleteDelay = -1;
    
    /**
    * Loads the properties file that contains all of the
    * auxiliary information needed by the application.
    */
    
    public static void load()
    {
        //-- First lets make sure the properties file is not corrupted
        restorePropertiesFileIfNecessary();
        
        //-- Load the actual properties file
        try
        {
            // The Properties object is created before reading. If the read fails, properties is
            // left empty rather than null, and getProperties does not attempt a reload on every
            // later call.
            properties = new Properties();
            FileInputStream in = new FileInputStream( new File(WORKING_DIR + propertiesFilePath));
            try { properties.load( in ); } finally { in.close(); }
        }
        catch( Exception e )
        {
            log.error("An error occurred while loading the properties file.  The error was: " + e.getMessage(), e);
        }
        
        //-- Determine the edition flags
        if( getProperties().getProperty("Edition") != null && getProperties().getProperty("Edition").equalsIgnoreCase("Basic") )
            edition = EDITION_BASIC;
    }
    
    /**
    * Clears the properties object and reads it back
    * in from the file system
    */
    
    public static void reload()
    {        
        // Only these caches are cleared. The next getter call re-reads these values from the
        // freshly loaded file.
        properties = null;
        currentCharacterSet = null;
        lookAndFeel = null;
        maximumRedirects = -1;
        displayBreakpointWindowOutsideOfWorkbench = null;
        useGlobalExternalProxyForAllScrapingSession = null;
        ipAddressesToAllow = null;
        maximumProxyWaits = -1;
        dataExtractorTimeout = null;
        autoCompleteDelay = -1;
        
        // Loading must finish before the session limit below is read. The limit defaults to 5 when
        // the key is missing or empty; a non-numeric value makes parseInt throw.
        load();
        
        //-- Set the max concurrent scraping sessions
        if( getProperties().getProperty("MaxConcurrentScrapingSessions") != null && getProperties().getProperty("MaxConcurrentScrapingSessions").length() > 0 )
            ScrapingSessionManager.setMaxConcurrentScrapingSessions( Integer.parseInt(getProperties().getProperty("MaxConcurrentScrapingSessions")) );
        else
            ScrapingSessionManager.setMaxConcurrentScrapingSessions( 5 );
    }
    
    /**
    * Saves the properties file to the file system
    */
    
    public static void save()
    {
        // The backup must be taken before store overwrites the file, so the backup holds the
        // previous contents rather than the new ones.
        backupPropertiesFile();
        
        try
        {
            FileOutputStream out = new FileOutputStream(new File(WORKING_DIR + propertiesFilePath));
            try { properties.store( out, "This file is manipulated by screen-scraper. Edit it manually at your own risk!"); } finally { out.close(); }
        }
        catch( Exception e )
        {
            log.error("An error occurred while saving the properties file.  The error was: " + e.getMessage());
        }
    }
    
    /**
    * Backs up the properties file.  This is called
    * by the save method and is a safety measure to
    * ensure that the properties file does not get
    * unintentionally corrupted.
    */
    
    private static void backupPropertiesFile()
    {
        //-- Check.  Did the properties file just get written to?  It is possible
        //   that a different process is altering the settings file
        File propertiesFile = new File(WORKING_DIR + propertiesFilePath);
        
        // A backup is taken only when the file was last modified more than 3000 ms ago and is not
        // considered corrupted. For example, a file written 2 seconds ago by another process is
        // not copied over the good backup.
        if( System.currentTimeMillis() - propertiesFile.lastModified() > 3000 && !isPropertiesFileCorrupted() )
        {
            FileUtils.copyFile( propertiesFile, new File(WORKING_DIR + backupPropertiesFilePath) );
        }
    }
    
    /**
    * Restores the properties file from the backup if necessary
    */
    
    private static void restorePropertiesFileIfNecessary()
    {
        File propertiesFile = new File(WORKING_DIR + propertiesFilePath);
        File backupPropertiesFile = new File(WORKING_DIR + backupPropertiesFilePath);
        
        // If there is no backup, the short or missing file is left alone and load reads whatever
        // is there.
        if( isPropertiesFileCorrupted() && backupPropertiesFile.exists() )
        {
            FileUtils.copyFile( backupPropertiesFile, propertiesFile );
        }
    }
    
    /**
    * Determines if the properties file is corrupted or not
    */
    
    private static boolean isPropertiesFileCorrupted()
    {
        File propertiesFile = new File(WORKING_DIR + propertiesFilePath);
        
        // For example, a 1199-byte file is treated as corrupted, and a 1200-byte file is not.
        if( propertiesFile.length() < minimumPropertiesFileSize )
            return true;
        else
            return false;
    }
    
    /**
    * Returns the properties
    */
    
    public static Properties getProperties()
    {
        // Any getter can trigger the first load, and with it the restore from backup.
        if( properties == null )
            load();
        
        return properties;
    }
    
    /**
    * Gets the maximum number of redirects possible for an HTTP session
    */
    
    public static int getMaximumNumberOfRedirects()
    {
        // Because -1 doubles as the "not read" marker, a stored value of -1 is re-parsed on every
        // call. A non-numeric value throws on each call.
        if( maximumRedirects == -1 )
        {
            if( getProperties().get("MaximumRedirects") == null )
                maximumRedirects = DEFAULT_MAXIMUM_REDIRECTS;
            else
                maximumRedirects = Integer.parseInt( (String) getProperties().get("MaximumRedirects") );
        }
        
        return maximumRedirects;
    }
    
    /**
    * Gets the delay before an auto-complete action should be fired
    */
    
    public static int getAutoCompleteDelay()
    {
        // The default is 300 when the key is missing. This uses the same -1 sentinel and parsing
        // rule as the redirect limit.
        if( autoCompleteDelay == -1 )
        {
            if( getProperties().get("AutoCompleteDelay") == null )
                autoCompleteDelay = 300;
            else
                autoCompleteDelay = Integer.parseInt( (String) getProperties().get("AutoCompleteDelay") );
        }
        
        return autoCompleteDelay;
    }
    
    /**
    * Gets the maximum number of "waits" that screen-scraper will wait when requesting a web 
    * page through a proxy.
    */
    
    public static int getMaximumProxyWaits()
    {
        if( maximumProxyWaits == -1 )
        {
            if( getProperties().get("MaximumProxyWaits") == null )
                maximumProxyWaits = DEFAULT_MAXIMUM_PROXY_WAITS;
            else
                maximumProxyWaits = Integer.parseInt( (String) getProperties().get("MaximumProxyWaits") );
        }
        
        return maximumProxyWaits;
    }
    
    /**
    * Gets the look and feel of screen-scraper
    */
    
    public static String getLookAndFeel()
    {
        if( lookAndFeel == null )
        {
            if( getProperties().get("LookAndFeel") == null )
                lookAndFeel = DEFAULT_LOOK_AND_FEEL;
            else
                lookAndFeel = (String) getProperties().get("LookAndFeel");
        }
        
        return lookAndFeel;
    }
    
    /**
    * Has no effect; the look and feel is read from the properties file
    */
    
    public static void setLookAndFeel( String lookAndFeel )
    {
    }
    
    /**
    * Returns a comma-separated list of the IP addresses that will be allowed
    * to make a request to this installation of screen-scraper when running the 
    * HTTP server application.
    *
    * @return      IP addresses that are allowed
    */
    
    public static String getIPAddressesToAllow()
    {
        // A missing key yields an empty string, never null.
        if( ipAddressesToAllow == null )
        {
            if( getProperties().get("IPAddressesToAllow") == null )
                ipAddressesToAllow = "";
            else
                ipAddressesToAllow = (String) getProperties().get("IPAddressesToAllow");
        }
        
        return ipAddressesToAllow;
    }
    
    /**
    * Returns the default character set to be used for
    * screen-scraper and scraping sessions
    */
    
    public static String getDefaultCharacterSet()
    {
        if( currentCharacterSet == null )
        {
            if( getProperties().get("DefaultCharacterSet") == null )
                currentCharacterSet = DEFAULT_CHARACTER_SET;
            else
                currentCharacterSet = (String) getProperties().get("DefaultCharacterSet");
        }
            
        return currentCharacterSet;
    }
    
    /**
    * Sets the default character set to be used for
    * screen-scraper and scraping sessions on the fly.
    */
    
    public static void setDefaultCharacterSet( String characterSet )
    {
        // This changes only the cached value. It is neither written to the properties nor saved,
        // and reload resets it to the file value.
        currentCharacterSet = characterSet;
    }
    
    /**
    * Returns the default font to be used for screen-scraper
    */
    
    public static Font getDefaultFont()
    {
        // The font is always plain style at size 12, whatever name is stored.
        return new Font( (String) getProperties().get("DefaultFont"), Font.PLAIN, 12 );
    }
    
    /**
    * Returns the maximum memory allocation that has been configured.  If a value has not
    * been defined in the properties file, a value of -1 is returned
    */
    
    public static int getMaximumMemoryAllocation()
    {
        try
        {
            // The result is -1 both when the key is missing (parseInt(null) throws) and when the
            // value is not numeric.
            return Integer.parseInt( getProperties().getProperty("MaximumMemoryAllocation") );
        }
        catch( Exception e )
        {
            return -1;
        }
    }
    
    public static void verifyMemoryAllocationSetting() {
    	// This re-applies the stored heap size to all launcher files. Nothing is done if
    	// General.isInt rejects the value.
    	if(General.isInt(getProperties().getProperty("MaximumMemoryAllocation")))
    		setMaximumMemoryAllocation(Integer.parseInt(getProperties().getProperty("MaximumMemoryAllocation")));
    }
	
    /**
    * Returns an Object array containing all of the available fonts that can be used for 
    * screen-scraper
    */
    
    public static Object[] getAllAvailableFontNames()
    {
        // The font list is built once per VM, so fonts installed later are not seen.
        if( fonts == null )
        {
            //-- Build the font list
            ArrayList availableFonts = new ArrayList();
            
            Font[] allfonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
            
            for( int i = 0; i < allfonts.length; i++ )
                availableFonts.add( allfonts[i].getFontName() );
            
            fonts = availableFonts.toArray();
        }
        
        return fonts;
    }
    
    /**
    * Gets the number of times that the workbench has been run.
    */
    
    public static int getNumTimesWorkbenchHasBeenRun()
    {
        int numTimesWorkbenchHasBeenRun = 0;
        
        // A missing counter is written as 0 and saved, so this getter can write the settings file.
        if( getProperties().getProperty("Workbench.NumTimesRun") != null )
            numTimesWorkbenchHasBeenRun = Integer.parseInt( getProperties().getProperty("Workbench.NumTimesRun") );
        else
        {
            getProperties().setProperty("Workbench.NumTimesRun", String.valueOf(numTimesWorkbenchHasBeenRun));
            save();
        }
        
        return numTimesWorkbenchHasBeenRun;
    }
    
    /**
    * Increments the number of times the Workbench has been run.
    */
    
    public static void incrementNumTimesWorkbenchHasBeenRun()
    {
        // On the first run this saves twice: once in the getter and once below.
        int numTimesWorkbenchHasBeenRun = getNumTimesWorkbenchHasBeenRun();
        numTimesWorkbenchHasBeenRun++;
        getProperties().setProperty("Workbench.NumTimesRun", String.valueOf(numTimesWorkbenchHasBeenRun));
        save();
    }
    
    /**
    * Gets the number of times that the HTTP server has been run.
    */
    
    public static int getNumTimesServerHasBeenRun()
    {
        int numTimesServerHasBeenRun = 0;
        
        if( getProperties().getProperty("Server.NumTimesRun") != null )
            numTimesServerHasBeenRun = Integer.parseInt( getProperties().getProperty("Server.NumTimesRun") );
        else
        {
            getProperties().setProperty("Server.NumTimesRun", String.valueOf(numTimesServerHasBeenRun));
            save();
        }
        
        return numTimesServerHasBeenRun;
    }
    
    /**
    * Increments the number of times the server has been run.
    */
    
    public static void incrementNumTimesServerHasBeenRun()
    {
        int numTimesServerHasBeenRun = getNumTimesServerHasBeenRun();
        numTimesServerHasBeenRun++;
        getProperties().setProperty("Server.NumTimesRun", String.valueOf(numTimesServerHasBeenRun));
        save();
    }
    
    /**
    * Gets the number of times that the command-line interface has been run.
    */
    
    public static int getNumTimesCommandLineHasBeenRun()
    {
        int numTimesCommandLineHasBeenRun = 0;
        
        if( getProperties().getProperty("CommandLine.NumTimesRun") != null )
            numTimesCommandLineHasBeenRun = Integer.parseInt( getProperties().getProperty("CommandLine.NumTimesRun") );
        else
        {
            getProperties().setProperty("CommandLine.NumTimesRun", String.valueOf(numTimesCommandLineHasBeenRun));
            save();
        }
        
        return numTimesCommandLineHasBeenRun;
    }
    
    /**
    * Gets the max scraping session log file size
    */
    
    public static int getMaxScrapingSessionLogFileSize()
    {
        int maxScrapingSessionLogFileSize = 5;
        
        // The default of 5 is written back and saved when the key is missing.
        if( getProperties().getProperty("MaxScrapingSessionLogFileSize") != null )
            maxScrapingSessionLogFileSize = Integer.parseInt( getProperties().getProperty("MaxScrapingSessionLogFileSize") );
        else
        {
            getProperties().setProperty("MaxScrapingSessionLogFileSize", String.valueOf(maxScrapingSessionLogFileSize));
            save();
        }
        
        return maxScrapingSessionLogFileSize;
    }
    
    /**
    * Increments the number of times the command-line interface has been run.
    */
    
    public static void incrementNumTimesCommandLineHasBeenRun()
    {
        int numTimesCommandLineHasBeenRun = getNumTimesCommandLineHasBeenRun();
        numTimesCommandLineHasBeenRun++;
        getProperties().setProperty("CommandLine.NumTimesRun", String.valueOf(numTimesCommandLineHasBeenRun));
        save();
    }
    
    /**
    * Gets the data extractor tiemout (in milliseconds)
    */
    
    public static long getDataExtractorTimeout()
    {
        if( dataExtractorTimeout == null )
        {
            //-- default timeout is 5 seconds
            dataExtractorTimeout = new Long(5 * 1000);
            
            try
            {
                // The property is in seconds. For example, "30" gives 30000 ms. A missing or
                // non-numeric value keeps the 5000 ms default.
                dataExtractorTimeout = new Long(Long.parseLong( getProperties().getProperty("DataExtractorTimeout")) * 1000);
            }
            catch( Exception e ) {}
        }
        
        return dataExtractorTimeout;
    }
    
    /**
    * Determines if this instance of screen-scraper should have the browser window display the
    * tutorials page.
    *
    * @return     true if this instance of screen-scraper should display the tutorials page
    */
    
    public static boolean doesUserWantToViewTutorials()
    {
        boolean doesUserWantToViewTutorials = true;
        
        if( getProperties().getProperty("Messages.DoesUserWantToViewTutorials") != null )
        {
            doesUserWantToViewTutorials = getProperties().getProperty("Messages.DoesUserWantToViewTutorials").equals( "true" );
            
            //-- Set the property to false just in case.  This will catch anything that 
            //   needs to fix this setting.
            if( getNumTimesWorkbenchHasBeenRun() > 10 )
            {
                // After more than 10 workbench runs (for example 11), the answer is always false,
                // and false is stored and saved.
                userDoesNotWantToViewTutorials();
                return false;
            }
            else
                return doesUserWantToViewTutorials;
        }
        else
        {
            // A missing key is treated as "no", and "false" is stored and saved.
            userDoesNotWantToViewTutorials();
            return false;
        }
    }
    
    /**
    * Determines if the user has permosson to do "breadcrumb" navigation
    *
    * @return      true if the navigation actions have been allowed
    */
    
    public static boolean allowNavigationActions()
    {
        // In these flag getters, only the exact lowercase string "true" counts. "TRUE" or "yes"
        // read as false.
        boolean allowNavigationActions = false;
        
        if( getProperties().getProperty("AllowNavigationActions") != null )
            allowNavigationActions = getProperties().getProperty("AllowNavigationActions").equals( "true" );
            
        return allowNavigationActions;
    }
    
    /**
    * Determines if the breakpoint window should be displayed as part of the workbench or 
    * as a separate window
    *
    * @return      true if the breakpoint window should be displayed outside of the workbench
    */
    
    public static boolean displayBreakpointWindowOutsideOfWorkbench()
    {
        if( displayBreakpointWindowOutsideOfWorkbench != null )
            return displayBreakpointWindowOutsideOfWorkbench.booleanValue();
    
        // The value is cached only when the key is present. While it is absent, false is returned
        // and the file is checked again on each call.
        if( getProperties().getProperty("DisplayBreakpointWindowOutsideOfWorkbench") != null )
        {
            displayBreakpointWindowOutsideOfWorkbench = new Boolean(getProperties().getProperty("DisplayBreakpointWindowOutsideOfWorkbench").equals( "true" ));
            return displayBreakpointWindowOutsideOfWorkbench.booleanValue();
        }
            
        return false;
    }
    
    /**
    * Determines if script text should be wrapped or not
    *
    * @return      true if the text should be wrapped
    */
    
    public static boolean shouldWrapScriptText()
    {
        boolean shouldWrapScriptText = false;
        
        if( getProperties().getProperty("WrapScriptText") != null )
            shouldWrapScriptText = getProperties().getProperty("WrapScriptText").equals( "true" );
            
        return shouldWrapScriptText;
    }
    
    /**
    * Determines if the text of the most recently received page should be wrapped or not
    *
    * @return      true if the text should be wrapped
    */
    
    public static boolean shouldWrapLastResponseText()
    {
        boolean shouldWrapLastResponseText = false;
        
        if( getProperties().getProperty("WrapLastResponseText") != null )
            shouldWrapLastResponseText = getProperties().getProperty("WrapLastResponseText").equals( "true" );
            
        return shouldWrapLastResponseText;
    }
    
    /**
    * Determines if the text of the most recent request should be wrapped or not
    *
    * @return      true if the text should be wrapped
    */
    
    public static boolean shouldWrapLastRequestText()
    {
        boolean shouldWrapLastRequestText = false;
        
        if( getProperties().getProperty("WrapLastRequestText") != null )
            shouldWrapLastRequestText = getProperties().getProperty("WrapLastRequestText").equals( "true" );
            
        return shouldWrapLastRequestText;
    }
    
    /**
    * Determines if HTTP transactions should be filtered or not.
    *
    * @return      true if the transactions should be filtered
    */
    
    public static boolean filterHTTPTransactions()
    {
        boolean filterHTTPTransactions = false;
        
        if( getProperties().getProperty("FilterHTTPTransactions") != null )
            filterHTTPTransactions = getProperties().getProperty("FilterHTTPTransactions").equals( "true" );
            
        return filterHTTPTransactions;
    }
    
    /**
    * Flags this instance of screen-scraper indicating that the user 
    * does not want the tutorials page to be displayed in the browser 
    * window as a housekeeping task
    */
    
    public static void userDoesNotWantToViewTutorials()
    {
        getProperties().setProperty("Messages.DoesUserWantToViewTutorials", "false");
        save();
    }
    
    /**
    * Flags this instance of screen-scraper indicating that the user 
    * wants the tutorials page to be displayed in the browser window
    */
    
    public static void userWantsToViewTutorials()
    {
        getProperties().setProperty("Messages.DoesUserWantToViewTutorials", "true");
        save();
    }
    
    /**
    * Sets the maximum heap size in screen-scraper.lax, wrapper.conf and the vmoptions files
    * to the defined number (in megabytes).
    *
    * @param       heapSize  maximum JVM heap size 
    */
    
    public static void setMaximumMemoryAllocation( int heapSize )
    {
        // Only the in-memory properties are changed for this key; persisting it needs a later
        // save().
        getProperties().setProperty( "MaximumMemoryAllocation", String.valueOf( heapSize ) );
        
        //-- screen-scraper.lax
        if( new File(WORKING_DIR + iaPropertiesFilePath).exists() )
        {
            try
            {
                Properties iaProperties = new Properties();
                FileInputStream in = new FileInputStream( new File(WORKING_DIR + iaPropertiesFilePath));
                try { iaProperties.load( in ); } finally { in.close(); }
                // The launcher file takes the size with a unit suffix. For example, 1024 becomes
                // "1024M".
                iaProperties.setProperty( "lax.nl.java.option.java.heap.size.max", heapSize + "M" );
                // This replaces any additional JVM options that were already in the file.
                iaProperties.setProperty( "lax.nl.java.option.additional", "-Xbootclasspath/p:lib/dom.jar" );
                // The file is written by hand rather than with Properties.store so that it gets
                // this one header line. Comments and key order from the original file are not
                // kept, because only the loaded key/value pairs are written back, in enumeration
                // order.
                FileWriter out = new FileWriter( new File(WORKING_DIR + iaPropertiesFilePath) );
                out.write("# This file is manipulated by screen-scraper. Edit it at your own risk." + "\n");
                
                String propertyName = null;
                Enumeration enumeration = iaProperties.propertyNames();
                while( enumeration.hasMoreElements() )
                {
                    propertyName = (String) enumeration.nextElement();
                    // Properties.load has already turned backslash escapes into plain characters.
                    // Backslashes are therefore escaped again here, so that a later load reads
                    // back the same Windows paths.
                    out.write( propertyName + "=" + replace("\\\\", "\\\\\\\\", iaProperties.getProperty(propertyName)) + "\n" );
                }
                out.close();
            }
            catch( Exception e )
            {
                log.error("An error occurred while loading the properties file.  The error was: " + e.getMessage());
            }
        }
        
        //-- wrapper.conf
        if( new File(WORKING_DIR + wPropertiesFilePath).exists() )
        {
            try
            {
                Properties wProperties = new Properties();
                FileInputStream in = new FileInputStream( new File(WORKING_DIR + wPropertiesFilePath));
                // wrapper.conf has no escapes, so its backslashes are doubled for Properties.load
                // to keep them, such as those of Windows paths.
                try { wProperties.load( new java.io.StringReader( replace("\\\\", "\\\\\\\\", new String(in.readAllBytes())) ) ); } finally { in.close(); }
                // wrapper.conf takes the size as a plain number, such as "1024", with no unit.
                wProperties.setProperty( "wrapper.java.maxmemory", String.valueOf(heapSize));
                
                //-- In the event that the JVM got updated
                String jreHome = System.getProperty("java.home");
                
                //-- Unless there is a jre there, which there is if it is an install
                if( new File(WORKING_DIR + "jre").exists() )
                    jreHome = WORKING_DIR + "jre";
                    
                // A jre directory under WORKING_DIR takes precedence over the running VM's
                // java.home.
                wProperties.setProperty( "wrapper.java.command", jreHome + File.separator + "bin" + File.separator + "java" );
                
                FileWriter out = new FileWriter( new File(WORKING_DIR + wPropertiesFilePath) );
                out.write("# This file is manipulated by screen-scraper. Edit it at your own risk." + "\n");
                
                String propertyName = null;
                String propertyValue = null;
                // Enumeration order of Properties is not file order, so the rewritten wrapper.conf
                // keeps only its key/value pairs, in arbitrary order, and loses its comments.
                Enumeration enumeration = wProperties.propertyNames();
                while( enumeration.hasMoreElements() )
                {
                    propertyName = (String) enumeration.nextElement();
                    // A value that contains the working-dir flag anywhere is replaced as a whole
                    // by the flag pointing at ".", and any other text in that value is dropped.
                    // For example, "--working-dir=/opt/ss -v" becomes "--working-dir=.".
                    propertyValue = wProperties.getProperty(propertyName);
                    
                    //-- Cleaning up the working-dir property
                    if( propertyValue.indexOf(WORKING_DIR_FLAG) != -1 )
                        propertyValue = WORKING_DIR_FLAG + "."; 
                    
                    out.write( propertyName + "=" + propertyValue + "\n" );
                }
                out.close();
            }
            catch( Exception e )
            {
                log.error("An error occurred while loading the properties file.  The error was: " + e.getMessage());
            }
        }
        
        rewriteOptionsFile( new File(WORKING_DIR + ssVMOptionsFilePath), heapSize );
        rewriteOptionsFile( new File(WORKING_DIR + serverVMOptionsFilePath), heapSize );
        
        regenerateBatchAndShellScripts();
    }
    
    /**
    * Rewrites the options file that is passed in to include the modified heap size 
    * that is also passed in.
    */
    
    private static void rewriteOptionsFile( File optionsFile, int heapSize )
    {
        if( optionsFile.exists() )
        {
        	try
	    	{
	    		BufferedReader reader = new BufferedReader( new FileReader( optionsFile ) );
	    		// Only the first line of the options file is read. The file is rewritten as that
	    		// single line followed by a newline.
	    		String contents = reader.readLine();
	    		reader.close();
	    		
	    		// Only a lowercase-m heap flag is matched. For heapSize 1024, "-Xmx256m -Dx=1"
	    		// becomes "-Xmx1024m -Dx=1". A line with no such flag is written back unchanged.
	    		// An empty file gets just "-Xmx1024m".
	    		if( contents != null )
	    			contents = contents.replaceAll( "-Xmx\\d*m", "-Xmx" + heapSize + "m" ) + "\n";
	    		else
	    			contents = "-Xmx" + heapSize + "m" + "\n";
	    		
	    		FileWriter out = new FileWriter( optionsFile );
	    		out.write( contents );
	    		out.close();
	    	}
	    	catch( Exception e )
	    	{
	    		log.error( "An error occurred while writing out the screen-scraper.vmoptions file.  The error was: " + e.getMessage() );
	    	}
        }
    }
    
    /**
    * Sets the SOAP port in the LWS server via the properties file
    */
    
    public static void setSOAPPort( int port )
    {
        // Properties.store rewrites the whole file, so its comments and key order are lost.
        File lwsConf = new File( WORKING_DIR + lwsPropertiesFilePath );
        
        if( lwsConf.exists() )
        {
            try
            {
                Properties lwsProperties = new Properties();
                FileInputStream inputstream = new FileInputStream( lwsConf );
                lwsProperties.load( inputstream );
                inputstream.close();
                
                lwsProperties.setProperty( "server.port", String.valueOf(port) );
                
                FileOutputStream outstream = new FileOutputStream( lwsConf );
                lwsProperties.store( outstream, "Edit at your own risk!" );
                outstream.close();
                
            }
            catch( Exception e )
            {
                log.error("An error occurred while setting the SOAP port.  The error was: " + e.getMessage());
            }
        }
    }
    
    /**
    * Returns the local path to the JVM that is shipped with the install
    *
    * @return     local path to the JVM that was supplied with the install
    */
    
    private static String getPathToJVM()
    {
        // On Windows, each '#' becomes two backslashes, giving "jre\\bin\\". Elsewhere it gives
        // "jre/bin/".
        if( File.separator.equals( "\\" ) )
            return General.replace( "#", File.separator + File.separator, INSTALLED_JVM_PATH );
        else
            return General.replace( "#", File.separator, INSTALLED_JVM_PATH );
    }
    
    /**
    * Returns the heap flag followed by a space, or an empty string when no allocation is stored
    */
    
    private static String getMaximumHeapSizeArgument()
    {
        String maximumMemoryAllocation = getProperties().getProperty("MaximumMemoryAllocation");
        return maximumMemoryAllocation == null ? "" : MAXIMUM_HEAP_SIZE_FLAG + maximumMemoryAllocation + "M" + " ";
    }
    
    /**
    * Returns the URL to be prepended to target URLs for anonymization
    */
    
    public static String getAnonymizationURLPrepend()
    {
        if( getProperties().getProperty("AnonymizationURLPrepend") != null && getProperties().getProperty("AnonymizationURLPrepend").length() >= 1 )
            return getProperties().getProperty("AnonymizationURLPrepend");
        else
            return "http://anon.vendor.example";
    }
    
    /**
    * This method allows the user to choose if the app will automatically check for
    * updates every time the app loads.
    */
    
    public static boolean getCheckForUpdatesOnStartup()
    {
        // The default is true. Only a non-empty value other than "true", such as "false", turns
        // the check off; an empty value keeps it on.
        if( 
            getProperties().getProperty("CheckForUpdatesOnStartup") != null && getProperties().getProperty("CheckForUpdatesOnStartup").length() >= 1
            && !getProperties().getProperty("CheckForUpdatesOnStartup").equals("true")
        )
            return false;
        else
            return true;
    }
    
    /**
    * This method allows the user to choose if the app will automatically check the log window
    * after loading a message.
    */
    
    public static boolean getCheckLogAutoScroll()
    {
        if( 
            getProperties().getProperty("CheckLogAutoScroll") != null && getProperties().getProperty("CheckLogAutoScroll").length() >= 1
            && !getProperties().getProperty("CheckLogAutoScroll").equals("true")
        )
            return false;
        else
            return true;
    }
    
    /**
    * This method allows scripts in the a project package to automatically
    * overwrite scripts with the same name if they already exist in the project
    */
    
    public static boolean getForceOverwriteScripts()
    {
        // The length test adds nothing beyond the equals check. Only "true" enables this.
        if( 
            getProperties().getProperty("ForceOverwriteScripts") != null && getProperties().getProperty("ForceOverwriteScripts").length() > 0
            && getProperties().getProperty("ForceOverwriteScripts").equals("true")
        )
            return true;
        else
            return false;
    }
    
    /**
    * This method allows the user to choose if unstable windows feature can be used.
    */
    
    public static boolean getAllowUnstableWindowsFeatures()
    {
        if( 
            getProperties().getProperty("AllowUnstableWindowsFeatures") != null && getProperties().getProperty("AllowUnstableWindowsFeatures").length() > 0
            && getProperties().getProperty("AllowUnstableWindowsFeatures").equals("true")
        )
            return true;
        else
            return false;
    }
    
    /**
    * This method determines if the global proxy settings in the application should be used for every
    * scraping session
    */
    
    public static boolean getUseGlobalExternalProxyForAllScrapingSessions()
    {
        if( useGlobalExternalProxyForAllScrapingSession != null )
            return useGlobalExternalProxyForAllScrapingSession.booleanValue();
        
        // The same caching rule applies: a value is cached only when the key is present.
        if( getProperties().getProperty("UseGlobalExternalProxyForAllScrapingSessions") != null )
        {
            useGlobalExternalProxyForAllScrapingSession = new Boolean(getProperties().getProperty("UseGlobalExternalProxyForAllScrapingSessions").equals("true"));
            return useGlobalExternalProxyForAllScrapingSession.booleanValue();
        }
        
        return false;
    }
    
    /**
    * This method allows the user to choose if multiple simultaneous instances of screen-scraper 
    * (server, command-line, or workbench) can be run at once.
    */
    
    public static boolean getAllowMultipleSimultaneousInstances()
    {
        if( 
            getProperties().getProperty("AllowMultipleSimultaneousInstances") != null && getProperties().getProperty("AllowMultipleSimultaneousInstances").length() > 0
            && getProperties().getProperty("AllowMultipleSimultaneousInstances").equals("true")
        )
            return true;
        else
            return false;
    }
    
    /**
    * This method allows the user to choose if large fields should be saved in the case
    * that a setting exceeds the field length in the database.
    */
    
    public static boolean getSaveLargeFields()
    {
        if( 
            getProperties().getProperty("SaveLargeFields") != null && getProperties().getProperty("SaveLargeFields").length() > 0
            && getProperties().getProperty("SaveLargeFields").equals("true")
        )
            return true;
        else
            return false;
    }
    
    /**
    * Method that sets the installation directory to be used for other elements
    * in the app like batch files.
    */
    
    public static void setInstallDirectory( String installDirectory )
    {
        System.out.println("Setting the install directory to: " + installDirectory);
        
        // For example, "/opt/ss" is stored as "/opt/ss/", so script paths can append file names
        // directly.
        if( !installDirectory.endsWith( File.separator ) )
            installDirectory += File.separator;
        
        // The value is saved first, because regenerateBatchAndShellScripts reads InstallDirectory
        // back from the properties.
        getProperties().setProperty( "InstallDirectory", installDirectory );
        save();
        
        regenerateBatchAndShellScripts();
    }
    
    /**
    * Regenerates the batch and shell scripts with the current installation directory and proper
    * memory settings if necessary
    */
    
    public static void regenerateBatchAndShellScripts()
    {
        String installDirectory = getProperties().getProperty( "InstallDirectory" );
        
        // Without an InstallDirectory property, no script is touched. Each script below is only
        // regenerated if it already exists, and none is ever created.
        if( installDirectory == null )
            return;
        
        //-- Fill in the app home in the Windows service batch file, if it exists
        if( new File(WORKING_DIR + INSTALL_SERVICE_BATCH_FILE).exists() )
        {
            try
            {
                StringBuffer batchFileContents = new StringBuffer();
                String buffer = null;
                File batchFile = new File(WORKING_DIR + INSTALL_SERVICE_BATCH_FILE);
                BufferedReader reader = new BufferedReader( new FileReader( batchFile ) );
                // Lines are re-joined with CRLF whatever line endings the file had before.
                while( ( buffer = reader.readLine() ) != null )
                    batchFileContents.append( buffer ).append( General.CRLF );
                reader.close();
                
                // The placeholder is replaced in place, so once it has been filled in, later calls
                // find no placeholder and leave the file untouched.
                if( batchFileContents.toString().indexOf( "@app.home@" ) != -1 )
                {
                    //-- The \\\\\\\\\\ is purposeful for the regular expression which is why numerous slashes are included
                    FileWriter writer = new FileWriter( batchFile );
                    // The substituted home comes from WORKING_DIR, not from the InstallDirectory
                    // property that the other scripts use.
                    String appHome = replace( File.separator + File.separator, "\\\\\\\\\\", WORKING_DIR );
                    writer.write( replace("@app.home@", appHome, batchFileContents.toString()) );
                    writer.close();
                }
            }
            catch( IOException ioe )
            {
                log.error("Error generating " + INSTALL_SERVICE_BATCH_FILE + " file: " + ioe.getMessage(), ioe );
            }
        }
		
        //-- Fill in the app home in the Windows uninstall service batch file, if it exists
        if( new File(WORKING_DIR + UNINSTALL_SERVICE_BATCH_FILE).exists() )
        {
            try
            {
                StringBuffer batchFileContents = new StringBuffer();
                String buffer = null;
                File batchFile = new File( WORKING_DIR + UNINSTALL_SERVICE_BATCH_FILE );
                BufferedReader reader = new BufferedReader( new FileReader( batchFile ) );
                while( ( buffer = reader.readLine() ) != null )
                    batchFileContents.append( buffer ).append( General.CRLF );
                reader.close();
                
                if( batchFileContents.toString().indexOf( "@app.home@" ) != -1 )
                {
                    //-- The \\\\\\\\\\ is purposeful for the regular expression which is why numerous slashes are included
                    FileWriter writer = new FileWriter( batchFile );
                    String appHome = replace( File.separator + File.separator, "\\\\\\\\\\", WORKING_DIR );
                    writer.write( replace("@app.home@", appHome, batchFileContents.toString()) );
                    writer.close();
                }
            }
            catch( IOException ioe )
            {
                log.error("Error generating " + UNINSTALL_SERVICE_BATCH_FILE + " file: " + ioe.getMessage(), ioe );
            }
        }
		
        //-- Regenerate the UNIX start server shell script, if it exists
        if( new File(WORKING_DIR + UNIX_START_SERVER_SHELL_SCRIPT).exists() )
        {
            try
            {
                //-- Write out the new shell script
                FileWriter writer = new FileWriter( new File(WORKING_DIR + UNIX_START_SERVER_SHELL_SCRIPT) );
                
                // Each UNIX script is overwritten whole and only calls the "server" script in the
                // install directory with start, stop or restart. No trailing newline is written.
                writer.write( SHELL_SCRIPT_HEADER );
                writer.write("\n\n");
                writer.write( SHELL_SCRIPT_COMMENT + " " + DO_NOT_EDIT_COMMENT );
                writer.write("\n\n");
                writer.write( "\"" + installDirectory + "server\" start" );
                
                writer.close();
            }
            catch( IOException ioe )
            {
                log.error( "Error generating " + UNIX_START_SERVER_SHELL_SCRIPT + " file: " + ioe.getMessage(), ioe );
            }
        }
		
        //-- Regenerate the UNIX stop server shell script, if it exists
        if( new File(WORKING_DIR + UNIX_STOP_SERVER_SHELL_SCRIPT).exists() )
        {
            try
            {
                //-- Write out the new shell script
                FileWriter writer = new FileWriter( new File(WORKING_DIR + UNIX_STOP_SERVER_SHELL_SCRIPT) );
                
                writer.write( SHELL_SCRIPT_HEADER );
                writer.write("\n\n");
                writer.write( SHELL_SCRIPT_COMMENT + " " + DO_NOT_EDIT_COMMENT );
                writer.write("\n\n");
                writer.write( "\"" + installDirectory + "server\" stop" );
                
                writer.close();
            }
            catch( IOException ioe )
            {
                log.error( "Error generating " + UNIX_STOP_SERVER_SHELL_SCRIPT + " file: " + ioe.getMessage(), ioe );
            }
        }
		
        //-- Regenerate the UNIX restart server shell script, if it exists
        if( new File(WORKING_DIR + UNIX_RESTART_SERVER_SHELL_SCRIPT).exists() )
        {
            try
            {
                //-- Write out the new shell script
                FileWriter writer = new FileWriter( new File(WORKING_DIR + UNIX_RESTART_SERVER_SHELL_SCRIPT) );
                
                writer.write( SHELL_SCRIPT_HEADER );
                writer.write("\n\n");
                writer.write( SHELL_SCRIPT_COMMENT + " " + DO_NOT_EDIT_COMMENT );
                writer.write("\n\n");
                writer.write( "\"" + installDirectory + "server\" restart" );
                
                writer.close();
            }
            catch( IOException ioe )
            {
                log.error( "Error generating " + UNIX_RESTART_SERVER_SHELL_SCRIPT + " file: " + ioe.getMessage(), ioe );
            }
        }
		
        //-- Regenerate the Windows interactive batch file, if it exists
        if( new File(WORKING_DIR + START_SERVER_INTERACTIVE_BATCH_FILE).exists() )
        {
            try
            {
                //-- Write out the new batch file
                FileWriter writer = new FileWriter( new File(WORKING_DIR + START_SERVER_INTERACTIVE_BATCH_FILE) );
                
                // The opening quote is written before the optional bundled JVM path, so the quoted
                // executable is either that full path or bare "java".
                writer.write("\"");
                
                if( General.installIncludesJVM() )
                    writer.write( installDirectory + getPathToJVM() );
                
                // The heap flag takes the stored MaximumMemoryAllocation followed by "M". For
                // example, 512 gives "-Xmx512M".
                writer.write(
                    JAVA_EXE + "\"" + " " 
                    + getMaximumHeapSizeArgument()
                    + JAR_FLAG + " " + "\"" + installDirectory + GARVOTRA_JAR + "\"" + " " 
                    + START_SERVER_FLAG + " " 
                    + INTERACTIVE_FLAG + " "
                    + WORKING_DIR_FLAG + "\"" + installDirectory + "\""
                );
                
                writer.close();
                
            }
            catch( IOException ioe )
            {
                log.error("Error generating " + START_SERVER_INTERACTIVE_BATCH_FILE + " file: " + ioe.getMessage(), ioe );
            }
        }
		
        //-- Regenerate the Mac start server shell script, if it exists
        if( new File(WORKING_DIR + MAC_START_SERVER_SHELL_SCRIPT).exists() )
        {
            try
            {
                //-- Write out the new shell script
                FileWriter writer = new FileWriter( new File(WORKING_DIR + MAC_START_SERVER_SHELL_SCRIPT) );
                
                writer.write( SHELL_SCRIPT_HEADER );
                writer.write("\n\n");
                writer.write( SHELL_SCRIPT_COMMENT + " " + DO_NOT_EDIT_COMMENT );
                writer.write("\n\n");
                
                writer.write("\"");
                
                if( General.installIncludesJVM() )
                    writer.write( installDirectory + getPathToJVM() );
                
                // The trailing "&" runs the java process in the background, so the script returns
                // immediately.
                writer.write(
                    JAVA_EXE + "\"" + " " 
                    + getMaximumHeapSizeArgument()
                    + JAR_FLAG + " " + "\"" + installDirectory + GARVOTRA_JAR + "\"" + " " 
                    + START_SERVER_FLAG + " " 
                    + WORKING_DIR_FLAG + "\"" + installDirectory + "\"" + " "
                    + "&"
                );
                
                writer.close();
                
            }
            catch( IOException ioe )
            {
                log.error( "Error generating " + MAC_START_SERVER_SHELL_SCRIPT + " file: " + ioe.getMessage(), ioe );
            }
        }
		
        //-- Regenerate the Mac stop server shell script, if it exists
        if( new File(WORKING_DIR + MAC_STOP_SERVER_SHELL_SCRIPT).exists() )
        {
            try
            {
                //-- Write out the new shell script
                FileWriter writer = new FileWriter( new File(WORKING_DIR + MAC_STOP_SERVER_SHELL_SCRIPT) );
                
                writer.write( SHELL_SCRIPT_HEADER );
                writer.write("\n\n");
                writer.write( SHELL_SCRIPT_COMMENT + " " + DO_NOT_EDIT_COMMENT );
                writer.write("\n\n");
                
                writer.write("\"");
                
                if( General.installIncludesJVM() )
                    writer.write( installDirectory + getPathToJVM() );
                
                // The stop script launches a second JVM with the same heap flag, passing the stop
                // flag instead of the start flag.
                writer.write(
                    JAVA_EXE + "\"" + " " 
                    + getMaximumHeapSizeArgument()
                    + JAR_FLAG + " " + "\"" + installDirectory + GARVOTRA_JAR + "\"" + " " 
                    + STOP_SERVER_FLAG + " " 
                    + WORKING_DIR_FLAG + "\"" + installDirectory + "\"" + " "
                    + "&"
                );
                
                writer.close();
                
            }
            catch( IOException ioe )
            {
                log.error( "Error generating " + MAC_STOP_SERVER_SHELL_SCRIPT + " file: " + ioe.getMessage(), ioe );
            }
        }
    }
    
    /**
    * Accessor method that returns the edition as an int
    */
    
    public static int getEdition()
    {
        if( edition == -1 )
        {
            // Matching ignores case. An unrecognised value leaves edition at -1, so the value is
            // checked again on the next call.
            if( "BASIC".equals( getProperties().getProperty("Edition").toUpperCase() ) )
                edition = EDITION_BASIC;
            else if( "PROFESSIONAL".equals( getProperties().getProperty("Edition").toUpperCase() ) )
                edition = EDITION_PROFESSIONAL;
            else if( "ENTERPRISE".equals( getProperties().getProperty("Edition").toUpperCase() ) )
                edition = EDITION_ENTERPRISE;
        }
        
        return edition;
    }
    
    /**
    * Method that returns true if it is either pro or is truly enterprise
    */
    
    public static boolean isEditionProOrBetter()
    {
        if( getEdition() == EDITION_PROFESSIONAL || getEdition() == EDITION_ENTERPRISE )
            return true;
        else
            return false;
    }
    
    /**
    * Method that returns true if it is enterprise or better
    */
    
    public static boolean isEditionEnterpriseOrBetter()
    {
        if( getEdition() == EDITION_ENTERPRISE )
            return true;
        else
            return false;
    }
    
    /**
    * Accessor method that returns the edition as a String
    */
    
    public static String getEditionAsString()
    {
        // Any edition that is neither basic nor professional, including the unresolved -1, is
        // reported as "enterprise".
        if( getEdition() == EDITION_BASIC )
            return "basic";
        else if( getEdition() == EDITION_PROFESSIONAL )
            return "professional";
        else
            return "enterprise";
    }
    
    /**
    * Method to help the ALE system realize that pro is really implemented
    */
    
    public static boolean isFalseProfessional()
    {
        try
        {
            // This returns true only when the class cannot be loaded from the classpath.
            Class.forName("org.jdesktop.jdic.tray.TrayIcon");
            return false;
        }
        catch( ClassNotFoundException cnfe )
        {
            return true;
        }
    }
    
    /**
    * Method to help the ALE system realize that enterprise is really implemented
    */
    
    public static boolean isFalseEnterprise()
    {
        try
        {
            Class.forName("com.google.gwt.user.client.rpc.RemoteService");
            return false;
        }
        catch( ClassNotFoundException cnfe )
        {
            return true;
        }
    }
    
    /**
    * Returns the path to the ALE file for the current edition
    */
    
    public static String getALEFilePath()
    {
        String path = "";
        
        // Any edition other than enterprise or professional gets the basic path.
        if( getEdition() == EDITION_ENTERPRISE )
            path = WORKING_DIR + "resource/conf/gui.ale";
        else
        {
            if( getEdition() == EDITION_PROFESSIONAL )
                path = WORKING_DIR + "resource/conf/main.ale";
            else //-- Basic edition
                path = WORKING_DIR + "resource/conf/config.ale";
        }
        
        return path;
    }
    
    /**
    * Returns the run mode associated with the current instance of the VM
    *
    * @return      the run mode for this VM
    */
    
    public static int getRunMode()
    {
        return RUN_MODE;
    }
    
    /**
    * Sets the run mode associated with the current instance of the VM
    *
    * @param       runMode   run mode for this instance of the VM
    */
    
    public static void setRunMode( int runMode )
    {
        RUN_MODE = runMode;
    }
    
    /**
    * Returns the run mode associated with the current instance of the VM
    *
    * @return      the run mode for this VM as a string
    */
    
    public static String getRunModeAsString()
    {
        // Any mode other than workbench or server is reported as "Command Line".
        if( getRunMode() == RUN_MODE_WORKBENCH )
        {
            return "Workbench";
        }
        else if( getRunMode() == RUN_MODE_SERVER )
        {
            return "Server";
        }
        else
        {
            return "Command Line";
        }
    }
    
    /**
    * Returns the maximum number of scrapeable sessions to load in the Workbench
    *
    * @return      the maximum number of scrapeable sessions to load
    */
    
    public static int getMaximumNumberOfScrapeableSessions()
    {
        String maxScrapeableSessions = getProperties().getProperty("MaxScrapeableSessionsToLoad");
        try
        {
            // A missing or non-numeric value gives 50. The value is not cached, so it is parsed on
            // every call.
            return Integer.parseInt( maxScrapeableSessions );
        }
        catch( Exception e )
        {
            return DEFAULT_MAXIMUM_SCRAPEABLE_SESSIONS;
        }
    }
    
    /**
    * Determines if the requested action utilizing the specified edition is allowed
    *
    * @param       requiredEdition   edition required by the task
    * @param       originatorEdition edition required by the originator of the task
    * @return      true if the action is permissable
    */
    
    public static boolean isActionAllowed( int requiredEdition, int originatorEdition )
    {
        // The professional level is allowed on pro or enterprise, and the originator is ignored.
        // The enterprise level is allowed if either this install or the originator is enterprise.
        if( requiredEdition == Settings.EDITION_PROFESSIONAL )
        {
            return isEditionProOrBetter();
        }
        else if( requiredEdition == Settings.EDITION_ENTERPRISE )
        {
            if( getEdition() == Settings.EDITION_ENTERPRISE )
                return true;
            else if( originatorEdition == Settings.EDITION_ENTERPRISE )
                return true;
        }
        
        return false;
    }
    
    //------------------------------------------------------------------------
    // Main Method   
    //------------------------------------------------------------------------
    
    public static void main( String[] args )
    {
        // With fewer than two arguments, nothing happens.
        if( args.length < 2 ) return;
        
        if( args[0].equals("InstallationDirectory") )
        {
            // WORKING_DIR has to be set before setInstallDirectory runs, because every settings,
            // backup, script and options path in this class is built by prefixing it. A trailing
            // separator is added so that those concatenations produce valid paths.
            WORKING_DIR = args[1];
            if( !WORKING_DIR.endsWith( File.separator ) )
                WORKING_DIR += File.separator;
            
            setInstallDirectory( args[1] );
            // This runs after the install directory is set, so the heap size is re-applied to
            // scripts that now carry the new paths.
            verifyMemoryAllocationSetting();
        }
    }
}
