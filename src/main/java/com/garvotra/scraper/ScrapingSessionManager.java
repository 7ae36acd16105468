/*
 * Keeps the program's scraping sessions in memory and schedules their runs through one shared
 * instance. Three sets hold the state: every known session, with at most one per name; sessions
 * queued or started through runScrapingSession; and sessions registered as running.
 * runScrapingSession queues a session, trimCompletedScrapingSessions drops finished or stopping
 * ones and recounts the live ones, and runQueuedScrapingSessions starts queued ones up to the
 * concurrency limit; scrapingSessionFinished repeats that cycle when a run ends. Sessions enter
 * the main set from the database through loadScrapingSessions or
 * hotSwapScrapingSessionsFromDatabase, or from export files and readers through the import
 * methods, which also bring in related scripts and save the result. Most methods lock the manager
 * and then the set they walk.
 */
package com.garvotra.scraper;

import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.model.Folder;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;
import com.garvotra.view.ViewUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Category;

/****************************************************************************]
 *
 * Class ScrapingSessionManager
 *
 ***************************************************************************
 *
 *
 */
public class ScrapingSessionManager {

    /**
     * Log4j category shared by the class; it records import failures, SQL errors and reset
     * tracing.
     */
    public static Category log = Category.getInstance(ScrapingSessionManager.class.getName());

	/**
	 * Every known scraping session. addScrapingSession refuses a session whose name matches one
	 * already held under General.equalsUpperCase, and the name lookups below stop at the first
	 * match.
	 */
	private HashSet hsScrapingSessions = new HashSet();
	
	/**
	 * Sessions handed to runScrapingSession, whether still waiting or already started.
	 * runQueuedScrapingSessions starts sessions from it, and trimCompletedScrapingSessions and
	 * scrapingSessionFinished take entries out.
	 */
	private HashSet hsRunnableScrapingSessions = new HashSet();

	/**
	 * Sessions registered through addRunningScrapingSession. trimCompletedScrapingSessions counts
	 * the live ones here to set numCurrentlyRunningScrapingSessions and removes finished or
	 * stopping ones.
	 */
	private HashSet hsRunningScrapingSessions = new HashSet();

	/**
	 * Upper bound on how many sessions runQueuedScrapingSessions lets run at once. It is static,
	 * so every caller shares it, and only setMaxConcurrentScrapingSessions changes it.
	 */
	private static int MAXIMUM_NUMBER_OF_CONCURRENT_RUNNING_SCRAPING_SESSIONS = 5;


	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static ScrapingSessionManager scrapingSessionManagerSingleton = null;


	/**
	 * Rebuilt from zero by trimCompletedScrapingSessions, then raised by runQueuedScrapingSessions
	 * for each session it starts. It is compared against the limit before each start.
	 */
	int numCurrentlyRunningScrapingSessions = 0;


	/**
	 * Cap on held sessions that importScrapingSession enforces when Settings.getEdition() returns
	 * 0.
	 */
	public static final int MAX_BASIC_EDITION_SCRAPING_SESSIONS = 3;

	/**
	 * Makes loadScrapingSessions read the database only once. removeAllScrapingSessions clears it,
	 * so a later load reads the table again.
	 */
	private boolean sessionsHaveBeenLoaded = false;


	/********************************
	 * static methods
	 */

	public static ScrapingSessionManager getInstance() {
		// The instance is built lazily on the first call rather than when the class loads.
		if (scrapingSessionManagerSingleton == null)
			scrapingSessionManagerSingleton = new ScrapingSessionManager();
		return scrapingSessionManagerSingleton;
	} // getInstance()


	/**
	 * Outside enterprise editions any value above 5 is cut to 5, so 8 gives 5 while 3 gives 3.
	 * Enterprise editions take the value as given. A value of 0 makes runQueuedScrapingSessions
	 * start nothing, because its check 0 >= 0 breaks at once.
	 */
	public static void setMaxConcurrentScrapingSessions(int maxConcurrentScrapingSessions) {
		if ((!Settings.isEditionEnterpriseOrBetter()) && (maxConcurrentScrapingSessions > 5))
			MAXIMUM_NUMBER_OF_CONCURRENT_RUNNING_SCRAPING_SESSIONS = 5;
		else
			MAXIMUM_NUMBER_OF_CONCURRENT_RUNNING_SCRAPING_SESSIONS = maxConcurrentScrapingSessions;
	} // setMaxConcurrentScrapingSessions()


	/********************************
	 * get/set methods
	 */


	private synchronized HashSet getScrapingSessions() {
		// Returns the live set itself, not a copy. Callers that iterate it usually hold the
		// hsScrapingSessions lock while they do.
		return hsScrapingSessions;
	} // getScrapingSessions()
	
	
	public synchronized TreeSet getScrapingSessionsAsTreeSet() {
		// Copies the held sessions into a new TreeSet, which orders them by ScrapingSession's
		// natural ordering. The sequence numbers used below refer to this order, and later changes
		// to the held set do not appear in the copy.
		return new TreeSet(this.getScrapingSessions());
	} // getScrapingSessionsAsTreeSet()
	
	
	public synchronized ScrapingSession getScrapingSessionBySequence(int sequence) {
		// Valid sequences run from 0 to the count minus one, so with three sessions both 3 and -1
		// return null without iterating.
		if ((sequence < 0) || (sequence > this.getNumScrapingSessions() - 1))
			return null;

		int i = 0;
		ScrapingSession tmpScrapingSession = null;
		// Walks the sorted copy counting positions: with sessions ordered A, B, C, sequence 1
		// returns B.
		Iterator iterator = this.getScrapingSessionsAsTreeSet().iterator();
		while (iterator.hasNext()) {
			tmpScrapingSession = (ScrapingSession) iterator.next();
			if (i == sequence)
				return tmpScrapingSession;

			i = i + 1;
		} // while

		return null;
	} // getScrapingSessionBySequence()


	/**
	 * Works as the inverse of getScrapingSessionBySequence but matches by name rather than
	 * identity. A different instance that carries a held session's name therefore gets that
	 * session's position.
	 */
	public int getSequenceForScrapingSession(ScrapingSession scrapingSession) {
		int i = 0;
		ScrapingSession tmpScrapingSession = null;
		Iterator iterator = this.getScrapingSessionsAsTreeSet().iterator();
		while (iterator.hasNext()) {
			tmpScrapingSession = (ScrapingSession) iterator.next();
			if (General.equalsUpperCase(tmpScrapingSession.getName(), scrapingSession.getName()))
				return i;

			i = i + 1;
		} // while

		// -1 means no held session matched the name.
		return -1;
	} // getSequenceForScrapingSession()


