/*
 * Dispatches application events by their message string: each recognised message is handled here
 * against the folder, script, scraping-session, HTTP-session and mapping-set managers, and any
 * message no branch matches is forwarded to the controller at the end. Many branches rewrite the
 * same AppEvent's message and data and send it back through this method or the controller, so one
 * event object carries a request out and the reply, such as a user's answer, back in. The update
 * check is the longest path: query the update service, parse a whitespace-separated reply, prompt,
 * back up the database, download into an update folder in chunks, verify a checksum, launch the
 * updater and exit. The cancelUpdateDownload flag is shared between that download loop and the
 * CANCEL_UPDATE_DOWNLOAD message, and currentObject holds whatever SET_CURRENT_OBJECT last stored.
 */
package com.garvotra.model;

import com.garvotra.Settings;
import com.garvotra.common.Deleteable;
import com.garvotra.controller.ControllerMain;
import com.garvotra.hmvc.AbstractModel;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.HTTPSessionManager;
import com.garvotra.scraper.ImportException;
import com.garvotra.scraper.MappingSetManager;
import com.garvotra.scraper.RemoteScrapingSession;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptContext;
import com.garvotra.scraper.ScriptException;
import com.garvotra.scraper.ScriptManager;
import com.garvotra.util.DataMain;
import com.garvotra.util.FileUtils;
import com.garvotra.util.General;
import com.garvotra.util.Updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Category;

/**
 * This class handles events initiated by the user.
 *
 * Basically, this is the model from the program's MVC architecture
 */
public class ModelMainFrame extends AbstractModel {

    /**
     * Static logger shared by every instance; it records failures from saving, server
     * notification, script runs and settings.
     */
    public static Category log = Category.getInstance(ModelMainFrame.class.getName());
    
    /**
     * Indicates whether the user has canceled the update download
     */
    private boolean cancelUpdateDownload = false;
    
    private static HashSet httpSessions = null;
    private int importResponse = -1;
    
    /**
     * Written only by SET_CURRENT_OBJECT and read only by GET_CURRENT_OBJECT; it starts null, so a
     * get before any set answers null.
     */
    private Object currentObject = null;
    
