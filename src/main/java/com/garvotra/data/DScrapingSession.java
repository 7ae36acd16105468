package com.garvotra.data;

import com.garvotra.scraper.ScheduledScrapingSession;
import com.garvotra.scraper.ScrapeableSession;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.log4j.Category;

/**
 * Data access object for all scraping session related data
 * 
 */
public class DScrapingSession {
    
    /** 
     * Log4J instance
     */
    public static Category log = 
        Category.getInstance(DScrapingSession.class.getName());    
    
    /**
     * Add or update script 
     *
     * @param   scriptID            primary key for the script 
     *                              (pass -1 to add a new 
     *                              row, or another number to update an
     *                              existing row)
     * @param   name                name of the script
     * @param   scriptText          text of the script
     * @param   language            language the script is written in
     * @return                      script identifier
     */
    public static int setScript(int scriptID, String name, String scriptText, 
        String language) {
        
        // A scriptID of -1 is the only value that inserts. Any other number, including other
        // negatives, takes the UPDATE branch. The new key is whatever executeInsert returns.
        if (scriptID == -1) {
           // persist new 
           
            return DataMain.executeInsert("INSERT INTO script " + 
                "( name, scripttext, language" + 
                ") VALUES ( " + General.prepareStringForDatabase(name) + ", " + 
                General.prepareStringForDatabase(scriptText) + ", " + 
                General.prepareStringForDatabase(language) + ")");
        }
        else {
           // update existing 
           
            DataMain.executeUpdate("UPDATE script SET " + 
                "name = " + General.prepareStringForDatabase(name) + ", " + 
                "scripttext = " + General.prepareStringForDatabase(scriptText) + ", " + 
                "language = " + General.prepareStringForDatabase(language) + " " +    
                "WHERE scriptid = " + scriptID);
    
            // The caller's ID is returned whether or not the UPDATE matched a row. If the ID
            // doesn't exist, nothing changes and the ID still comes back.
            return scriptID;            
        }
        
    }

    /**
     * Add or update script, including the folder it is in
     *
     * @param   scriptID            primary key for the script 
     *                              (pass -1 to add a new 
     *                              row, or another number to update an
     *                              existing row)
     * @param   name                name of the script
     * @param   scriptText          text of the script
     * @param   language            language the script is written in
     * @param   folderID            primary key of the folder the script is in (-1 for none)
     * @param   overwriteOnImport   whether an import may overwrite this script
     * @return                      script identifier
     */
    public static int setScript(int scriptID, String name, String scriptText, 
        String language, int folderID, boolean overwriteOnImport) {
        
        if (scriptID == -1) {
           // persist new 
           
            return DataMain.executePreparedInsert("INSERT INTO script " + 
                "( name, scripttext, language, folderid, overwrite_on_import " + 
                ") VALUES ( ?, ?, ?, ?, ? )", 
                name, scriptText, language, folderID, overwriteOnImport);
        }
        else {
           // update existing 
           
            DataMain.executePreparedUpdate("UPDATE script SET " + 
                "name = ?, scripttext = ?, language = ?, folderid = ?, overwrite_on_import = ? " +
                "WHERE scriptid = ?", 
                name, scriptText, language, folderID, overwriteOnImport, scriptID);
    
            return scriptID;            
        }
        
    }
    
    /**
     * Get all the scripts
     *
     * @return     ResultSet with each row containing all the information for
     *             each script; the data will be ordered alphabetically
     */
    public static ResultSet getAllScripts() {
        
        // Rows are sorted by name so they can be listed alphabetically. The caller owns this
        // ResultSet and should release it, as setPV does with DataMain.closeResultSet.
        return DataMain.executeSelect("SELECT * " + 
            "FROM script " + 
            "ORDER BY name");
    }

    /**
     * Delete the script
     *
     * @param  scriptID    primary key for the script that will be deleted
     */
    public static void deleteScript(int scriptID) {

        // This removes only the script row. Script instances that point at this scriptid are not
        // touched here.
        DataMain.executeDelete("DELETE " +
            "FROM script " + 
            "WHERE scriptid = " + scriptID);
    }    

    /**
     * Get the script
     *
     * @param  scriptID             primary key for the script that will be returned
     * @return                      ResultSet containing only one row with all the script information
     */
    public static ResultSet getScript(int scriptID) {

        // scriptid is the key, so at most one row comes back. An unknown ID gives an empty
        // ResultSet.
        return DataMain.executeSelect("SELECT * " + 
            "FROM script " + 
            "WHERE scriptid = " + scriptID);
    }  


    /**
     * Get the script
     *
     * @param  scriptName         name property for the script that will be returned
     * @return                    ResultSet containing all the script information
     */
    public static ResultSet getScript(String scriptName) {

        // Nothing here makes the name unique. Every script with this name is returned, and a
        // caller that reads only the first row gets whichever one the database lists first.
        return DataMain.executeSelect("SELECT * " + 
            "FROM script " + 
            "WHERE name = " + General.prepareStringForDatabase(scriptName));
    }    
  
    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Add or update scraping session 
     *
     * @param   scrapingSessionID            primary key for the scraping session 
     *                                       (pass -1 to add a new 
     *                                       row, or another number to update an
     *                                       existing row)
     * @param   name                         name of the scraping session
     * @return                               scraping session identifier
     */
    public static int setScrapingSession(int scrapingSessionID, String name, int cookieHandling, 
        int cookiePolicy, int httpClient, int maxHTTPRequests, String externalProxyUsername, 
        String externalProxyPassword, String externalProxyHost, String externalProxyPort, 
        String externalNTProxyUsername, String externalNTProxyPassword, String externalNTProxyHost, 
        String externalNTProxyDomain, boolean useStrictMode) {
        
        // As with scripts, only -1 inserts. Each proxy field goes through nullToEmptyString first,
        // so a null is stored as an empty string. The name has no such conversion.
        if (scrapingSessionID == -1) {
           // persist new 
           
            return DataMain.executeInsert("INSERT INTO scrapingsession " + 
                "( name, cookie_handling, cookie_policy, http_client, max_http_requests, " +
                "external_proxy_username, external_proxy_password, external_proxy_host, " + 
                "external_proxy_port, external_nt_proxy_username, external_nt_proxy_password, " + 
                "external_nt_proxy_host, external_nt_proxy_domain, use_strict_mode " +                
                ") VALUES ( " + General.prepareStringForDatabase(name) + ", " + 
                cookieHandling + ", " + cookiePolicy + ", " + httpClient + ", " + maxHTTPRequests + ", " + 
                General.prepareStringForDatabase(General.nullToEmptyString(externalProxyUsername)) + ", " + 
                General.prepareStringForDatabase(General.nullToEmptyString(externalProxyPassword)) + ", " + 
                General.prepareStringForDatabase(General.nullToEmptyString(externalProxyHost)) + ", " + 
                General.prepareStringForDatabase(General.nullToEmptyString(externalProxyPort)) + ", " + 
                General.prepareStringForDatabase(General.nullToEmptyString(externalNTProxyUsername)) + ", " + 
                General.prepareStringForDatabase(General.nullToEmptyString(externalNTProxyPassword)) + ", " + 
                General.prepareStringForDatabase(General.nullToEmptyString(externalNTProxyHost)) + ", " + 
                General.prepareStringForDatabase(General.nullToEmptyString(externalNTProxyDomain)) + ", " + 
                General.booleanToInt(useStrictMode) + ")");
        }
        else {
           // update existing 
           
            DataMain.executeUpdate("UPDATE scrapingsession SET " + 
                "name = " + General.prepareStringForDatabase(name) + ", " + 
                "cookie_handling = " + cookieHandling + ", " +     
                "cookie_policy = " + cookiePolicy + ", " +     
                "http_client = " + httpClient + ", " +     
                "max_http_requests = " + maxHTTPRequests + ", " + 
                "external_proxy_username = " + General.prepareStringForDatabase(General.nullToEmptyString(externalProxyUsername)) + ", " + 
                "external_proxy_password = " + General.prepareStringForDatabase(General.nullToEmptyString(externalProxyPassword)) + ", " + 
                "external_proxy_host = " + General.prepareStringForDatabase(General.nullToEmptyString(externalProxyHost)) + ", " + 
                "external_proxy_port = " + General.prepareStringForDatabase(General.nullToEmptyString(externalProxyPort)) + ", " +         
                "external_nt_proxy_username = " + General.prepareStringForDatabase(General.nullToEmptyString(externalNTProxyUsername)) + ", " + 
                "external_nt_proxy_password = " + General.prepareStringForDatabase(General.nullToEmptyString(externalNTProxyPassword)) + ", " + 
                "external_nt_proxy_host = " + General.prepareStringForDatabase(General.nullToEmptyString(externalNTProxyHost)) + ", " + 
                "external_nt_proxy_domain = " + General.prepareStringForDatabase(General.nullToEmptyString(externalNTProxyDomain)) + ", " +                
                "use_strict_mode = " + General.booleanToInt(useStrictMode) + " " +                        
                "WHERE scrapingsessionid = " + scrapingSessionID);

            // The caller's ID is returned even if no scrapingsession row had that key.
            return scrapingSessionID;            
        }
        
    }