	public synchronized Iterator getScrapingSessionsIterator() {
		// Iterator over the live main set. Callers synchronize on hsScrapingSessions while using
		// it.
		return getScrapingSessions().iterator();
	} // getScrapingSessionsIterator()


    /**
     * Get the total number of scraping sessions.
     *
     * @return the total number of scraping sessions.
     */
    public int getNumScrapingSessions() {
        return getScrapingSessions().size();
    } // getNumScrapingSessions()


	private synchronized Iterator getRunnableScrapingSessionsIterator() {
		return getRunnableScrapingSessions().iterator();
	} // getRunnableScrapingSessionsIterator()


	/**
	 * Iterator over the live running set. Callers take the hsRunningScrapingSessions lock around
	 * it.
	 */
	public synchronized Iterator getRunningScrapingSessionsIterator() {
		return getRunningScrapingSessions().iterator();
	} // getRunningScrapingSessionsIterator()


	public synchronized HashSet getRunningScrapingSessions() {
		if (hsRunningScrapingSessions == null)
			hsRunningScrapingSessions = new HashSet();
		return hsRunningScrapingSessions;
	} // getRunningScrapingSessions()


    /**
     * Returns the first running-set entry whose name matches, without checking isRunning, or null
     * if there is none.
     */
    public synchronized ScrapingSession getRunningScrapingSession(String name) {
        ScrapingSession tmpScrapingSession = null;
        synchronized (hsRunningScrapingSessions) {
            Iterator it = this.getRunningScrapingSessionsIterator();
            while (it.hasNext()) {
                tmpScrapingSession = (ScrapingSession) it.next();
                if (General.equalsUpperCase(tmpScrapingSession.getName(), name))
                    return tmpScrapingSession;
            } // while
        } // synchronized

        return null;
    } // getRunningScrapingSession()


	/**
	 * Matches on the decimal text of each session's hashCode. A session whose hashCode() is -42 is
	 * found by passing "-42". Returns null when no running-set entry matches.
	 */
	public synchronized ScrapingSession getRunningScrapingSessionByHashCode(String hashCode) {
		ScrapingSession tmpScrapingSession = null;
		synchronized (hsRunningScrapingSessions) {
			Iterator it = this.getRunningScrapingSessionsIterator();
			while (it.hasNext()) {
				tmpScrapingSession = (ScrapingSession) it.next();
				if (String.valueOf(tmpScrapingSession.hashCode()).equals(hashCode))
					return tmpScrapingSession;
			} // while
		} // synchronized

		return null;
	} // getRunningScrapingSessionByHashCode()


    /**
     * Determine if a scraping session is running.
     *
     * @param scrapingSession the scraping session.
     * @return true if the scraping session is still running, otherwise false.
     */
    public synchronized boolean isScrapingSsessionRunning(ScrapingSession scrapingSession) {
        // True only when this very instance (==) is in the running set and reports isRunning. A
        // copy with the same name does not count.
        synchronized (hsRunningScrapingSessions) {
            ScrapingSession tmpScrapingSession = null;
            for (Iterator iterator = this.getRunningScrapingSessionsIterator(); iterator.hasNext();) {
                tmpScrapingSession = (ScrapingSession) iterator.next();
                if ((tmpScrapingSession == scrapingSession) && (tmpScrapingSession.isRunning()))
                    return true;
            }
        } // synchronized

        return false;
    } // isScrapingSsessionRunning()


	private synchronized HashSet getRunnableScrapingSessions() {
		if (hsRunnableScrapingSessions == null)
			hsRunnableScrapingSessions = new HashSet();
		return hsRunnableScrapingSessions;
	} // getRunnableScrapingSessions()


    /**
     * Get the total number of runnable scraping sessions.
     *
     * @return the total number of runnable scraping sessions.
     */
    public int getNumRunnableScrapingSessions() {
        return getRunnableScrapingSessions().size();
    } // getNumRunnableScrapingSessions()


    /**
     * Get the total number of running scraping sessions.
     *
     * @return the total number of running scraping sessions.
     */
    public int getNumRunningScrapingSessions() {
        return getRunningScrapingSessions().size();
    } // getNumRunningScrapingSessions()


    /********************************
     * other methods
     */


	/**
	 * Add a running scraping session.
	 * 
	 * @param scrapingSession the scraping session to be added.
	 */
	public synchronized void addRunningScrapingSession(ScrapingSession scrapingSession) {
		// A null session is ignored rather than stored.
		if (scrapingSession == null)
			return;

		// Locks the set itself on top of the manager lock, the same set lock that the iterating
		// methods take.
		synchronized (hsRunningScrapingSessions) {
			getRunningScrapingSessions().add(scrapingSession);
		}
	} // addRunningScrapingSession()


	/**
	 * A session whose name matches a held one is silently ignored and the held instance is kept.
	 * replaceScrapingSession removes the old one first when the new one has to win.
	 */
	public synchronized void addScrapingSession(ScrapingSession scrapingSession) {
		if (scrapingSession == null)
			return;

		synchronized (hsScrapingSessions) {
			Iterator it = getScrapingSessionsIterator();
			while (it.hasNext()) {
				if (General.equalsUpperCase(((ScrapingSession) it.next()).getName(), scrapingSession.getName()))
	                return;
			}

			// Reached only when no held name matched.
			getScrapingSessions().add(scrapingSession);
		}
	} // addScrapingSession()


    /**
     * Add a new scraping session.
     *
     * @return the newly created scraping session.
     */
    public ScrapingSession addNewScrapingSession(Folder folder) {
        // The name comes from getNextDefaultScrapingSessionName. The proxy fields are copied from
        // the application properties, and Properties.getProperty returns null for an absent key,
        // so missing keys leave those fields null.
        ScrapingSession newScrapingSession = new ScrapingSession(this.getNextDefaultScrapingSessionName());
        newScrapingSession.setExternalProxyUsername(Settings.getProperties().getProperty("ExternalProxyUsername"));
        newScrapingSession.setExternalProxyPassword(Settings.getProperties().getProperty("ExternalProxyPassword"));
        newScrapingSession.setExternalProxyHost(Settings.getProperties().getProperty("ExternalProxyHost"));
        newScrapingSession.setExternalProxyPort(Settings.getProperties().getProperty("ExternalProxyPort"));
        newScrapingSession.setExternalNTProxyUsername(Settings.getProperties().getProperty("ExternalNTProxyUsername"));
        newScrapingSession.setExternalNTProxyPassword(Settings.getProperties().getProperty("ExternalNTProxyPassword"));
        newScrapingSession.setExternalNTProxyHost(Settings.getProperties().getProperty("ExternalNTProxyHost"));
        newScrapingSession.setExternalNTProxyDomain(Settings.getProperties().getProperty("ExternalNTProxyDomain"));
        newScrapingSession.setFolder(folder);
        this.addScrapingSession(newScrapingSession);
        return newScrapingSession;
    } // addNewScrapingSession()