    /**
     * Handles interactions between parts of the view not belonging to a supported
     * data type (e.g., the objects that can be loaded into the right-hand side of
     * the main window)
     *
     * @param ape the AppEvent
     */
    @Override
    public void handleAppEvent(AppEvent ape) {
        
        // Each branch returns once handled, so the first matching message wins and neither later
        // branches nor the controller fallback run for it.
        if (ape.getMessage().equals("SCRAPINGSESSION_ADDED")) {
            (ScrapingSessionManager.getInstance()).addScrapingSession((ScrapingSession)ape.getData("SCRAPINGSESSION"));
            return;
        }
        
        // A script whose name matches an existing one under General.equalsUpperCase is dropped
        // with no reply on the event; only a script with no such match is appended to the shared
        // list.
        if (ape.getMessage().equals("SCRIPT_ADDED")) {
            Iterator iterator = ScriptManager.getScripts().iterator();
            while (iterator.hasNext()) {
                if (General.equalsUpperCase(((Script)iterator.next()).getName(), ((Script)ape.getData("SCRIPT")).getName())) {
                    return;
                }
            }
            ScriptManager.getScripts().add(ape.getData("SCRIPT"));
            return;
        }
        
        if (ape.getMessage().equals("GET_ALL_SCRIPTS")) {
            // The reply travels back on the same event under SCRIPTS, for the caller to read after
            // this returns.
            ape.setData("SCRIPTS", ScriptManager.getScriptsAsTreeSet());
            return;
        }
        
        if (ape.getMessage().equals("SAVE")) {

            // Verify the connection status
            if (!DataMain.verifyConnection()) {
                // On a failed connection check the controller is told first, then
                // DATABASE_CONNECTION_LOST is set so the caller can see that no manager's save
                // ran.
                ape.setMessage("NOTIFY_DATABASE_CONNECTION_LOST");
                getController().handleAppEvent(ape);
                ape.setData("DATABASE_CONNECTION_LOST", Boolean.TRUE);
                return;
            }
            
             // Save the in-memory data
            FolderManager.save();
            // Folders, scripts, mapping sets, scraping sessions and HTTP sessions are saved in
            // this fixed order; nothing here catches an exception from them, so one that escapes
            // stops the saves after it and skips the server notification.
            ScriptManager.saveScripts();
            MappingSetManager.getInstance().save();
            ScrapingSessionManager.getInstance().save();
            HTTPSessionManager.save();
            if (General.serverIsOpen()) {
                // If the server is already running, notify it that the data has been updated
                RemoteScrapingSession rss = null;
                try {

                    // The port comes from the ServerPort property; a missing or non-numeric value
                    // makes parseInt throw, which the catch below only logs, so the local save
                    // still stands.
                    rss = new RemoteScrapingSession("localhost", Integer.parseInt(Settings.getProperties().getProperty("ServerPort")));
                    rss.doHotSwapFromDatabase();

                } catch (Exception e) {
                    log.error("An error occurred while notifying the server that the data has been updated: " + e.getMessage(), e);
                } finally {
                    // rss stays null if the constructor threw, so disconnect is only tried on a
                    // session that was created, and a failure there is only logged.
                    if (rss != null) {
                        try {
                            rss.disconnect();
                        } catch (Exception e) {
                            log.warn("An error occurred while disconnecting from the server: " + e.getMessage(), e);
                        }
                    }
                }
            }
            return;
        }

        // ---=== RUN A SCRIPT
        if (ape.getMessage().equals("RUN_SCRIPT")) {

            // A fresh ScriptContext is made for each run, so no state carries over from an earlier
            // run.
            ScriptContext scriptContext = new ScriptContext();
            scriptContext.setScript((Script)ape.getData("SCRIPT"));

            try {
                scriptContext.process();
            }
            catch (ScriptException se) {
                // The same event is rewritten and passed back into this method; no branch matches
                // DISPLAY_SCRIPT_ERROR, so it reaches the controller through the fallback,
                // carrying the exception under SCRIPTEXCEPTION.
                ape.setMessage("DISPLAY_SCRIPT_ERROR");
                ape.setData("SCRIPTEXCEPTION", se);
                handleAppEvent(ape);
                log.warn("Error: " + se.getMessage(), se);
            }
            return;

        }
        
        // ---=== IMPORT A SCRAPING SESSION OR SCRIPT
        if (ape.getMessage().equals("IMPORT_SCRAPING_SESSION_OR_SCRIPT") || ape.getMessage().equals("IMPORT_SCRAPING_SESSION") || ape.getMessage().equals("IMPORT_SCRIPT")) {

            // Import the file
            Object scrapingSessionOrScript = null;
            try {
                scrapingSessionOrScript = (ScrapingSessionManager.getInstance()).importFromFile(
                        (File)ape.getData("FILE_TO_LOAD"), (Folder)ape.getData("FOLDER"), true);
            } catch (Exception e) {
                // The failure is always reported first; an ImportException can still carry an
                // imported object, which is then loaded as if the import succeeded, unless the
                // message mentions the basic edition, in which case nothing is loaded. The null
                // check guards exceptions without a message.
                handleFailedImport(e.getMessage());
                if (e instanceof ImportException) {
                    scrapingSessionOrScript = ((ImportException)e).getImportedObject();
                }
                if (e.getMessage() != null && e.getMessage().indexOf("basic edition") != -1) {
                    scrapingSessionOrScript = null;
                }
            }

            // On success the event is reused for a chain: child controllers removed, tree
            // refreshed, object loaded, data saved, combo box rebuilt and status bar set. Only
            // SAVE has a branch here; the other messages go on to the controller.
            if (scrapingSessionOrScript != null) {

                ape.setMessage("REMOVE_ALL_CHILD_CONTROLLERS");
                handleAppEvent(ape);

                ape.setMessage("REFRESH_TREE");
                ape.setData("OBJECT_ALTERED", scrapingSessionOrScript);
                handleAppEvent(ape);

                ape.setMessage("LOAD_OBJECT");
                ape.setData("OBJECT_TO_LOAD", scrapingSessionOrScript);
                handleAppEvent(ape);

                // SAVE may take its lost-connection path, which sets DATABASE_CONNECTION_LOST on
                // this event but does not stop the combo box rebuild or the status message that
                // follow.
                ape.setMessage("SAVE");
                handleAppEvent(ape);

                ScriptManager.generateScriptsComboBox();

                ape.setMessage("SET_STATUSBAR");
                // Example: a Script gives "The script was successfully imported."; any other
                // imported object is described as a scraping session.
                ape.setData("MESSAGE", "The " + (scrapingSessionOrScript instanceof Script ? "script" : "scraping session") + " was successfully imported.");
                handleAppEvent(ape);

            }

            return;

        }
        
        // ---=== ENSURE THE INSTALLATION DIRECTORY HAS BEEN SET
        if (ape.getMessage().equals("ENSURE_INSTALL_DIRECTORY_HAS_BEEN_SET")) {
                        
            String installDirectory = Settings.getProperties().getProperty("InstallDirectory");
            // A missing property and an empty string both count as unset; an existing non-empty
            // value is never overwritten, and a failure to set it is only logged.
            if (installDirectory == null || installDirectory.length() < 1) {
                
                try {
                    Settings.setInstallDirectory(General.WORKING_DIR);
                } catch (Exception e) {
                    log.error("An error occurred while loading the properties file.  The error was: " + e.getMessage(), e);
                }
                
            }
            
            return;
            
        }

        // ---=== CHECK FOR UPDATES
        if (ape.getMessage().equals("CHECK_FOR_UPDATES")) {

            boolean failSilently = false;
            // failSilently is true only when BE_QUIET_IF_NO_UPDATES is present and TRUE; an absent
            // flag means failures are shown to the user.
            if (ape.getData("BE_QUIET_IF_NO_UPDATES") != null && ((Boolean)ape.getData("BE_QUIET_IF_NO_UPDATES")).booleanValue()) {
                failSilently = true;
            }

            // Grab the download unstable updates setting
            String downloadUnstableUpgrades = (null == Settings.getProperties().getProperty("DownloadUnstableUpdates") ? "false" : Settings.getProperties().getProperty("DownloadUnstableUpdates"));

            // Initialize the HttpClient
            HttpClient client = new HttpClient();

            // Initialize a host configuration to handle proxy settings If needed
            HostConfiguration hc = new HostConfiguration();

            // Get the URL object
            URL url = null;
            try {
                // Version and the unstable flag go into the query as they are, while the OS name
                // and edition pass through General.encode with the default character set.
                url = new URL("http://www.updates.example/app/updates/index2.php?version=" + Settings.getProperties().getProperty("Version") + "&download_unstable_upgrades=" + downloadUnstableUpgrades + "&os=" + General.encode(System.getProperty("os.name"), Settings.getDefaultCharacterSet()) + "&edition=" + General.encode(Settings.getEditionAsString(), Settings.getDefaultCharacterSet()));
            }
            catch (MalformedURLException mue) {
                log.error("An error occurred while setting the URL: " + mue.getMessage(), mue);
            }
            // Only the host goes into the HostConfiguration; path and query are set on the GET
            // method below, and the proxy settings are applied to this same host configuration.
            hc.setHost(url.getHost());
            client.setHostConfiguration(hc);

            // Initialize the HttpMethod
            HttpMethodBase method = null;
            method = new GetMethod(General.getPathForURL(url));
            method.setQueryString(General.getQueryString(url));

            // If desired, set the proxy settings
            General.setProxySettingsOnHttpClient(client, hc);

            // Execute the HTTP method
            byte[] content;
            try {
                client.executeMethod(method);
                content = null;
            }
            catch (Exception e) {
                // Ensure that the method is released and exit
                method.releaseConnection();
                // handleCheckForUpdatesFailure also removes the update folder, and it tells the
                // user only when not in quiet mode.
                handleCheckForUpdatesFailure(failSilently);
                return;
            }

            // ---=== Process response
            try {
                // IOException, IllegalStateException and NullPointerException from reading the
                // body share one cleanup: release the connection, report the failure, stop.
                content = method.getResponseBody();
            }
            catch (IOException ioe) {
                // Ensure that the method is released and exit
                method.releaseConnection();
                handleCheckForUpdatesFailure(failSilently);
                return;
            }
            catch (IllegalStateException ise) {
                // Ensure that the method is released and exit
                method.releaseConnection();
                handleCheckForUpdatesFailure(failSilently);
                return;
            }
            catch (NullPointerException npe) {
                // Ensure that the method is released and exit
                method.releaseConnection();
                handleCheckForUpdatesFailure(failSilently);
                return;
            }
            // The body is decoded with the platform default charset.
            String response = new String(content);

            // Ensure this looks like a URL
            if (response.startsWith("http")) {

                // Set the change log, if necessary
                String mainBody = null;
                String changeLog = null;
                // The split is at the first bar only: a reply of a download address, 5.0, 2MB and
                // 12345 followed by "|Fixed bugs" gives a main body of the four tokens and a
                // change log "Fixed bugs"; any later bars stay in the change log.
                if (response.indexOf("|") != -1) {

                    mainBody = response.substring(0, response.indexOf("|"));
                    changeLog = response.substring(response.indexOf("|") + 1);

                } else {
                    mainBody = response;
                }

                // Load the response
                java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(mainBody);
                // Tokens split on whitespace are read in fixed order as URL, VERSION,
                // FRIENDLY_FILE_SIZE and CHECKSUM; a shorter reply simply leaves the trailing keys
                // unset.
                if (tokenizer.hasMoreTokens()) {
                    ape.setData("URL", tokenizer.nextToken());
                }
                if (tokenizer.hasMoreTokens()) {
                    ape.setData("VERSION", tokenizer.nextToken());
                }
                if (tokenizer.hasMoreTokens()) {
                    ape.setData("FRIENDLY_FILE_SIZE", tokenizer.nextToken());
                }
                if (tokenizer.hasMoreTokens()) {
                    ape.setData("CHECKSUM", tokenizer.nextToken());
                }
                if (changeLog != null) {
                    ape.setData("CHANGE_LOG", changeLog);
                }

                // Notify the user of the download and ask for permission to proceed
                ape.setMessage("PROMPT_FOR_UPDATE_DOWNLOAD");
                // PROMPT_FOR_UPDATE_DOWNLOAD has no branch here, so it goes to the controller,
                // which must put a Boolean under DOWNLOAD_UPDATE before returning, since it is
                // cast and unboxed below; the database backup runs whatever the answer.
                handleAppEvent(ape);

                // Back up the database in case the user proceeds with the update and something goes wrong
                DataMain.backupDatabase();

                // Proceed with the download if desired
                if (((Boolean)ape.getData("DOWNLOAD_UPDATE")).booleanValue()) {

                    // The update folder has to exist before the FileOutputStream below opens a
                    // file inside it.
                    prepareToDownloadUpdate();

                    // Get a stream to the file to be downloaded
                    try {
                        url = new URL((String)ape.getData("URL"));
                    }
                    catch (MalformedURLException mfue) {
                        // Ensure that the method is released and exit
                        method.releaseConnection();
                        handleDownloadUpdateFailed();
                        return;
                    }
                    // recycle resets the finished check request so the same GetMethod and client
                    // can send the download; only the path is taken from the new URL.
                    method.recycle();
                    method.setPath(General.getPathForURL(url));

                    FileOutputStream out = null;
                    InputStream in = null;
                    // The local file name is the last path segment of the download URL, so one
                    // ending in /files/app-5.0.zip is saved as update/app-5.0.zip under the
                    // working directory.
                    File updateFile = new File(General.WORKING_DIR + "update" + File.separator + url.getFile().substring(url.getFile().lastIndexOf("/") + 1));

                    // ---=== Download the update file
                    try {

                        // Execute the HTTP GET method
                        client.executeMethod(method);
                        // Without Content-Length the progress tracker has no size, so the download
                        // is abandoned: the update folder is removed quietly and a download
                        // failure is reported.
                        if (method.getResponseHeader("Content-Length") == null) {
                            handleCheckForUpdatesFailure(true);
                            handleDownloadUpdateFailed();
                            return;
                        }

                        // Update the progress bar
                        String rawContentLength = method.getResponseHeader("Content-Length").toString();
                        // The header's string form is name, colon, value; the text after the first
                        // colon, trimmed, is the size, so "Content-Length: 2048" gives 2048.
                        ape.setData("FILE_SIZE", rawContentLength.substring(rawContentLength.indexOf(":") + 1).trim());
                        ape.setMessage("DISPLAY_UPDATE_PROGRESS_TRACKER");
                        handleAppEvent(ape);
                        // The message is set once before the loop; each chunk only updates
                        // INCREMENT_AMOUNT and sends the same event again.
                        ape.setMessage("INCREMENT_UPDATE_PROGRESS_TRACKER");

                        out = new FileOutputStream(updateFile);
                        in = method.getResponseBodyAsStream();

                        // Read the response body
                        int len;
                        // Up to 10000 bytes are read at a time, and a read returning 0 or -1 ends
                        // the loop.
                        byte[] buffer = new byte[10000];
                        while ((len = in.read(buffer)) > 0) {

                            // Update the progress bar
                            ape.setData("INCREMENT_AMOUNT", new Integer(len));
                            handleAppEvent(ape);

                            // Halt if the user cancels the download
                            if (cancelUpdateDownload) {
                                // The flag is tested after a chunk is read but before it is
                                // written, so that chunk is never saved; out is set to null so the
                                // finally block does not close it again, while the connection is
                                // still released there.
                                out.close();
                                out = null;
                                handleUpdateDownloadCancelled(updateFile);
                                return;
                            }

                            out.write(buffer, 0, len);
                        }

                    }
                    catch (Exception e) {
                        // Any failure in the download block removes the update folder without a
                        // message and then reports the download failure.
                        handleCheckForUpdatesFailure(true);
                        handleDownloadUpdateFailed();
                        return;
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                        }
                        catch (IOException ioe) {
                            // do nothing
                        }

                        if (method != null) {
                            method.releaseConnection();
                        }
                    }

                    // ---=== Verify file integrity
                    ape.setMessage("SET_UPDATE_PROGRESS_TRACKER_STATUS");
                    ape.setData("STATUS", "Verifying download file integrity...");
                    handleAppEvent(ape);
                    ape.setMessage("INCREMENT_UPDATE_PROGRESS_TRACKER");
                    handleAppEvent(ape);

                    // The CHECKSUM token is parsed as a decimal long and compared with
                    // General.getCheckSum of the whole downloaded file; on a mismatch the file and
                    // its folder are deleted and corruption is reported instead of installing.
                    if (Long.parseLong((String)ape.getData("CHECKSUM")) != General.getCheckSum(updateFile)) {

                        // Delete the update file and its working directory and alert the user
                        FileUtils.deleteFile(updateFile);
                        FileUtils.deleteFile(new File(General.WORKING_DIR + "update"));

                        ape.setMessage("UPDATE_FILE_CORRUPTED");
                        handleAppEvent(ape);
                        return;

                    }

                    // ---=== Install update
                    ape.setMessage("SET_UPDATE_PROGRESS_TRACKER_STATUS");
                    ape.setData("STATUS", "Installing files...");
                    handleAppEvent(ape);
                    ape.setMessage("INCREMENT_UPDATE_PROGRESS_TRACKER");
                    handleAppEvent(ape);

                    // The message is still INCREMENT_UPDATE_PROGRESS_TRACKER here, so this send is
                    // one more increment carrying the new STATUS text.
                    ape.setData("STATUS", "Update succeeded.");
                    handleAppEvent(ape);

                    ape.setMessage("UPDATE_SUCCEEDED");
                    handleAppEvent(ape);

                    // Launch the updater
                    Updater.launchUpdater(updateFile, General.WORKING_DIR, (String)ape.getData("VERSION"));

                    // Exit the application (the Updater should have already been launched)
                    ControllerMain.exitApp();

                }

            } else {

                // The same quiet test as failSilently, evaluated again; NO_UPDATES_EXIST is sent
                // only when the caller did not ask for quiet mode.
                if (ape.getData("BE_QUIET_IF_NO_UPDATES") == null || !((Boolean)ape.getData("BE_QUIET_IF_NO_UPDATES")).booleanValue()) {
                    ape.setMessage("NO_UPDATES_EXIST");
                    handleAppEvent(ape);
                }

            }

            return;

        }
        