    /**
     * Add or update scraping session with all of its settings. The cookie handling column is
     * not among the arguments: new rows get its default, and updates leave it unchanged. The
     * date_updated column is set to the current time.
     *
     * @param   scrapingSessionID            primary key for the scraping session 
     *                                       (pass -1 to add a new 
     *                                       row, or another number to update an
     *                                       existing row)
     * @param   name                         name of the scraping session
     * @return                               scraping session identifier
     */
    public static int setScrapingSession(int scrapingSessionID, String name, 
        int cookiePolicy, int httpClient, int maxHTTPRequests, String externalProxyUsername, 
        String externalProxyPassword, String externalProxyHost, String externalProxyPort, 
        String externalNTProxyUsername, String externalNTProxyPassword, String externalNTProxyHost, 
        String externalNTProxyDomain, boolean useStrictMode, int folderID, String notes, 
        boolean anonymize, boolean terminateProxiesOnCompletion, int numberOfRequiredProxies, 
        int originatorEdition, int loggingLevel, String characterSet, String keyStoreFilePath, 
        String keyStorePassword) {
        
        Object[] values = new Object[] { name, cookiePolicy, httpClient, maxHTTPRequests, 
            General.nullToEmptyString(externalProxyUsername), 
            General.nullToEmptyString(externalProxyPassword), 
            General.nullToEmptyString(externalProxyHost), 
            General.nullToEmptyString(externalProxyPort), 
            General.nullToEmptyString(externalNTProxyUsername), 
            General.nullToEmptyString(externalNTProxyPassword), 
            General.nullToEmptyString(externalNTProxyHost), 
            General.nullToEmptyString(externalNTProxyDomain), 
            useStrictMode, folderID, notes, anonymize, terminateProxiesOnCompletion, 
            numberOfRequiredProxies, originatorEdition, loggingLevel, characterSet, 
            keyStoreFilePath, keyStorePassword, System.currentTimeMillis() };
        
        if (scrapingSessionID == -1) {
           // persist new 
           
            return DataMain.executePreparedInsert("INSERT INTO scrapingsession " + 
                "( name, cookie_policy, http_client, max_http_requests, " +
                "external_proxy_username, external_proxy_password, external_proxy_host, " + 
                "external_proxy_port, external_nt_proxy_username, external_nt_proxy_password, " + 
                "external_nt_proxy_host, external_nt_proxy_domain, use_strict_mode, " +                
                "folderid, notes, anonymize, terminate_proxies_on_completion, " +
                "number_of_required_proxies, originator_edition, logging_level, character_set, " +
                "key_store_file_path, key_store_password, date_updated " +
                ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )", 
                values);
        }
        else {
           // update existing 
           
            DataMain.executePreparedUpdate("UPDATE scrapingsession SET " + 
                "name = ?, cookie_policy = ?, http_client = ?, max_http_requests = ?, " +
                "external_proxy_username = ?, external_proxy_password = ?, external_proxy_host = ?, " + 
                "external_proxy_port = ?, external_nt_proxy_username = ?, external_nt_proxy_password = ?, " + 
                "external_nt_proxy_host = ?, external_nt_proxy_domain = ?, use_strict_mode = ?, " +                
                "folderid = ?, notes = ?, anonymize = ?, terminate_proxies_on_completion = ?, " +
                "number_of_required_proxies = ?, originator_edition = ?, logging_level = ?, character_set = ?, " +
                "key_store_file_path = ?, key_store_password = ?, date_updated = ? " +
                "WHERE scrapingsessionid = ?", 
                withID(values, scrapingSessionID));

            return scrapingSessionID;            
        }
        
    }
    
    /**
     * Point the scheduled scraping sessions of one scraping session at another
     *
     * @param  existingScrapingSessionID    primary key of the scraping session being replaced
     * @param  newScrapingSessionID         primary key of the scraping session replacing it
     */
    public static void replaceScrapingSessionOnScheduledScrapingSession(int existingScrapingSessionID, 
        int newScrapingSessionID) {
        
        DataMain.executePreparedUpdate("UPDATE scheduled_scraping_session SET scraping_sessionid = ? " +
            "WHERE scraping_sessionid = ?", newScrapingSessionID, existingScrapingSessionID);
    }
    
    /**
     * Point the scrapeable sessions (run history) of one scraping session at another
     *
     * @param  existingScrapingSessionID    primary key of the scraping session being replaced
     * @param  newScrapingSessionID         primary key of the scraping session replacing it
     */
    public static void replaceScrapingSessionOnScrapeableSession(int existingScrapingSessionID, 
        int newScrapingSessionID) {
        
        DataMain.executePreparedUpdate("UPDATE scrapeable_session SET scraping_sessionid = ? " +
            "WHERE scraping_sessionid = ?", newScrapingSessionID, existingScrapingSessionID);
    }
    
    /**
     * Get all the scraping sessions
     *
     * @return     ResultSet with each row containing all the information for
     *             each scraping session; the data will be ordered alphabetically
     */
    public static ResultSet getAllScrapingSessions() {
        
        // Rows are sorted by name. The caller must release the ResultSet.
        return DataMain.executeSelect("SELECT * " + 
            "FROM scrapingsession " + 
            "ORDER BY name");
    }

    /**
     * Delete the scraping session
     *
     * @param  scrapingSessionID    primary key for the scraping session that will be deleted
     */
    public static void deleteScrapingSession(int scrapingSessionID) {

        // Only the session row is deleted. Its scrapeable files and script instances stay until
        // they are removed with their own delete methods.
        DataMain.executeDelete("DELETE " +
            "FROM scrapingsession " + 
            "WHERE scrapingsessionid = " + scrapingSessionID);
    }

    /**
     * Delete all script instances for a particular entity
     *
     * @param  scrapingSessionID    primary key for the scraping session
     * @param  scrapeableFileID     primary key for the scrapeable file
     * @param  extractorPatternID   primary key for the extractor pattern
     * @param  httpSessionID        primary key for the HTTP session
     */
    public static void deleteScriptInstances(int scrapingSessionID, int scrapeableFileID, 
        int extractorPatternID, int httpSessionID) {

        // All four columns must match exactly. Keys that don't apply must be passed with the same
        // placeholder values that setScriptInstance stored, or no rows match.
        DataMain.executeDelete("DELETE " +
            "FROM scriptinstance " + 
            "WHERE scrapingsessionid = " + scrapingSessionID + " AND " + 
            "scrapeablefileid = " + scrapeableFileID + " AND " +
            "extractorpatternid = " + extractorPatternID + " AND " + 
            "httpsessionid = " + httpSessionID);
    }

    /**
     * Add new script instance to a particular scrapeable file or extractor pattern
     *
     * @param  scriptInstanceID    primary key for the script instance (not used; a new row is always added)
     * @param  scriptID            primary key of the script from the script table
     * @param  scrapingSessionID    primary key for the scraping session
     * @param  scrapeableFileID    primary key for the scrapeable file that the script instance
     *                             will be applied to 
     * @param  extractorPatternID    primary key for the extractor pattern that the script instance
     *                               will be applied to 
     * @param  httpSessionID    primary key for the HTTP session
     * @param  sequence                    effective execution order of the ScriptInstance
     * @param  whenToRun                   when the script is to be executed
     * @param enabled                      script will be executed (true) or not (false)
     * @return                             new script instance identifier
     */
    public static int setScriptInstance(int scriptInstanceID, int scriptID, int scrapingSessionID, 
        int scrapeableFileID, int extractorPatternID, int httpSessionID, int sequence, int whenToRun, 
        boolean enabled) {

        // scriptInstanceID is never read, so every call adds a new row. To change a set of
        // instances, delete them with deleteScriptInstances first. Otherwise re-saving leaves
        // duplicates.
        return DataMain.executeInsert("INSERT INTO scriptinstance " + 
            "( scriptid, scrapingsessionid, scrapeablefileid, extractorpatternid, httpsessionid, sequence, whentorun," + 
            "enabled) VALUES ( " + 
            scriptID + ", " + scrapingSessionID + ", " + scrapeableFileID + ", " +
            extractorPatternID + ", " + httpSessionID + ", " + sequence + ", " + whenToRun + ", " + 
            General.booleanToInt(enabled) + ")");
    }



    /**
     * Delete the script instances for the first given entity
     *
     * @param  scrapingSessionID    primary key for the scraping session (if removing a script instance
     *                              for a scraping session, otherwise -1)
     * @param  scrapeableFileID    primary key for the scrapeable file (if removing a script instance
     *                             for a scrapeable file, otherwise -1)
     * @param  extractorPatternID    primary key for the extractor pattern (if removing a script instance
     *                             for an extractor pattern, otherwise -1)
     */
    public static void deleteScriptInstance(int scrapingSessionID, int scrapeableFileID, 
        int extractorPatternID) {

        // Only the first argument that isn't -1 is used, and the rest are ignored. For example,
        // (-1, 12, 5) deletes by scrapeablefileid 12 only. If all three are -1, nothing is
        // deleted.
        if (scrapingSessionID != -1) {
            // This removes every instance with this session ID, whatever its file, pattern or HTTP
            // session columns hold.
            DataMain.executeDelete("DELETE " +
                "FROM scriptinstance " + 
                "WHERE scrapingsessionid = " + scrapingSessionID);    
        }
        else if (scrapeableFileID != -1) {
            // This removes every instance for this file, including rows that also carry a session
            // or pattern ID.
            DataMain.executeDelete("DELETE " +
                "FROM scriptinstance " + 
                "WHERE scrapeablefileid = " + scrapeableFileID);            
        }
        else if (extractorPatternID != -1) {
            // This runs only when both earlier IDs are -1.
            DataMain.executeDelete("DELETE " +
                "FROM scriptinstance " + 
                "WHERE extractorpatternid = " + extractorPatternID);
        }
    }    

    /**
     * Delete the script instances of exactly the given owner (all four keys must match)
     *
     * @param  scrapingSessionID    primary key for the scraping session (or -1)
     * @param  scrapeableFileID     primary key for the scrapeable file (or -1)
     * @param  extractorPatternID   primary key for the extractor pattern (or -1)
     * @param  httpSessionID        primary key for the HTTP session (or -1)
     */
    public static void deleteScriptInstance(int scrapingSessionID, int scrapeableFileID, 
        int extractorPatternID, int httpSessionID) {

        DataMain.executePreparedUpdate("DELETE FROM scriptinstance " + 
            "WHERE scrapingsessionid = ? AND scrapeablefileid = ? AND " +
            "extractorpatternid = ? AND httpsessionid = ?", 
            scrapingSessionID, scrapeableFileID, extractorPatternID, httpSessionID);
    }

    /**
     * Delete the script instances of exactly the given owner that also have the given sequence
     * and run time
     *
     * @param  scrapingSessionID    primary key for the scraping session (or -1)
     * @param  scrapeableFileID     primary key for the scrapeable file (or -1)
     * @param  extractorPatternID   primary key for the extractor pattern (or -1)
     * @param  httpSessionID        primary key for the HTTP session (or -1)
     * @param  sequence             execution order of the script instance
     * @param  whenToRun            when the script is to be executed
     */
    public static void deleteScriptInstance(int scrapingSessionID, int scrapeableFileID, 
        int extractorPatternID, int httpSessionID, int sequence, int whenToRun) {

        DataMain.executePreparedUpdate("DELETE FROM scriptinstance " + 
            "WHERE scrapingsessionid = ? AND scrapeablefileid = ? AND " +
            "extractorpatternid = ? AND httpsessionid = ? AND sequence = ? AND whentorun = ?", 
            scrapingSessionID, scrapeableFileID, extractorPatternID, httpSessionID, sequence, whenToRun);
    }

    /**
     * Get the script instances matching all of the given keys
     *
     * @param  scrapingSessionID    primary key for the scraping session
     * @param  scrapeableFileID     primary key for the scrapeable file
     * @param  extractorPatternID   primary key for the extractor pattern
     * @param  httpSessionID        primary key for the HTTP session
     * @return                      ResultSet containing the matching script instances
     */
    public static ResultSet getScriptInstances(int scrapingSessionID, int scrapeableFileID, 
        int extractorPatternID, int httpSessionID) {

        // This is an exact match on all four columns, unlike deleteScriptInstance, which matches
        // on a single column.
        return DataMain.executeSelect("SELECT * " + 
            "FROM scriptinstance " + 
            "WHERE scrapingsessionid = " + scrapingSessionID + " AND " +
            "scrapeablefileid = " + scrapeableFileID + " AND " + 
            "extractorpatternid = " + extractorPatternID + " AND " + 
            "httpsessionid = " + httpSessionID);
    }

    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Add or update scrapeable file 
     *
     * @param   scrapeableFileID             primary key for the scrapeable file 
     *                                       (pass -1 to add a new 
     *                                       row, or another number to update an
     *                                       existing row)
     * @param   scrapingSessionID            primary key of the scraping session that the file is in
     * @param   name                         descriptive name for this file
     * @param   url                          file URL
     * @param   sequence                     sequence that the file is represented as within the scraping session
     * @param   BASICAuthenticationUsername  username for HTTP BASIC authentication
     * @param   BASICAuthenticationPassword  password for HTTP BASIC authentication
     * @param   lastRequest                  text of last HTTP request
     * @param   lastScrapedData              text of last returned data
     * @param   willBeInvokedManually        whether the file will be invoked manually
     * @param   tidyHTML                     whether the HTML will be tidied
     * @return                               scrapeable file identifier
     */
    public static int setScrapeableFile(int scrapeableFileID, int scrapingSessionID, String name, 
        String url, int sequence, String BASICAuthenticationUsername, String BASICAuthenticationPassword, 
        String lastRequest, String lastScrapedData, boolean willBeInvokedManually, 
        boolean tidyHTML) {
        
        // Only -1 inserts. These strings go to prepareStringForDatabase without nullToEmptyString,
        // so a null is handled however that method handles it.
        if (scrapeableFileID == -1) {
           // persist new 
           
            return DataMain.executeInsert("INSERT INTO scrapeablefile " + 
                "( scrapingsessionid, name, " + 
                "url, sequence, basicauthenticationusername, basicauthenticationpassword, " + 
                "lastrequest,lastscrapeddata,willbeinvokedmanually, tidyhtml" + 
                ") VALUES ( " + scrapingSessionID + ", " + 
                General.prepareStringForDatabase(name) + ", " +
                General.prepareStringForDatabase(url) + ", " + 
                sequence + ", " + 
                General.prepareStringForDatabase(BASICAuthenticationUsername) + ", " +
                General.prepareStringForDatabase(BASICAuthenticationPassword) + ", " + 
                General.prepareStringForDatabase(lastRequest) + ", " +
                General.prepareStringForDatabase(lastScrapedData) + ", " +
                General.booleanToInt(willBeInvokedManually) + ", " +
                General.booleanToInt(tidyHTML) + ")");
        }
        else {
           // update existing 
           
            DataMain.executeUpdate("UPDATE scrapeablefile SET " + 
                "scrapingsessionid = " + scrapingSessionID + ", " + 
                "name = " + General.prepareStringForDatabase(name) + ", " + 
                "url = " + General.prepareStringForDatabase(url) + ", " + 
                "sequence = " + sequence + ", " + 
                "basicauthenticationusername = " + General.prepareStringForDatabase(BASICAuthenticationUsername) + ", " + 
                "basicauthenticationpassword = " + General.prepareStringForDatabase(BASICAuthenticationPassword) + ", " +  
                "lastrequest = " + General.prepareStringForDatabase(lastRequest) + ", " + 
                "lastscrapeddata = " + General.prepareStringForDatabase(lastScrapedData) + ", " +   
                "willbeinvokedmanually = " + General.booleanToInt(willBeInvokedManually) + ", " + 
                "tidyhtml = " + General.booleanToInt(tidyHTML) + " " +                                                  
                "WHERE scrapeablefileid = " + scrapeableFileID);
    
            // The caller's ID is returned even if no row was updated.
            return scrapeableFileID;
        }
        
    }

    /**
     * Add or update scrapeable file 
     *
     * @param   scrapeableFileID             primary key for the scrapeable file 
     *                                       (pass -1 to add a new 
     *                                       row, or another number to update an
     *                                       existing row)
     * @param   scrapingSessionID            primary key of the scraping session that the file is in
     * @param   name                         descriptive name for this file
     * @param   url                          file URL
     * @param   sequence                     sequence that the file is represented as within the scraping session
     * @param   BASICAuthenticationUsername  username for HTTP BASIC authentication
     * @param   BASICAuthenticationPassword  password for HTTP BASIC authentication
     * @param   lastRequest                  text of last HTTP request
     * @param   lastScrapedData              text of last returned data
     * @param   willBeInvokedManually        whether the file will be invoked manually
     * @param   tidyHTML                     how the HTML will be tidied (see the Settings.TIDY_HTML_* values)
     * @param   httpTransactionID            primary key of the proxy transaction the file was made 
     *                                       from (-1 for none, stored as NULL)
     * @return                               scrapeable file identifier
     */
    public static int setScrapeableFile(int scrapeableFileID, int scrapingSessionID, String name, 
        String url, int sequence, String BASICAuthenticationUsername, String BASICAuthenticationPassword, 
        String lastRequest, String lastScrapedData, boolean willBeInvokedManually, 
        int tidyHTML, int httpTransactionID) {
        
        Integer transactionID = (httpTransactionID < 0 ? null : Integer.valueOf(httpTransactionID));
        
        if (scrapeableFileID == -1) {
           // persist new 
           
            return DataMain.executePreparedInsert("INSERT INTO scrapeablefile " + 
                "( scrapingsessionid, name, " + 
                "url, sequence, basicauthenticationusername, basicauthenticationpassword, " + 
                "lastrequest, lastscrapeddata, willbeinvokedmanually, tidyhtml, httptransactionid" + 
                ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )", 
                scrapingSessionID, name, url, sequence, BASICAuthenticationUsername, 
                BASICAuthenticationPassword, lastRequest, lastScrapedData, willBeInvokedManually, 
                tidyHTML, transactionID);
        }
        else {
           // update existing 
           
            DataMain.executePreparedUpdate("UPDATE scrapeablefile SET " + 
                "scrapingsessionid = ?, name = ?, url = ?, sequence = ?, " + 
                "basicauthenticationusername = ?, basicauthenticationpassword = ?, " +  
                "lastrequest = ?, lastscrapeddata = ?, willbeinvokedmanually = ?, " + 
                "tidyhtml = ?, httptransactionid = ? " +                                                  
                "WHERE scrapeablefileid = ?", 
                scrapingSessionID, name, url, sequence, BASICAuthenticationUsername, 
                BASICAuthenticationPassword, lastRequest, lastScrapedData, willBeInvokedManually, 
                tidyHTML, transactionID, scrapeableFileID);
    
            return scrapeableFileID;
        }
        
    }
    
    /**
     * Delete the scrapeable file
     *
     * @param  scrapeableFileID    primary key for the scrapeable file that will be deleted
     */
    public static void deleteScrapeableFile(int scrapeableFileID) {

        // This deletes only the file row. Its HTTP parameters, extractor patterns and script
        // instances are removed through their own methods.
        DataMain.executeDelete("DELETE " +
            "FROM scrapeablefile " + 
            "WHERE scrapeablefileid = " + scrapeableFileID);
    }

    /**
     * Return basic information about all scrapeable files for that session; use the
     * scrapeableFileID to get full details about a particular scrapeable file
     *
     * @param  scrapingSessionID    primary key for the scraping session
     * @return                      ResultSet with each row containing scrapeable file
     *                              information minus all the text fields
     */
    public static ResultSet getScrapeableFilesBasicForScrapingSessionID(int scrapingSessionID) {
        


        // Only the ID, sequence and name are selected, so listing a session doesn't load the large
        // text columns such as lastrequest and lastscrapeddata. Rows follow the sequence column.
        return DataMain.executeSelect("SELECT scrapeablefileid, sequence, name " + 
            "FROM scrapeablefile " + 
            "WHERE scrapingsessionid = " + 
            scrapingSessionID + " ORDER BY sequence");
    }

    /**
     * Get the scrapeable file for the particular identifier
     *
     * @param  scrapeableFileID    primary key for the scrapeable file that will be returned
     * @return                     ResultSet containing only one row with the scrapeable file information
     */
    public static ResultSet getScrapeableFile(int scrapeableFileID) {
        


        // The file and session keys are left out of the select list, so callers must keep the
        // scrapeableFileID they passed in. An unknown ID gives an empty ResultSet.
        return DataMain.executeSelect(
            "SELECT name, url, sequence, basicauthenticationusername, basicauthenticationpassword, " +
            "lastrequest, lastscrapeddata, willbeinvokedmanually, tidyhtml, httptransactionid " + 
            "FROM scrapeablefile " + 
            "WHERE scrapeablefileid = " + 
            scrapeableFileID);
    }

    
    ////////////////////////////////////////////////////////////////////////////////////    

    /**
     * Remove all HTTP parameters for a particular file
     *
     * @param   scrapeableFileID             primary key for the scrapeable file
     */
    public static void deleteHTTPParameters(int scrapeableFileID) {
        
            // setHTTPParameter only inserts. Replacing a file's parameters therefore means calling
            // this first and then re-adding each one in sequence order.
            DataMain.executeDelete("DELETE FROM httpparameter " + 
                "WHERE scrapeablefileid = " + scrapeableFileID);
    
    }


    /**
     * Add HTTP parameter for a particular scrapeable file
     *
     * @param   httpParameterID              primary key for the HTTP parameter (not used; a new
     *                                       row is always added)
     * @param   scrapeableFileID             primary key for the parent scrapeable file
     * @param   key                          name of the http parameter
     * @param   value                        value associated with the http parameter
     * @param   sequence                     sequence that the parameter is represented as for the given scrapeable file
     * @param   httpParameterType            type of the http parameter
     * @return                               new http parameter identifier
     */
    public static int setHTTPParameter(int httpParameterID, int scrapeableFileID, String key, 
        String value, int sequence, String httpParameterType) {

           // persist new 
           
            return DataMain.executeInsert("INSERT INTO httpparameter " + 
                "( scrapeablefileid, key, " + 
                "value, sequence, httpparametertype" + 
                ") VALUES ( " + scrapeableFileID + ", " + 
                General.prepareStringForDatabase(key) + ", " +
                General.prepareStringForDatabase(value) + ", " + 
                sequence + ", " + 
                General.prepareStringForDatabase(httpParameterType) + ")");

    }

    /**
     * Get the HTTP parameters 
     *
     * @param   scrapeableFileID             primary key for the scrapeable file
     * @return                               ResultSet containing the fields for each 
     *                                       http parameter; sorted by sequence
     */
    public static ResultSet getHTTPParametersForScrapeableFileID(int scrapeableFileID) {
        

        // Rows are ordered by sequence. Rows with the same sequence come back in an order chosen
        // by the database.
        return DataMain.executeSelect("SELECT * FROM httpparameter WHERE scrapeablefileid = " + 
            scrapeableFileID + " ORDER BY sequence");

    }

    ////////////////////////////////////////////////////////////////////////////////////    

    /**
     * Add or update extractor pattern 
     *
     * @param   extractorPatternID           primary key for the extractor pattern 
     *                                       (pass -1 to add a new 
     *                                       row, or another number to update an
     *                                       existing row)
     * @param   scrapeableFileID             primary key of the file that the extractor
     *                                       pattern is within
     * @param   parentExtractorPatternID     primary key of the parent extractor pattern 
     * @param   identifier                   name for this extractor pattern
     * @param   patternText                  pattern text
     * @param   sequence                     sequence that the pattern is represented as within the parent
     * @param   automaticallySaveInSessionVariable  set to true to automatically save
     *                                       whatever is returned by the pattern in a session variable
     * @param   ifSavedInSessionVariable     how the session variable is handled every time the pattern runs
     * @param   filterDuplicates             determines whether identical tokens will be filtered out of the results
     * @param   cacheDataSet                 determines whether the data that is collected should be cached
     * @param   fileToSaveTo                 file that the data should be written to
     * @param   fileToSaveToDelimiter        delimiter to use when saving and loading file
     * @param   willBeInvokedManually        whether the pattern will be invoked manually
     * @return                               extractor pattern identifier
     */ 
    public static int setExtractorPattern (int extractorPatternID, int scrapeableFileID, 
        int parentExtractorPatternID, String identifier, String patternText, int sequence, 
        boolean automaticallySaveInSessionVariable, int ifSavedInSessionVariable,
        boolean filterDuplicates, boolean cacheDataSet, String fileToSaveTo, 
        String fileToSaveToDelimiter, boolean willBeInvokedManually) {
        
        // Only -1 inserts. The parent pattern ID is written as given, with no sentinel check.
        if (extractorPatternID == -1) {
           // persist new 
           
            return DataMain.executeInsert("INSERT INTO extractorpattern " + 
                "( scrapeablefileid, parent_extractorpatternid, " + 
                "identifier, patterntext," + 
                "sequence, save_in_session_variable, if_saved_in_session_variable, " +  
                "filter_duplicates, cache_data_set, file_to_save_to, file_to_save_to_delimiter, " +  
                "willbeinvokedmanually" + 
                ") VALUES ( " + scrapeableFileID + ", " + parentExtractorPatternID + ", " +
                General.prepareStringForDatabase(identifier) + ", " + 
                General.prepareStringForDatabase(patternText) + ", " +
                sequence + ", " + General.booleanToInt(automaticallySaveInSessionVariable) + ", " + 
                ifSavedInSessionVariable + ", " + General.booleanToInt(filterDuplicates) + ", " + 
                General.booleanToInt(cacheDataSet) + ", " +
                General.prepareStringForDatabase(fileToSaveTo) + ", " + 
                General.prepareStringForDatabase(fileToSaveToDelimiter) + ", " +
                General.booleanToInt(willBeInvokedManually) + ")");
        }
        else {
           // update existing 
           
            DataMain.executeUpdate("UPDATE extractorpattern SET " + 
                "scrapeablefileid = " + scrapeableFileID + ", " + 
                "parent_extractorpatternid = " + parentExtractorPatternID + ", " + 
                "identifier = " + General.prepareStringForDatabase(identifier) + ", " + 
                "patterntext = " + General.prepareStringForDatabase(patternText) + ", " +
                "sequence = " + sequence + ", " +  
                "save_in_session_variable = " + General.booleanToInt(automaticallySaveInSessionVariable) + ", " +  
                "if_saved_in_session_variable = " + ifSavedInSessionVariable + ", " + 
                "filter_duplicates = " + General.booleanToInt(filterDuplicates) + ", " + 
                "cache_data_set = " + General.booleanToInt(cacheDataSet) + ", " +               
                "file_to_save_to = " + General.prepareStringForDatabase(fileToSaveTo) + ", " + 
                "file_to_save_to_delimiter = " + General.prepareStringForDatabase(fileToSaveToDelimiter) + ", " +
                "willbeinvokedmanually = " + General.booleanToInt(willBeInvokedManually) + " " +                                     
                "WHERE extractorpatternid = " + extractorPatternID);
    
            // The caller's ID is returned even if no extractorpattern row matched.
            return extractorPatternID;
        }
        
    }

    /**
     * Get all the subextractor patterns
     *
     * @return     ResultSet with each row containing all the information for
     *             each subextractor pattern
     */
    public static ResultSet getSubExtractorPatterns(int parentExtractorPatternID) {
        
        // Children are ordered by their key, not by the sequence column that
        // getExtractorPatternsForScrapeableFileID sorts on.
        return DataMain.executeSelect("SELECT * FROM extractorpattern " + 
            "WHERE parent_extractorpatternid = " + parentExtractorPatternID + 
            " ORDER BY extractorpatternid");
    }
    
    /**
     * Delete all subextractor patterns associated with the parent extractor pattern
     *
     * @param   parentExtractorPatternID     primary key for parent extractor pattern 
     */
    public static void deleteSubExtractorPatterns(int parentExtractorPatternID) {
        
            // Only direct children are removed. Their own sub-patterns and their tokens stay
            // unless they are deleted separately.
            DataMain.executeDelete("DELETE FROM extractorpattern " +
                "WHERE parent_extractorpatternid = " + parentExtractorPatternID);
    }




    /**
     * Delete the extractor pattern
     *
     * @param   extractorPatternID           primary key for extractor pattern to delete
     */
    public static void deleteExtractorPattern(int extractorPatternID) {
        
            // This removes only the pattern row. Its tokens and sub-patterns need
            // deleteExtractorPatternTokens and deleteSubExtractorPatterns.
            DataMain.executeDelete("DELETE FROM extractorpattern " +
                "WHERE extractorpatternid = " + extractorPatternID);
    }

    /**
     * Get all the extractor patterns attached to a scrapeable file
     *
     * @return                           ResultSet with each row containing all the information for
     *                                   each extractor pattern
     */
    public static ResultSet getExtractorPatternsForScrapeableFileID(int scrapeableFileID) {
        
        // Every pattern row with this file ID is returned, sorted by sequence.
        return DataMain.executeSelect("SELECT * FROM extractorpattern " + 
            "WHERE scrapeablefileid = " + scrapeableFileID + 
            " ORDER BY sequence");
    }
    
    
    /**
     * Delete all extractor pattern tokens associated with the extractor pattern
     *
     * @param   extractorPatternID           primary key for the extractor pattern  
     */
    public static void deleteExtractorPatternTokens(int extractorPatternID) {
        
            // setExtractorPatternToken only inserts. Rewriting a pattern's tokens means calling
            // this first so the old rows don't remain.
            DataMain.executeDelete("DELETE FROM extractorpatterntoken " +
                "WHERE extractorpatternid = " + extractorPatternID);
    }    


        /**
         * Add extractor pattern token 
         *
         * @param   extractorPatternID           primary key for the extractor pattern 
         * @param   identifier                   name of the token extracted from the pattern 
         * @param   isOptional                   set to true if the token will not always appear
         * @param   sequence                     sequence that the token is represented as within the pattern
         * @param   saveInSessionVariable        set to true to save the token in a session variable
         * @param   regularExpression            regular expression to be used to capture the required value
         * @param   compoundKey                  set to true if this token is part of a compound key and false if not
         * @param   stripHTML                    set whether HTML tags should be stripped from the token or not
         * @param   mappingSetID                 identifier for the mapping set that should be used to convert the token (-1 for none)
         */ 
        public static void setExtractorPatternToken(int extractorPatternID, String identifier, 
            boolean isOptional, int sequence, boolean saveInSessionVariable, 
            String regularExpression, boolean compoundKey, boolean stripHTML, 
            int mappingSetID) {
        
              // Concatenating a Java null gives the text "null", which SQL reads as NULL. For
              // example, a mappingSetID of 7 writes 7, while -1 or any lower value writes NULL. A
              // value of 0 passes the > -1 test and is stored as 0. The returned key is discarded.
              DataMain.executeInsert("INSERT INTO extractorpatterntoken " + 
                  "( extractorpatternid, " + 
                  "identifier, isoptional, sequence, " + 
                  "saveinsessionvariable, regularexpression, compound_key, strip_html, " + 
                  "mapping_setid" + 
                  ") VALUES ( " + extractorPatternID + ", " + 
                  General.prepareStringForDatabase(identifier) + ", " +
                  isOptional + ", " + 
                  sequence + ", " + 
                  saveInSessionVariable + ", " +
                  General.prepareStringForDatabase(regularExpression) + ", " + 
                  General.booleanToInt(compoundKey) + ", " + 
                  General.booleanToInt(stripHTML) + ", " + 
                  (mappingSetID > -1 ? String.valueOf(mappingSetID) : null) + ")");
        }

        /**
         * Add extractor pattern token 
         *
         * @param   extractorPatternID           primary key for the extractor pattern 
         * @param   identifier                   name of the token extracted from the pattern 
         * @param   excludeFromData              set to true if the token is left out of the extracted data
         * @param   sequence                     sequence that the token is represented as within the pattern
         * @param   saveInSessionVariable        set to true to save the token in a session variable
         * @param   regularExpression            regular expression to be used to capture the required value
         * @param   compoundKey                  set to true if this token is part of a compound key and false if not
         * @param   stripHTML                    set whether HTML tags should be stripped from the token or not
         * @param   resolveRelativeURL           set whether a relative URL in the token is resolved
         * @param   replaceHTMLEntities          set whether HTML entities in the token are replaced
         * @param   trimWhiteSpace               set whether white space around the token is trimmed
         * @param   nullSessionVariable          set whether the session variable is cleared when the token is empty
         * @param   mappingSetID                 identifier for the mapping set that should be used to convert the token (-1 for none, stored as NULL)
         */ 
        public static void setExtractorPatternToken(int extractorPatternID, String identifier, 
            boolean excludeFromData, int sequence, boolean saveInSessionVariable, 
            String regularExpression, boolean compoundKey, boolean stripHTML, 
            boolean resolveRelativeURL, boolean replaceHTMLEntities, boolean trimWhiteSpace, 
            boolean nullSessionVariable, int mappingSetID) {
        
              DataMain.executePreparedInsert("INSERT INTO extractorpatterntoken " + 
                  "( extractorpatternid, identifier, exclude_from_data, sequence, " + 
                  "saveinsessionvariable, regularexpression, compound_key, strip_html, " + 
                  "resolve_relative_url, replace_html_entities, trim_whitespace, " +
                  "null_session_variable, mapping_setid" + 
                  ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )", 
                  extractorPatternID, identifier, excludeFromData, sequence, 
                  saveInSessionVariable, regularExpression, compoundKey, stripHTML, 
                  resolveRelativeURL, replaceHTMLEntities, trimWhiteSpace, nullSessionVariable, 
                  (mappingSetID > -1 ? Integer.valueOf(mappingSetID) : null));
        }
        
        /**
         * Where the old mapping set ID was used for any tokens, clear it
         *
         * @param   mappingSetID         dropped mapping set id
         */
        public static void clearMappingSetID(int mappingSetID) {
            
            // This clears every token that still refers to a dropped mapping set. The NULL it
            // writes is the same "none" value that setExtractorPatternToken writes for -1.
            DataMain.executeUpdate("UPDATE extractorpatterntoken SET " + 
                  "mapping_setid = null WHERE mapping_setid = " + mappingSetID);            
        }

        /**
         * Move the tokens that use one mapping set over to another one
         *
         * @param   mappingSetIDToBeReplaced     mapping set id the tokens use now
         * @param   mappingSetIDToKeep           mapping set id the tokens will use
         */
        public static void updateExtractorPatternTokensWithNewMappingSet(int mappingSetIDToBeReplaced, 
            int mappingSetIDToKeep) {
            
            DataMain.executePreparedUpdate("UPDATE extractorpatterntoken SET mapping_setid = ? " +
                  "WHERE mapping_setid = ?", mappingSetIDToKeep, mappingSetIDToBeReplaced);
        }
        
    /**
     * Get all the extractor pattern tokens for a particular extractor pattern
     *
     * @return     ResultSet with each row containing all the information for
     *             each extractor pattern token sorted by sequence
     */
    public static ResultSet getExtractorPatternTokens(int extractorPatternID) {
        
        return DataMain.executeSelect(
            "SELECT * FROM extractorpatterntoken " + 
            "WHERE extractorpatternid = " + extractorPatternID + 
            " ORDER BY sequence");
    }



    /**
     * Get the extractor patterns that no longer belong to anything: top-level patterns whose
     * scrapeable file is gone, and sub-patterns whose parent pattern is gone
     *
     * @return     ResultSet with the extractorpatternid column of each orphan pattern
     */
    public static ResultSet getOrphanExtractorPatterns() {
        
        return DataMain.executePreparedSelect("SELECT extractorpatternid FROM extractorpattern " +
            "WHERE (parent_extractorpatternid = -1 AND scrapeablefileid NOT IN " +
            "(SELECT scrapeablefileid FROM scrapeablefile)) " +
            "OR (parent_extractorpatternid <> -1 AND parent_extractorpatternid NOT IN " +
            "(SELECT extractorpatternid FROM extractorpattern))");
    }

    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Add or update a scheduled scraping session
     *
     * @param   scheduledScrapingSession     the schedule (an ID of -1 adds a new row)
     * @return                               scheduled scraping session identifier
     */
    public static int setScheduledScrapingSession(ScheduledScrapingSession scheduledScrapingSession) {
        
        int scheduledScrapingSessionID = scheduledScrapingSession.getID();
        Object[] values = new Object[] { 
            scheduledScrapingSession.getScrapingSessionID(), 
            scheduledScrapingSession.getTimeout(), 
            (scheduledScrapingSession.getNextRunDate() == null ? null : Long.valueOf(scheduledScrapingSession.getNextRunDate().getTime())), 
            scheduledScrapingSession.getRepeatInterval(), 
            scheduledScrapingSession.getThresholdTime(), 
            scheduledScrapingSession.getThresholdRecordCount(), 
            scheduledScrapingSession.getSettableSessionVariables(), 
            scheduledScrapingSession.isEnabled() };
        
        if (scheduledScrapingSessionID == -1) {
            return DataMain.executePreparedInsert("INSERT INTO scheduled_scraping_session " +
                "( scraping_sessionid, timeout, start_date, repeat_interval, threshold_time, " +
                "threshold_record_count, settable_session_variables, enabled " +
                ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )", values);
        }
        else {
            DataMain.executePreparedUpdate("UPDATE scheduled_scraping_session SET " +
                "scraping_sessionid = ?, timeout = ?, start_date = ?, repeat_interval = ?, " +
                "threshold_time = ?, threshold_record_count = ?, settable_session_variables = ?, " +
                "enabled = ? WHERE scheduled_scraping_sessionid = ?", withID(values, scheduledScrapingSessionID));
            return scheduledScrapingSessionID;
        }
    }

    /**
     * Get all the scheduled scraping sessions
     *
     * @return     ResultSet with each row containing all the information for
     *             each scheduled scraping session, ordered by start date
     */
    public static ResultSet getScheduledScrapingSessions() {
        
        return DataMain.executePreparedSelect("SELECT * FROM scheduled_scraping_session " +
            "ORDER BY start_date");
    }

    /**
     * Delete a scheduled scraping session
     *
     * @param  scheduledScrapingSessionID    primary key of the scheduled scraping session
     */
    public static void deleteScheduledScrapingSession(int scheduledScrapingSessionID) {
        
        DataMain.executePreparedUpdate("DELETE FROM scheduled_scraping_session " +
            "WHERE scheduled_scraping_sessionid = ?", scheduledScrapingSessionID);
    }

    /**
     * Delete the scheduled scraping sessions of a scraping session
     *
     * @param  scrapingSessionID    primary key of the scraping session
     */
    public static void deleteScheduledScrapingSessionByScrapingSessionID(int scrapingSessionID) {
        
        DataMain.executePreparedUpdate("DELETE FROM scheduled_scraping_session " +
            "WHERE scraping_sessionid = ?", scrapingSessionID);
    }

    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Add or update a scrapeable session (one run of a scraping session)
     *
     * @param   scrapeableSession            the run (an ID of -1 adds a new row)
     * @return                               scrapeable session identifier
     */
    public static int setScrapeableSession(ScrapeableSession scrapeableSession) {
        
        int scrapeableSessionID = scrapeableSession.getID();
        Object[] values = new Object[] { 
            scrapeableSession.getScrapingSessionID(), 
            scrapeableSession.getStartTime(), 
            scrapeableSession.getElapsedTime(), 
            scrapeableSession.getNumRecordsScraped(), 
            scrapeableSession.getFatalErrorOccurred(), 
            scrapeableSession.getStatus(), 
            scrapeableSession.getErrorMessage(), 
            scrapeableSession.getLogFileName(), 
            scrapeableSession.getRelativeTimeThreshold(), 
            scrapeableSession.getRelativeRecordsScrapedThreshold(), 
            scrapeableSession.getSavedSessionVariables() };
        
        if (scrapeableSessionID == -1) {
            return DataMain.executePreparedInsert("INSERT INTO scrapeable_session " +
                "( scraping_sessionid, start_time, elapsed_time, num_records_scraped, is_error, " +
                "status, error_message, log_file_name, relative_time_threshold, " +
                "relative_records_scraped_threshold, saved_session_variables " +
                ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )", values);
        }
        else {
            DataMain.executePreparedUpdate("UPDATE scrapeable_session SET " +
                "scraping_sessionid = ?, start_time = ?, elapsed_time = ?, num_records_scraped = ?, " +
                "is_error = ?, status = ?, error_message = ?, log_file_name = ?, " +
                "relative_time_threshold = ?, relative_records_scraped_threshold = ?, " +
                "saved_session_variables = ? WHERE scrapeable_sessionid = ?", withID(values, scrapeableSessionID));
            return scrapeableSessionID;
        }
    }

    /**
     * Get all the scrapeable sessions (the run history)
     *
     * @return     ResultSet with each row containing all the information for
     *             each scrapeable session, oldest first
     */
    public static ResultSet getScrapeableSessions() {
        
        return DataMain.executePreparedSelect("SELECT * FROM scrapeable_session ORDER BY start_time");
    }

    /**
     * Delete a scrapeable session
     *
     * @param  scrapeableSessionID    primary key of the scrapeable session
     */
    public static void deleteScrapeableSession(int scrapeableSessionID) {
        
        DataMain.executePreparedUpdate("DELETE FROM scrapeable_session " +
            "WHERE scrapeable_sessionid = ?", scrapeableSessionID);
    }

    /**
     * Delete the scrapeable sessions of a scraping session
     *
     * @param  scrapingSessionID    primary key of the scraping session
     */
    public static void deleteScrapeableSessionByScrapingSessionID(int scrapingSessionID) {
        
        DataMain.executePreparedUpdate("DELETE FROM scrapeable_session " +
            "WHERE scraping_sessionid = ?", scrapingSessionID);
    }


   /**
    * Returns the PV value from the control table.
    *
    * @return     ResultSet containing the pv column of the control table
    */
   public static ResultSet getPV() {
       
       // The query has no WHERE clause, so pv is returned from every control row. The set methods
       // update when a row exists, which keeps that to one row.
       return DataMain.executeSelect("SELECT pv FROM control");
   }


   /**
    * Set the PV value
    * @param   pv                 the new pv value
    */
    public static void setPV(long pv) {

        // any existing control row decides between update and insert
        ResultSet rs = DScrapingSession.getLE();

        // This query only decides between update and insert. The value it reads is never used.
        try {
            // Any control row at all counts. The UPDATE has no WHERE, so it sets pv on every row
            // and keeps whatever le is there.
            if ((rs != null) && rs.next()) {
                // update existing
                DataMain.executeUpdate("UPDATE control SET pv = " + 
                    pv);
            }
            else {
                // add new
                DataMain.executeInsert("INSERT INTO control ( pv ) VALUES ( '" + 
                    pv + "')");
            }

        }
        catch (SQLException se) {
           // log the error
           log.error("A SQLException occurred: " + se.getMessage(), se);
           // The finally block still runs after this return, so the ResultSet is closed on failure
           // too. The caller isn't told the write didn't happen, because the error is only logged.
           return;
       }
       finally {
           // close the result set
           DataMain.closeResultSet(rs);
       }

    }

   /**
    * Returns the LE value from the control table.
    *
    * @return     ResultSet containing the le column of the control table
    */
   public static ResultSet getLE() {
      
      // There is no WHERE clause, so le is returned from every control row. The rows may also hold
      // pv, because le and pv share the control table.
      return DataMain.executeSelect("SELECT le FROM control");
   }

   /**
    * Set the LE value
    * @param   leValue            the new le value
    */
    public static void setLE(String leValue) {

        // This query only tells whether a control row exists. The le value it returns is not read.
        ResultSet rs = getLE();

        // rs.next() can throw, and the catch below handles that.
        try {
            // If a row exists, le is set on every control row and pv is left alone. Otherwise a
            // new row is inserted holding only le.
            if ((rs != null) && rs.next()) {
                // update existing
                DataMain.executeUpdate("UPDATE control SET le = " + 
                    General.prepareStringForDatabase(leValue));

            }
            else  {
                // add new
                DataMain.executeInsert("INSERT INTO control ( le ) VALUES ( " + 
                    General.prepareStringForDatabase(leValue) + ")");
            }

        }
        catch (SQLException se) {
           // log the error
           log.error("A SQLException occurred: " + se.getMessage(), se);
           // The finally block still closes the ResultSet after this return. The caller gets no
           // sign that le was not saved.
           return;
       }
       finally {
           // close the result set
           DataMain.closeResultSet(rs);
       }

    }

    /**
     * Blank out the lastrequest field in the scrapeablefile table for all 
     * scrapeable files
     */
    public static void blankScrapeableFileLastRequest() {

        // This has no WHERE clause, so it clears the field for every scrapeable file in every
        // session. It sets NULL, not an empty string.
        DataMain.executeUpdate("UPDATE scrapeablefile SET lastrequest = null");

    }

    /**
     * Blank out the lastscrapeddata field in the scrapeablefile table for all 
     * scrapeable files
     */
    public static void blankScrapeableFileLastScrapedData() {

        // Like the lastrequest blanking, this reaches every scrapeable file in all sessions and
        // stores NULL.
        DataMain.executeUpdate("UPDATE scrapeablefile SET lastscrapeddata = null");

    }


    /**
     * The values of an update followed by the primary key of its WHERE clause
     */
    private static Object[] withID(Object[] values, int id) {
        Object[] valuesAndID = Arrays.copyOf(values, values.length + 1);
        valuesAndID[values.length] = id;
        return valuesAndID;
    }
}