    /**
     * Builds "New Scraping Session" followed by a number one above the highest numeric suffix
     * found among held names that start with that text, or returns the bare text when no name
     * starts with it.
     */
    private String getNextDefaultScrapingSessionName() {
        String nextName = "New Scraping Session";
        int nextID = 0;
        ScrapingSession tmpScrapingSession = null;
        Iterator iterator = this.getScrapingSessionsIterator();
        while (iterator.hasNext()) {
            tmpScrapingSession = (ScrapingSession) iterator.next();
            String currentName = tmpScrapingSession.getName();
            currentName = currentName.trim();
            if (General.startsWithUpperCase(currentName, nextName)) {
                // The first prefix match sets the floor to 1, so a lone "New Scraping Session"
                // yields "New Scraping Session1".
                if (nextID == 0)
                    nextID = 1;

                if (currentName.length() > nextName.length()) {
                    // The suffix after the prefix, such as "7" from "New Scraping Session7",
                    // pushes nextID to 8 when 7 is at least the current value. The largest suffix
                    // wins whatever the order: seeing 5 and then 2 leaves 6.
                    String ending = currentName.substring(nextName.length(), currentName.length());
                    // A suffix that is not a plain integer, such as " 3" with a leading space or
                    // "Copy", throws NumberFormatException. The exception is swallowed, so that
                    // name only sets the floor.
                    try {
                        int endingInt = Integer.parseInt(ending);
                        if ((endingInt >= nextID) || (nextID == 0))
                            nextID = endingInt + 1;
                    } catch (Exception xx) {
                    }
                }
            }
        } // while

        // With no prefix matches nextID stays 0 and the bare base name is returned.
        if (nextID != 0)
            nextName = nextName + Integer.toString(nextID);

        return nextName.trim();
    } // getNextDefaultScrapingSessionName()


	public synchronized void replaceScrapingSession(ScrapingSession scrapingSession) {
		// Removal goes by name, so whichever held session shares the argument's name is swapped
		// for the argument. The argument is also taken out of its folder; see
		// removeScrapingSession.
		this.removeScrapingSession(scrapingSession);
		this.addScrapingSession(scrapingSession);
	} // replaceScrapingSession()


	public void hotSwapScrapingSessionsFromFiles() {
	    // Each importable file is imported with no target folder and no overwrite prompt. It is
	    // then deleted in the finally block whether its import succeeded or threw, so a failing
	    // file is logged once and not tried again.
	    HashSet importableScrapingSessions = General.getImportableFiles(ScrapingSession.class);
	    File importableScrapingSession = null;
	    ScrapingSession newScrapingSession = null;
	    boolean importOccurred = false;
	    for (Iterator scrapingSessionsIterator = importableScrapingSessions.iterator(); scrapingSessionsIterator.hasNext();) {
	        // Set for every file found, even one whose import fails, so the saving below runs
	        // after any attempt.
	        importOccurred = true;
	        importableScrapingSession = (File) scrapingSessionsIterator.next();
	        try {
	            importFromFile(importableScrapingSession, null, false);
	        } catch (Exception e) {
	            log.error("Failed to import: " + importableScrapingSession + ". Error message was: " + e.getMessage(), e);
	        } finally {
	            importableScrapingSession.delete();
	        }
	    } // for

	    if (importOccurred) {
	        // After any file was found, scripts, mapping sets and sessions that need it are saved
	        // in that order, and then the database is backed up.
	        ScriptManager.saveScripts();
	        MappingSetManager.getInstance().save();
	        // getInstance is static, so this reaches the shared instance whatever the receiver.
	        this.getInstance().save();
	        DataMain.backupDatabase();
	    }
	} // hotSwapScrapingSessionsFromFiles()


	public void hotSwapScrapingSessionsFromDatabase() {
	    // Empties the main set and clears sessionsHaveBeenLoaded before the rows are read back.
	    // The running and runnable sets are left as they are.
	    this.removeAllScrapingSessions();
	    ResultSet rs = BScrapingSession.getAllScrapingSessions();
	    try {
            // Rows are added with no notifiable and no sequence validation, and the loaded flag
            // stays false. A later loadScrapingSessions therefore reads the table again, and
            // addScrapingSession drops rows whose names are already held.
            while (rs.next())
                this.addScrapingSession(new ScrapingSession(
                    rs.getInt("scrapingsessionid"),
                    rs.getString("name"),
                    rs.getInt("cookie_handling"),
                    rs.getInt("cookie_policy"),
                    rs.getInt("http_client"),
                    rs.getInt("max_http_requests"),
                    rs.getString("external_proxy_username"),
                    rs.getString("external_proxy_password"),
                    rs.getString("external_proxy_host"),
                    rs.getString("external_proxy_port"),
                    rs.getString("external_nt_proxy_username"),
                    rs.getString("external_nt_proxy_password"),
                    rs.getString("external_nt_proxy_host"),
                    rs.getString("external_nt_proxy_domain"),
                    rs.getBoolean("use_strict_mode"),
                    rs.getInt("folderid"),
                    rs.getString("notes"),
                    rs.getBoolean("anonymize"),
                    rs.getBoolean("terminate_proxies_on_completion"),
                    rs.getInt("number_of_required_proxies"),
                    rs.getInt("originator_edition"),
                    rs.getInt("logging_level"),
                    rs.getString("character_set"),
                    rs.getString("key_store_file_path"),
                    rs.getString("key_store_password"),
                    rs.getLong("date_updated")
                    ));
        } catch (SQLException se) {
            // An SQL failure ends reading partway. Sessions added so far stay in the set, and only
            // the message is logged.
            log.error(se.getMessage());
        } finally {
            // The result set is closed whether reading finished or failed.
            DataMain.closeResultSet(rs);
        }
	} // hotSwapScrapingSessionsFromDatabase()