        // ---=== CANCEL UPDATE DOWNLOAD
        if (ape.getMessage().equals("CANCEL_UPDATE_DOWNLOAD")) {
            // Only sets the flag; the download loop reads it after each chunk, and
            // handleUpdateDownloadCancelled clears it again.
            cancelUpdateDownload = true;
            return;
        }

        // ---=========================================================================================================
        // ---=== HTTP ACCOUNT METHODS
        // ---=========================================================================================================

        if (ape.getMessage().equals("ADD_NEW_HTTPSESSION")) {
            // The new HTTP session is returned on the event under HTTPSESSION for the caller; the
            // branches that follow reply in the same way.
            ape.setData("HTTPSESSION", HTTPSessionManager.addNewHTTPSession((Folder)ape.getData("FOLDER")));
            return;
        }

        // ---=========================================================================================================
        // ---=== SCRAPING SESSION METHODS
        // ---=========================================================================================================

        if (ape.getMessage().equals("ADD_NEW_SCRAPINGSESSION")) {
            ape.setData("SCRAPINGSESSION", (ScrapingSessionManager.getInstance()).addNewScrapingSession((Folder)ape.getData("FOLDER")));
            return;
        }

        // ---=== ADD NEW SCRIPT
        if (ape.getMessage().equals("ADD_NEW_SCRIPT")) {
            ape.setData("SCRIPT", ScriptManager.addNewScript((Folder)ape.getData("FOLDER")));
            // The scripts combo box is rebuilt after the add so it lists the new script.
            ScriptManager.generateScriptsComboBox();
            return;
        }

        // ---=== ADD NEW FOLDER
        if (ape.getMessage().equals("ADD_NEW_FOLDER")) {
            ape.setData("FOLDER", FolderManager.addNewFolder());
            return;
        }

        // ---=== REMOVE FOLDER
        if (ape.getMessage().equals("REMOVE_FOLDER")) {
            FolderManager.deleteFolder((Folder)ape.getData("FOLDER"));
            return;
        }

        // ---=== REMOVE HTTPSESSION
        if (ape.getMessage().equals("REMOVE_HTTPSESSION")) {
            HTTPSessionManager.removeHTTPSession((HTTPSession)ape.getData("HTTPSESSION"));
            return;
        }

        // ---=== REMOVE SCRAPING SESSION
        if (ape.getMessage().equals("REMOVE_SCRAPINGSESSION")) {
            (ScrapingSessionManager.getInstance()).removeScrapingSession((ScrapingSession)ape.getData("SCRAPINGSESSION"));
            return;
        }

        // ---=== PASTE SCRAPEABLE FILE
        if (ape.getMessage().equals("PASTE_SCRAPEABLE_FILE")) {

            ScrapingSession scrapingSession = (ScrapingSession)ape.getData("SCRAPINGSESSION");
            ScrapeableFile scrapeableFile = (ScrapeableFile)ape.getData("SCRAPEABLEFILE");

            // Make a copy of the scrapeable file
            ScrapeableFile copyScrapeableFile = new ScrapeableFile(scrapeableFile);
            // Example: pasting "Login" makes "Copy of Login"; pasting "Login" again finds "Copy of
            // Login" already there and asks whether to replace it instead of adding a second one.
            copyScrapeableFile.setName("Copy of " + scrapeableFile.getName());

            // See if the copy already exists
            ScrapeableFile tmpScrapeableFile = scrapingSession.getScrapeableFile(copyScrapeableFile.getName());
            if (tmpScrapeableFile != null) {
                ape.setMessage("PROMPT_REPLACE_OBJECT");
                ape.setData("OBJECT_TYPE", "scrapeable file");
                ape.setData("OBJECT_NAME", copyScrapeableFile.getName());
                ape.setData("IS_SINGLE_OBJECT", new Boolean(true));
                // The controller must store an Integer under REPLACE_OBJECT; only YES_OPTION
                // replaces the existing file, any other answer leaves the session unchanged, and
                // either way the method returns before sequencing.
                getController().handleAppEvent(ape);

                int replaceResponse = ((Integer)ape.getData("REPLACE_OBJECT")).intValue();
                if (replaceResponse == JOptionPane.YES_OPTION) {
                    scrapingSession.replaceScrapeableFile(copyScrapeableFile);
                }
                return;
            }

            if (!copyScrapeableFile.getWillBeInvokedManually()) {
                int numScrapeableFilesWithSequence = scrapingSession.getNumScrapeableFilesWithSequence();
                // Files not invoked manually go after the existing sequenced ones: with three such
                // files the copy gets sequence 4.
                copyScrapeableFile.setSequence(numScrapeableFilesWithSequence + 1);
            }

            scrapingSession.addScrapeableFile(copyScrapeableFile);

            return;
        }