	/**
	 * 
	 * @param file
	 * @param folder
	 * @param promptForOverwrite
	 * @throws Exception
	 */
    public Object importFromFile(File file, Folder folder, boolean promptForOverwrite) throws Exception {
	    // The character set is read from the export file itself, with the application default used
	    // when none is found.
	    String characterSet = ScrapingSession.getCharacterSetFromScrapingSessionExportFile(file);
	    if (characterSet == null)
	        characterSet = Settings.getDefaultCharacterSet();

	    // The reader is closed in the finally block whether the import returns or throws.
	    BufferedReader reader =  new BufferedReader(new InputStreamReader(new FileInputStream(file), characterSet));
	    try {
	        return importFromReader(reader, folder, promptForOverwrite);
	    } finally {
	        reader.close();
	    }
	} // importFromFile()


    public Object importFromReader(Reader reader, Folder folder, boolean promptForOverwrite) throws Exception {
        // The same reader is tested for a scraping session first and then for a script. Anything
        // that is neither raises the generic exception at the end.
        boolean pointsToAScrapingSession = ScrapingSession.readerPointsToImportableScrapingSession(reader);
        if (pointsToAScrapingSession) {
            ScrapingSession scrapingSession = ScrapingSession.unmarshalScrapingSession(reader);
            try {
                this.importScrapingSession(scrapingSession, folder, promptForOverwrite);

                return scrapingSession;
            } catch (Exception e) {
                // Any failure while importing is rethrown as ImportException. It keeps the message
                // and carries the unmarshalled session so callers can tell which one failed.
                throw new ImportException(e.getMessage(), scrapingSession);
            }
        }

        boolean pointsToAScript = Script.readerPointsToImportableScript(reader);
        if (pointsToAScript) {
            Script newScript = Script.unmarshalScript(reader);
            // A true result means the script was added, so it is looked up by name from
            // ScriptManager and returned. A false result returns null instead of throwing.
            boolean scriptAdded = ScriptManager.importScript(newScript, folder, promptForOverwrite);
            if (scriptAdded) {
                Script importedScript = ScriptManager.getScript(newScript.getName());
                return importedScript;
            }

            return null;
        }

        throw new Exception("The file does not contain a valid scraping session or script.");
    } // importFromReader()


    /**
     * 
     * @param scrapingSession
     * @throws ImportScriptException
     * @throws Exception
     */
    public void importScrapingSession(ScrapingSession scrapingSession, Folder folder, boolean promptForOverwrite) throws Exception {
        // Edition 0 is capped at MAX_BASIC_EDITION_SCRAPING_SESSIONS held sessions. With 3 already
        // held, any import throws here before anything changes, even one that would only replace a
        // session of the same name.
        if ((Settings.getEdition() == 0) && (this.getInstance().getNumScrapingSessions() >= MAX_BASIC_EDITION_SCRAPING_SESSIONS))
            throw new Exception("Sorry, the basic edition only allows up to " + MAX_BASIC_EDITION_SCRAPING_SESSIONS + " scraping sessions.");

        Date dateExported = null;
        // A missing export date counts as now. Text that does not fit "MMMM dd, yyyy HH:mm:ss"
        // (full month name, day, year, 24-hour time) also falls back to now.
        if (scrapingSession.getDateExported() == null)
            dateExported = new Date();
        else {
		    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss");
		    try {
		        dateExported = simpleDateFormat.parse(scrapingSession.getDateExported());
			} catch (ParseException pe) {
			    dateExported = new Date();
			}
        }

        // The held session with the same name, if any, is the one that would be replaced.
        ScrapingSession existingScrapingSession = this.getInstance().getScrapingSession(scrapingSession.getName());
        // Without a prompt, an export dated more than seven days before the held session's update
        // time is skipped silently; 604800000 is 7×24×60×60×1000, seven days in the milliseconds
        // that Date.getTime() uses. With the held session updated at day 10, an export from day 2
        // is skipped because 2 < 3, while one from day 4 goes on. Prompting callers are never
        // skipped here.
        if ((existingScrapingSession != null) && (dateExported.getTime() < (existingScrapingSession.getDateUpdated() - 604800000L)) && (!promptForOverwrite))
            return;

        // Stays -1 when no held session has this name, and in that case script import follows
        // promptForOverwrite.
        int importResponse = -1;
        try {
            // Sequences are validated before anything is removed or saved, so a failure here
            // leaves the held session in place. The failure is caught and wrapped below.
            scrapingSession.validateSequences();
            if (existingScrapingSession != null) {
                // Without a prompt the answer is Yes to all; Yes and Yes to all replace, No and Cancel abort the import
                if (promptForOverwrite)
                    importResponse = ViewUtil.promptReplaceImportObject(scrapingSession.getName(), "scraping session");
                else
                    importResponse = Settings.IMPORT_YES_TO_ALL;

                // Replacement runs in a fixed order: the old session leaves memory, the new one
                // takes a folder, its files are linked and it is saved, related records are moved
                // over, the old one is deleted, and only then is the new one added.
                if ((importResponse == Settings.IMPORT_YES) || (importResponse == Settings.IMPORT_YES_TO_ALL)) {
                    this.getInstance().removeScrapingSession(existingScrapingSession);
                    // With no folder given, the replacement stays in the old session's folder.
                    if (folder == null)
                        scrapingSession.setFolder(existingScrapingSession.getFolder());
                    else
                        scrapingSession.setFolder(folder);
                    scrapingSession.ensureScrapeableFilesHaveScrapingSessionReference();
                    scrapingSession.save();

                    // In enterprise editions, records that pointed at the old session's ID are
                    // repointed to the new one's. This happens before the old session is deleted.
                    if (Settings.isEditionEnterpriseOrBetter())
                        BScrapingSession.replaceScrapingSessionOnRelatedOjbects(existingScrapingSession.getID(), scrapingSession.getID());

                    existingScrapingSession.delete();

                    this.getInstance().addScrapingSession(scrapingSession);

                } else if ((importResponse == Settings.IMPORT_NO) || (importResponse == Settings.IMPORT_CANCEL)) {
                    // No or Cancel leave everything as it was, scripts included.
                    return;
                }

            } else {
                // A session with a new name goes into the given folder, even when that folder is
                // null.
                scrapingSession.setFolder(folder);
                this.getInstance().addScrapingSession(scrapingSession);
            } // if

            // Starts from the scripts that the session invokes; execute-script scripts are merged
            // in below.
            HashSet scripts = ScriptManager.extractInvokedScriptsFromScrapingSession(scrapingSession);
            // Scripts run through session.executeScript are exported along with the session, so
            // they are imported too (unless a script of that name is already among them).
            for (Iterator it = scrapingSession.getExecuteScriptScriptsToExport().iterator(); it.hasNext();) {
                Script executeScriptScript = (Script) it.next();
                boolean scriptListed = false;
                for (Iterator it2 = scripts.iterator(); it2.hasNext();) {
                    // The names are compared exactly with String.equals. Once a match sets
                    // scriptListed it stays true.
                    if (((Script) it2.next()).getName().equals(executeScriptScript.getName()))
                        scriptListed = true;
                }
                if (!scriptListed)
                    scripts.add(executeScriptScript);
            }
            // Yes-to-all, whether answered at the prompt or implied by the unprompted path,
            // imports the scripts without prompting too. Otherwise the caller's promptForOverwrite
            // applies, so a new session imported with prompting still prompts for each clashing
            // script.
            if (importResponse == Settings.IMPORT_YES_TO_ALL)
                ScriptManager.importScripts(scripts, folder, false);
            else
                ScriptManager.importScripts(scripts, folder, promptForOverwrite);
            scrapingSession.flagAsLoaded();


            // save the scraping session and ensure all of the scrapeable files have a reference back to the scraping session
            scrapingSession.ensureScrapeableFilesHaveScrapingSessionReference();
            // For a replaced session this is the second save, made after the scripts are imported.
            scrapingSession.save();

            if (Settings.isEditionEnterpriseOrBetter()) {
                if (existingScrapingSession != null) {
                    // In enterprise editions, scheduled sessions and scrapeable sessions that are
                    // already loaded have the old instance swapped for the new one. Managers that
                    // are not loaded are left alone.
                    if (ScheduledScrapingSessionManager.isLoaded())
                        ScheduledScrapingSessionManager.replaceScrapingSession(existingScrapingSession, scrapingSession);

                    if (ScrapeableSessionManager.isLoaded())
                        ScrapeableSessionManager.replaceScrapingSession(existingScrapingSession, scrapingSession);
                }
            }
        } catch (ImportScriptException e) {
            // Script import errors are raised again as ImportScriptException with the message
            // only, so callers can tell them apart from the general failure below. That one names
            // the session and keeps the cause.
            throw new ImportScriptException(e.getMessage());
        } catch (Exception e) {
            throw new Exception("The scraping session \"" + scrapingSession.getName() + "\" failed to import for the following reason: " + e.getMessage(), e);
        }
    } // importScrapingSession()


	/**
	 * Saves only the sessions whose getNeedsToBeSaved() is true and holds the main set lock
	 * throughout.
	 */
	public synchronized void save() {
		synchronized (hsScrapingSessions) {
			Iterator it = getScrapingSessionsIterator();
			while (it.hasNext()) {
				ScrapingSession tmpScrapingSession = (ScrapingSession) it.next();
				if (tmpScrapingSession.getNeedsToBeSaved())
					tmpScrapingSession.save();
			} // while
		} // synchronized
	} // save()


	/**
	 * Release the specified session's resource and run any pending scraping
	 * requests.
	 */
	public synchronized void scrapingSessionFinished(ScrapingSession scrapingSession) {
		// With a null argument only the trim and the queue run below take place.
		if (scrapingSession != null) {
			synchronized (hsRunningScrapingSessions) {

				// Runs before the removal, so the held session of the same name receives the last
				// requests even when the finished instance is a copy, for example one from
				// getScrapingSessionCopy.
				setLastRequestsAndResponses(scrapingSession);

				ScrapingSession tmpScrapingSession = null;
				Iterator iterator = this.getRunningScrapingSessionsIterator();
				while (iterator.hasNext()) {
					tmpScrapingSession = (ScrapingSession) iterator.next();
					// The finished session is matched by identity, not by name.
					if (scrapingSession != tmpScrapingSession)
						continue;

					// clear the scraping session
					this.getRunnableScrapingSessions().remove(tmpScrapingSession);
					// The loop breaks straight after these removals, so its iterator is never
					// advanced over a changed HashSet, which would throw
					// ConcurrentModificationException.
					this.getRunningScrapingSessions().remove(tmpScrapingSession);
					ScrapeableSessionManager.completeScrapeableSession(tmpScrapingSession);

					// clear the total number of records that have been scraped
					tmpScrapingSession.resetNumRecordsScraped();

					// A full reset happens only for lazy-scrape sessions that are flagged to reset
					// on completion.
					if ((tmpScrapingSession.doLazyScrape()) && (tmpScrapingSession.resetOnCompletion()))
                        tmpScrapingSession.reset();

					break;
				} // while
			} // synchronized

		} // if

		//  run any queued scraping sessions
		this.trimCompletedScrapingSessions();
		// The trim comes first so the running count is fresh before queued sessions fill the freed
		// slots. Both steps run even when the argument was null.
		this.runQueuedScrapingSessions();
	} // scrapingSessionFinished()


	/**
	 * Stop all running scraping sessions.
	 */
	public synchronized void stopAllRunningScrapingSessions() {
		// Only sessions that report isRunning are stopped. Queued sessions that have not started
		// stay in the runnable set.
		synchronized (hsRunnableScrapingSessions) {
			ScrapingSession tmpScrapingSession = null;
			Iterator iterator = getRunnableScrapingSessionsIterator();
			while (iterator.hasNext()) {
				tmpScrapingSession = (ScrapingSession) iterator.next();
				if (tmpScrapingSession.isRunning())
				    tmpScrapingSession.stopScraping();
			} // while
		} // sync

		//  trim down the completed scraping sessions
		this.trimCompletedScrapingSessions();
	} // stopAllRunningScrapingSessions()