        // ---=== REMOVE SCRIPT
        if (ape.getMessage().equals("REMOVE_SCRIPT")) {
            ScriptManager.removeScript((Script)ape.getData("SCRIPT"));
            return;
        }

        // ---=== BACKUP DATABASE
        if (ape.getMessage().equals("BACKUP_DATABASE")) {
            String databaseBackupFolder = DataMain.backupDatabase();
            // The folder path returned by the backup is passed back under DATABASE_BACKUP_FOLDER.
            ape.setData("DATABASE_BACKUP_FOLDER", databaseBackupFolder);
            return;
        }

        // ---=== HANDLE DELETE ITEM
        if (ape.getMessage().equals("HANDLE_DELETE_ITEM")) {
            
            // Confirm the delete
            ape.setMessage("CONFIRM_DELETE");
            getController().handleAppEvent(ape);
            // The controller answers under RESPONSE; only an explicit FALSE cancels, so a missing
            // answer goes ahead with the delete.
            if (ape.getData("RESPONSE") != null && !((Boolean)ape.getData("RESPONSE")).booleanValue()) {
                return;
            }

            // Figure out what type of item is being deleted
            Object itemToDelete = ape.getData("ITEM_TO_DELETE");
            // Folders, HTTP sessions, scraping sessions and scripts are removed by sending the
            // matching REMOVE_ message to the controller, while a scrapeable file is removed by
            // name from its owning session; after that, any Deleteable item is told it is being
            // deleted.
            if (itemToDelete instanceof Folder) {
                ape.setMessage("REMOVE_FOLDER");
                ape.setData("FOLDER", itemToDelete);
                getController().handleAppEvent(ape);
            } else if (itemToDelete instanceof ScrapeableFile) {
                ScrapeableFile tmpScrapeableFile = (ScrapeableFile)itemToDelete;
                tmpScrapeableFile.getScrapingSession().removeScrapeableFile(tmpScrapeableFile.getName());
            } else if (itemToDelete instanceof HTTPSession) {
                ape.setMessage("REMOVE_HTTPSESSION");
                ape.setData("HTTPSESSION", itemToDelete);
                getController().handleAppEvent(ape);
            } else if (itemToDelete instanceof ScrapingSession) {
                ape.setMessage("REMOVE_SCRAPINGSESSION");
                ape.setData("SCRAPINGSESSION", itemToDelete);
                getController().handleAppEvent(ape);
            } else if (itemToDelete instanceof Script) {
                ape.setMessage("REMOVE_SCRIPT");
                ape.setData("SCRIPT", itemToDelete);
                getController().handleAppEvent(ape);
            }
        
            // Inform the item that it is being deleted
            if (itemToDelete instanceof Deleteable) {
                ((Deleteable)itemToDelete).delete();
            }
            
            // Refresh the tree
            ape.setMessage("GET_OBJECT_BEFORE_OBJECTS_ROW");
            // The controller returns the object before the deleted item's row under
            // PREVIOUS_OBJECT, and that object becomes OBJECT_ALTERED for the tree refresh.
            ape.setData("OBJECT", itemToDelete);
            getController().handleAppEvent(ape);
            
            ape.setMessage("REFRESH_TREE");
            ape.setData("OBJECT_ALTERED", ape.getData("PREVIOUS_OBJECT"));
            getController().handleAppEvent(ape);
            
            return;
        
        }
        