	/**
	 * Trim down the running scraping sessions to only include scraping sessions
	 * that are actually running.
	 */
	private synchronized void trimCompletedScrapingSessions() {
		// The count starts again from zero and is rebuilt from the running set.
		numCurrentlyRunningScrapingSessions = 0;
		HashSet hsScrapingSessionsToBeRemoved = new HashSet();
		ScrapingSession tmpScrapingSession = null;
		synchronized (hsRunningScrapingSessions) {
			Iterator iterator = getRunningScrapingSessionsIterator();
			while (iterator.hasNext()) {
				tmpScrapingSession = (ScrapingSession) iterator.next();
				// Completed or stopping sessions are marked for removal, and the rest count only
				// if they report isRunning. With A running, B completed and C registered but idle,
				// the count is 1 and B is removed.
				if ((tmpScrapingSession.isCompleted()) || (tmpScrapingSession.shouldStopScraping()))
					hsScrapingSessionsToBeRemoved.add(tmpScrapingSession);
				else if (tmpScrapingSession.isRunning())
					numCurrentlyRunningScrapingSessions++;
			} // while
		} // synchronized

		// Removal waits until after the loop and works from a separate set, because changing the
		// running set while its iterator is live would break that iteration.
		for (Iterator iterator1 = hsScrapingSessionsToBeRemoved.iterator(); iterator1.hasNext();) {
		    tmpScrapingSession = (ScrapingSession) iterator1.next();

			// clear the scraping session
			getRunnableScrapingSessions().remove(tmpScrapingSession);
			getRunningScrapingSessions().remove(tmpScrapingSession);

			// Each trimmed session's browser is destroyed. In server run mode its scrapeable
			// session is also completed, which scrapingSessionFinished does in every mode.
			tmpScrapingSession.destroyIEBrowser();
            if (Settings.getRunMode() == Settings.RUN_MODE_SERVER)
                ScrapeableSessionManager.completeScrapeableSession(tmpScrapingSession);
        }
	} // trimCompletedScrapingSessions()


	/**
	 * A session held in more than one of the sets has destroyIEBrowser called once per set.
	 */
	public synchronized void destroyIEBrowsers() {
		synchronized (hsScrapingSessions) {
            Iterator iterator = getScrapingSessionsIterator();
			while (iterator.hasNext())
				((ScrapingSession) iterator.next()).destroyIEBrowser();
		}

		synchronized (hsRunnableScrapingSessions) {
			Iterator iterator = getRunnableScrapingSessionsIterator();
			while (iterator.hasNext())
				((ScrapingSession) iterator.next()).destroyIEBrowser();
		}

		synchronized (hsRunningScrapingSessions) {
			Iterator iterator = getRunningScrapingSessionsIterator();
			while (iterator.hasNext())
				((ScrapingSession) iterator.next()).destroyIEBrowser();
		}
	} // destroyIEBrowsers()


    /**
	 * Run any queued scraping sessions until the maximum concurrent running
	 * scraping sessions limit has been reached.
	 */
	private synchronized void runQueuedScrapingSessions() {
		synchronized (hsRunnableScrapingSessions) {
			ScrapingSession tmpScrapingSession = null;
			// Works on an array copy of the runnable set, in HashSet order rather than the order
			// sessions were submitted.
			Object[] runnables = getRunnableScrapingSessions().toArray();
			for (int i = 0; i < runnables.length; i++) {
				tmpScrapingSession = (ScrapingSession) runnables[i];
				// The limit is checked before each candidate. With a limit of 5, a count of 3 and
				// four idle queued sessions, two start and the loop breaks at the third.
				if (numCurrentlyRunningScrapingSessions >= MAXIMUM_NUMBER_OF_CONCURRENT_RUNNING_SCRAPING_SESSIONS)
					break;
				// Sessions that are already running, are stopping or have completed are passed
				// over.
				if ((!tmpScrapingSession.isRunning()) && (!tmpScrapingSession.shouldStopScraping()) && (!tmpScrapingSession.isCompleted())) {
					// This loop does not add the started session to hsRunningScrapingSessions; in
					// this class only addRunningScrapingSession does that.
					tmpScrapingSession.startScraping();
					numCurrentlyRunningScrapingSessions++;
				} // if
			} // for
		} // synchronized
	} // runQueuedScrapingSessions()


	/**
	 * Adds a new scraping session to the running scrapers list and runs any
	 * queued scraping sessions.
	 */
	public synchronized void runScrapingSession(ScrapingSession scrapingSession) {
		// trim down the completed scraping sessions
		trimCompletedScrapingSessions();
		// add the new scraping session
		this.getRunnableScrapingSessions().add(scrapingSession);
		// run any queued scraping sessions
		runQueuedScrapingSessions();
	} // runScrapingSession()


	/**
	 * Stops current scraping sessions whose name matches the specified name.
	 */
	public synchronized void stopScrapingSessions(String name) {
		// Every name match in the runnable set is handled: running ones are stopped, and waiting
		// ones are flagged completed so runQueuedScrapingSessions never starts them.
		synchronized (hsRunnableScrapingSessions) {
			ScrapingSession tmpScrapingSession = null;
			Iterator iterator = getRunnableScrapingSessionsIterator();
			while (iterator.hasNext()) {
				tmpScrapingSession = (ScrapingSession) iterator.next();
				if (General.equalsUpperCase(tmpScrapingSession.getName(), name)) {
					if (tmpScrapingSession.isRunning())
					    tmpScrapingSession.stopScraping();
					else
					    tmpScrapingSession.setIsCompleted(true);
				} // if
			} // while
		} // synchronized
	} // stopScrapingSessions()


    /**
     * Resets the scraping session whose name matches the specified name.
     */
    public synchronized void resetScrapingSession(String name) {
        // Passing a new RuntimeException makes log4j print the current call stack with the
        // message, which records who asked for the reset. Nothing is thrown.
        log.info("Resetting a scraping session.", new RuntimeException());
        log.debug("Total scraping sessions: " + this.getNumScrapingSessions());
        log.debug("Name: " + name);
        ScrapingSession tmpScrapingSession = null;
        synchronized (hsScrapingSessions) {
            Iterator iterator = getScrapingSessionsIterator();
            while (iterator.hasNext()) {
                tmpScrapingSession = (ScrapingSession) iterator.next();
                // Only the first held session with a matching name is reset, and an unknown name
                // does nothing.
                if (General.equalsUpperCase(tmpScrapingSession.getName(), name)) {
                    tmpScrapingSession.reset();
                    return;
                }
            } // while
        } // synchronized
    } // resetScrapingSession()


    /**
     * Gets a copy of the scraping session.
     *
     * @param name the name of the scraping session whose copy is to be
     * obtained.
     * @return a copy of the scraping sessions with the given name, or null if
     * the scraping session doesn't exist.
     */
    public synchronized ScrapingSession getScrapingSessionCopy(String name) {
        // get the scraping session scrapingSession with the given name
        ScrapingSession tmpScrapingSession = null;
        // Returns a new instance built by the copy constructor. The held instance stays in the set
        // unchanged.
        synchronized (hsScrapingSessions) {
            Iterator iterator = getScrapingSessionsIterator();
            while (iterator.hasNext()) {
                tmpScrapingSession = (ScrapingSession) iterator.next();
                if (General.equalsUpperCase(tmpScrapingSession.getName(), name))
                    return new ScrapingSession(tmpScrapingSession);
            } // while
        } // synchronized

		return null;
	} // getScrapingSessionCopy()


	/**
	 * Copies the last request and last scraped data of each scrapeable file in the
	 * scraping session onto the stored scraping session with the same name.
	 * 
	 * @param scrapingSession the scraping session whose last requests are to be copied.
	 */
	private synchronized void setLastRequestsAndResponses(ScrapingSession scrapingSession) {
	    // The target is the held session found by name, which may be the argument itself.
	    ScrapingSession existingScrapingSession = this.getScrapingSession(scrapingSession.getName());
	    // A session (or file) that is not among the stored ones has nothing to take the values.
	    if (existingScrapingSession == null)
	        return;
	    ScrapeableFile tmpScrapeableFile = null;
	    synchronized (hsScrapingSessions) {
			for (Iterator iterator = scrapingSession.getScrapeableFilesIterator(); iterator.hasNext();) {
			    tmpScrapeableFile = (ScrapeableFile) iterator.next();
			    // Copies only for a non-null file that has a non-empty last request and whose name
			    // exists in the held session. The last scraped data moves along with the request.
			    if ((tmpScrapeableFile != null) && (tmpScrapeableFile.getLastRequest() != null) && (tmpScrapeableFile.getLastRequest().length() > 0)
			        && (existingScrapingSession.getScrapeableFile(tmpScrapeableFile.getName()) != null)) {
			        existingScrapingSession.getScrapeableFile(tmpScrapeableFile.getName()).setLastRequest(tmpScrapeableFile.getLastRequest());
			        existingScrapingSession.getScrapeableFile(tmpScrapeableFile.getName()).setLastScrapedData(tmpScrapeableFile.getLastScrapedData());
			    }
			} // for
	    } // synchronized
	} // setLastRequestsAndResponses()


	/**
	 * Gets the scraping session with the specified name.
	 * 
	 * @param name the name of the scraping session to be obtained.
	 * @return a scraping session with the given name.
	 */
	public synchronized ScrapingSession getScrapingSession(String name) {
	    // Returns the first held session whose name matches, or null.
	    ScrapingSession tmpScrapingSession = null;
		synchronized (hsScrapingSessions) {
			Iterator it = this.getScrapingSessionsIterator();
			while (it.hasNext()) {
				tmpScrapingSession = (ScrapingSession) it.next();
				if (General.equalsUpperCase(tmpScrapingSession.getName(), name))
	                return tmpScrapingSession;
			}
		}

		return null;
	} // getScrapingSession()


    /**
     * Get a scraping session by its ID.
     *
     * @return a scraping session with the given ID.
     */
    public synchronized ScrapingSession getScrapingSession(int ID) {
        // Returns the first held session with this ID, or null.
        ScrapingSession tmpScrapingSession = null;
        synchronized (hsScrapingSessions) {
            Iterator it = this.getScrapingSessionsIterator();
            while (it.hasNext()) {
                tmpScrapingSession = (ScrapingSession) it.next();
                if (tmpScrapingSession.getID() == ID)
                    return tmpScrapingSession;
            }
        }

        return null;
    } // getScrapingSession()


    /**
     * Get the total number of scraping sessions with the given name.
     *
     * @param name the name whose total is to be counted
     * @return the total number of scraping sessions with the given name.
     */
    public int getNumScrapingSessionsWithName(String name) {
        // A null name gives 0 without iterating.
        if (name == null)
            return 0;

        int numScrapingSessions = 0;
        for (Iterator it = this.getScrapingSessionsIterator(); it.hasNext();) {
            ScrapingSession tmpScrapingSession = (ScrapingSession) it.next();
            if (General.equalsUpperCase(tmpScrapingSession.getName(), name))
                ++numScrapingSessions;
        } // for

        return numScrapingSessions;
    } // getNumScrapingSessionsWithName()


    /**
     * Remove a scraping session.
     *
     * @param scrapingSession the scraping session to be removed.
     */
    public synchronized void removeScrapingSession(ScrapingSession scrapingSession) {
        // Removes only the first held session whose name matches. The argument must be non-null,
        // because getName and getFolder are called on it.
        ScrapingSession tmpScrapingSession = null;
        synchronized (hsScrapingSessions) {
            Iterator iterator = this.getScrapingSessionsIterator();
            while (iterator.hasNext()) {
                tmpScrapingSession = (ScrapingSession) iterator.next();
                if (General.equalsUpperCase(tmpScrapingSession.getName(), scrapingSession.getName())) {
                    this.getScrapingSessions().remove(tmpScrapingSession);
                    break;
                }
            }
        }

        // Folder removal applies to the argument, not to the held instance taken out of the set.
        // When the two differ, the held one stays in its folder.
        if (scrapingSession.getFolder() != null)
            scrapingSession.getFolder().removeChild(scrapingSession);
    } // removeScrapingSession()


    public synchronized void removeAllScrapingSessions() {
        // The sessions leave their folders too, so that a later load does not find them there.
        synchronized (hsScrapingSessions) {
            for (Iterator iterator = this.getScrapingSessionsIterator(); iterator.hasNext();)
                ((ScrapingSession) iterator.next()).removeFromFolder();
            hsScrapingSessions.clear();
        }
        // Clearing the flag lets the next loadScrapingSessions read the database again.
        sessionsHaveBeenLoaded = false;
    } // removeAllScrapingSessions()


    /**
	 * Gets the running scraping session with the specified name.
	 * 
	 * @param name the name of the scraping session to be obtained.
	 * @return a scraping session with the given name.
	 */
	public synchronized ScrapingSession getRunnableScrapingSession(String name) {
		// Needs both a name match and isRunning, so a queued session that has not started returns
		// null.
		synchronized (hsRunnableScrapingSessions) {
			ScrapingSession tmpScrapingSession = null;
			Iterator iterator = getRunnableScrapingSessionsIterator();
			while (iterator.hasNext()) {
				tmpScrapingSession = (ScrapingSession) iterator.next();
				if ((General.equalsUpperCase(tmpScrapingSession.getName(), name)) && (tmpScrapingSession.isRunning()))
                    return tmpScrapingSession;
			} // while
		} // synchronized

		return null;
	} // getRunnableScrapingSession()