        // ---=== GET CURRENT OBJECT
        if (ape.getMessage().equals("GET_CURRENT_OBJECT")) {
            ape.setData("CURRENT_OBJECT", currentObject);
            return;
        }
        
        // ---=== SET CURRENT OBJECT
        if (ape.getMessage().equals("SET_CURRENT_OBJECT")) {
            // The same OBJECT_TO_LOAD key used by LOAD_OBJECT is stored here with no type check.
            currentObject = ape.getData("OBJECT_TO_LOAD");
            return;
        }
        
        // ---=== PAY IT FORWARD
        getController().handleAppEvent(ape);
    
        return;

    }//end handleAppEvent()
    
    /**
     * Handles failed imports
     *
     * @param message the error message
     */
    private void handleFailedImport(String message) {
        
        // A new event is built so the import event's message and data stay as they were;
        // IMPORT_FAILED has no branch here and reaches the controller with the message, which may
        // be null.
        AppEvent ape = new AppEvent("IMPORT_FAILED");
        ape.setData("MESSAGE", message);
        handleAppEvent(ape);
        
        return;
        
    }
    
    /**
     *  Handles the failure of the program to check for updates
     *
     * @param failSilently Whether a message should be displayed informing the user of the failure attempt
     */
    public void handleCheckForUpdatesFailure(boolean failSilently) {
        
        // The update folder is deleted whether or not the failure is shown, so a partial download
        // does not remain.
        FileUtils.deleteFile(new File(General.WORKING_DIR + "update"));
        
        if (!failSilently) {
            AppEvent ape = new AppEvent("CHECK_FOR_UPDATES_FAILED");
            handleAppEvent(ape);
        }
        
        return;
        
    }
    
    /**
     *  Handles the failure of the program to download the update
     */
    public void handleDownloadUpdateFailed() {
        
        // DOWNLOAD_UPDATE_FAILED has no branch here and is forwarded to the controller.
        AppEvent ape = new AppEvent("DOWNLOAD_UPDATE_FAILED");
        handleAppEvent(ape);
        
        return;
        
    }
    
    /**
     * Handles the halting of the update download when the user cancels the operation
     *
     * @param updateFile The file that was being downloaded
     */
    public void handleUpdateDownloadCancelled(File updateFile) {
        
        // The file is deleted before its folder; the flag is reset only after the cancellation is
        // reported, so the next download starts uncancelled.
        FileUtils.deleteFile(updateFile);
        FileUtils.deleteFile(new File(General.WORKING_DIR + "update"));
        
        AppEvent ape = new AppEvent("DOWNLOAD_UPDATE_CANCELLED");
        handleAppEvent(ape);
        
        cancelUpdateDownload = false;
        
        return;
        
    }
    
    /**
     * Prepares for the downloading of an update by creating the folder that will contain the update file
     */
    private void prepareToDownloadUpdate() {
        
        // mkdir creates only the last folder level and its result is ignored, so a folder left
        // from an earlier run is reused.
        new File(General.WORKING_DIR + "update").mkdir();
        
        return;
        
    }
    
}