	/**
	 * Register to be notified of scraping session events.
	 */
	public void setScrapingSessionNotifiable(ScrapingSession scrapingSession, ScrapingSessionNotifiable scrapingSessionNotifiable) {
		// A null session or notifiable is ignored.
		if ((scrapingSession == null) || (scrapingSessionNotifiable == null))
			return;

		// The notifiable goes to every name match in each of the three sets in turn, each under
		// its own set's lock. The held instance and any running or queued instance that shares its
		// name all receive it.
		setScrapingSessionNotifiableViaIterator(scrapingSession, scrapingSessionNotifiable, this.getScrapingSessionsIterator(), hsScrapingSessions);
		setScrapingSessionNotifiableViaIterator(scrapingSession, scrapingSessionNotifiable, this.getRunningScrapingSessionsIterator(), hsRunningScrapingSessions);
		setScrapingSessionNotifiableViaIterator(scrapingSession, scrapingSessionNotifiable, this.getRunnableScrapingSessionsIterator(), hsRunnableScrapingSessions);
	} // setScrapingSessionNotifiable()


	/**
	 * Set the scrapingSession notifiable via the specified iterator.
	 * 
	 * @param scrapingSession the scraping session whose scrapingSession notifiable is to be set.
	 * @param scrapingSessionNotifiable the scrapingSession notifiable to which the scraping session
	 * is to be registered.
	 * @param iterator the iterator on which the scraping session is to be found.
	 */
	private void setScrapingSessionNotifiableViaIterator(ScrapingSession scrapingSession, ScrapingSessionNotifiable scrapingSessionNotifiable, Iterator iterator, Object synchronizeMe) {
		ScrapingSession tmpScrapingSession = null;
		synchronized (synchronizeMe) {
			for (Iterator scrapingSessionsIterator = iterator; scrapingSessionsIterator.hasNext();) {
				tmpScrapingSession = (ScrapingSession) scrapingSessionsIterator.next();
				// Null entries and name mismatches are skipped.
				if ((tmpScrapingSession == null) || (!General.equalsUpperCase(scrapingSession.getName(), tmpScrapingSession.getName())))
                    continue;
				tmpScrapingSession.setScrapingSessionNotifiable(scrapingSessionNotifiable);
			} // for
		} // synchronized
	} // setScrapingSessionNotifiableViaIterator()


    /**
     * Overwrites the proxy fields of every held session with the current application properties,
     * so absent keys give null. Nothing is saved here.
     */
    public void setDefaultProxySettingsOnAllScrapingSessions() {
        ScrapingSession tmpScrapingSession = null;
        for (Iterator iterator = this.getScrapingSessionsIterator(); iterator.hasNext();) {
            tmpScrapingSession = (ScrapingSession) iterator.next();
            tmpScrapingSession.setExternalProxyUsername(Settings.getProperties().getProperty("ExternalProxyUsername"));
            tmpScrapingSession.setExternalProxyPassword(Settings.getProperties().getProperty("ExternalProxyPassword"));
            tmpScrapingSession.setExternalProxyHost(Settings.getProperties().getProperty("ExternalProxyHost"));
            tmpScrapingSession.setExternalProxyPort(Settings.getProperties().getProperty("ExternalProxyPort"));
            tmpScrapingSession.setExternalNTProxyUsername(Settings.getProperties().getProperty("ExternalNTProxyUsername"));
            tmpScrapingSession.setExternalNTProxyPassword(Settings.getProperties().getProperty("ExternalNTProxyPassword"));
            tmpScrapingSession.setExternalNTProxyHost(Settings.getProperties().getProperty("ExternalNTProxyHost"));
            tmpScrapingSession.setExternalNTProxyDomain(Settings.getProperties().getProperty("ExternalNTProxyDomain"));
        }
    } // setDefaultProxySettingsOnAllScrapingSessions()


    /**
     * Load all scraping sessions from the database, once.
     *
     * @param scrapingSessionNotifiable the notifiable to register on each loaded scraping session, or null.
     */
    public void loadScrapingSessions(ScrapingSessionNotifiable scrapingSessionNotifiable) {
        // Only the first call reads the database until removeAllScrapingSessions clears the flag.
        if (sessionsHaveBeenLoaded)
            return;

        ScrapingSession scrapingSession = null;
        ResultSet rs = BScrapingSession.getAllScrapingSessions();
        try {
            // A null result set is treated as empty.
            while ((rs != null) && (rs.next())) {
                scrapingSession = new ScrapingSession(
                    rs.getInt("scrapingsessionid"),
                    rs.getString("name"),
                    rs.getInt("cookie_handling"),
                    rs.getInt("cookie_policy"),
                    rs.getInt("http_client"),
                    rs.getInt("max_http_requests"),
                    rs.getString("external_proxy_username"),
                    rs.getString("external_proxy_password"),
                    rs.getString("external_proxy_host"),
                    rs.getString("external_proxy_port"),
                    rs.getString("external_nt_proxy_username"),
                    rs.getString("external_nt_proxy_password"),
                    rs.getString("external_nt_proxy_host"),
                    rs.getString("external_nt_proxy_domain"),
                    rs.getBoolean("use_strict_mode"),
                    rs.getInt("folderid"),
                    rs.getString("notes"),
                    rs.getBoolean("anonymize"),
                    rs.getBoolean("terminate_proxies_on_completion"),
                    rs.getInt("number_of_required_proxies"),
                    rs.getInt("originator_edition"),
                    rs.getInt("logging_level"),
                    rs.getString("character_set"),
                    rs.getString("key_store_file_path"),
                    rs.getString("key_store_password"),
                    rs.getLong("date_updated")
                    );

                // The notifiable is attached before the session is added, so a session dropped as
                // a duplicate name is never reached through the set.
                if (scrapingSessionNotifiable != null)
                    scrapingSession.setScrapingSessionNotifiable(scrapingSessionNotifiable);

                // Sequences are validated only in workbench run mode.
                if (Settings.getRunMode() == Settings.RUN_MODE_WORKBENCH)
                    scrapingSession.validateSequences();
                // A row whose name matches a held session is dropped by addScrapingSession.
                addScrapingSession(scrapingSession);
            } // while
        } catch (SQLException se) {
            // Only the message is logged, and sessions added before the failure stay.
            log.error(se.getMessage());
        } finally {
            DataMain.closeResultSet(rs);
        }

        // Set even after an SQL failure, so a failed load is not retried until
        // removeAllScrapingSessions clears the flag.
        sessionsHaveBeenLoaded = true;
    } // loadScrapingSessions()

} // class ScrapingSessionManager
