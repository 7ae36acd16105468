package com.garvotra.scraper;

import com.garvotra.Settings;
import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;
import com.garvotra.controller.ControllerMain;
import com.garvotra.server.ScrapingSessionServerLog;
import com.garvotra.util.General;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * <P>
 * Functionality to facilitate external access of GarvoTra's capabilities. Cross-language compatibility by making
 * data available as simple values, arrays, and 2D arrays. As such, these methods should be called remotely using SOAP or
 * XML-RPC technology.
 * </P>
 */

public class SOAPInterface {

	/** Is the server ready to accept connections? */
	private static boolean acceptingConnections = true;

	/** Hashtable of currently running scraping sessions, keyed on their IDs */
	private static Hashtable runningScrapingSessions = null;

	/** Hashtable of completed scraping sessions, keyed on their IDs */
	private static Hashtable completedScrapingSessions = null;

	/**
	 * Last ID assigned to a scraping session. Used to increment to make a new ID.
	 */
	private static int lastID = 11;

	/** Value to indicate success */
	public static int SUCCESS = 1;

	/** Value to indicate failure */
	public static int FAILURE = 0;

	/** Value to indicate failure where delegate is a String */
	public static String FAILURE_STRING = "-1";

	/** Value to indicate failure where delegate is a String Array */
	public static String[] FAILURE_ARRAY = new String[0];

	/** Value to indicate failure where delegate is a 2D String Array */
	public static String[][] FAILURE_ARRAY_2D = new String[0][0];

	/**
	 * Creates the interface and sets up the session tables for the supported edition
	 */
	public SOAPInterface() {
		// Only initialize for the supported edition
		if (Settings.getEdition() != 2)
			return;
		// Both tables are static and shared by every instance. They are created on the first
		// construction in edition 2, and later instances reuse them.
		if (runningScrapingSessions == null)
			runningScrapingSessions = new Hashtable();
		if (completedScrapingSessions == null)
			completedScrapingSessions = new Hashtable();
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// class private methods
	//
	////////////////////////////////////////////////////////////////////////////
	/**
	 * In RPC, some server clients have issues with control characters, so let's just eliminate them all
	 *
	 * @param str      The string that might have a bunch of offending characters
	 * @return         The string, a bit cleaner
	 */
	private String deleteInvalidCharacters(String str) {
		// Null passes through unchanged.
		if (str == null) {
			return null;
		} else {
			// Remove control characters except tab, line feed, vertical tab, form feed and carriage return
			return str.replaceAll("[\\x00-\\x1F&&[^\\x09-\\x0D]]", "");
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Server methods
	//
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Determines if GarvoTra is accepting connections
	 *
	 * @return   True if GarvoTra is accepting connections, false otherwise
	 */
	public static boolean isAcceptingConnections() {
		return acceptingConnections;
	}

	/**
	 * Sets whether GarvoTra is to accept connections.
	 *
	 * @param acceptConnections Newly configured value for accepting connections
	 * @return                  1 for success, 0 for failure
	 */
	public static int setAcceptingConnections(boolean acceptConnections) {
		// Only a real change acts on the server. Setting the current value again returns SUCCESS
		// without touching it. If the server fails to start, the flag stays false.
		if (acceptingConnections == true && acceptConnections == false) {
			// Block the scraping server
			ControllerMain.blockScrapingServer();
		} else if (acceptingConnections == false && acceptConnections == true) {
			if (ControllerMain.startScrapingServer() == false)
				return FAILURE;
		}
		acceptingConnections = acceptConnections;
		return SUCCESS;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Methods for dealing with scraping sessions
	//
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Update the list of scraping sessions we currently have on the server
	 */
	private void updateRunningSessions() {
		// A session that has been asked to stop counts as finished here even if its thread is
		// still running. This overload only moves entries and adopts nothing new.
		synchronized (runningScrapingSessions) {
			String key = null;
			// Go through each running scraping session, assigned IDs and see if any have completed
			for (Enumeration keys = runningScrapingSessions.keys(); keys.hasMoreElements();) {
				key = (String) keys.nextElement();
				ScrapingSession tmpScrapingSession = (ScrapingSession) runningScrapingSessions.get(key);
				// If it's completed or has been ordered to be stopped, it's done
				if (tmpScrapingSession.isCompleted() || tmpScrapingSession.shouldStopScraping()) {
					// Move from unfinished to completed
					completedScrapingSessions.put(key, tmpScrapingSession);
					runningScrapingSessions.remove(key);
				}
			}
		}
	}

	/**
	 * Update the list of scraping sessions we currently have from the parameter
	 *
	 * @param newScrapingSessions   A set of the running scraping sessions from ScrapingSessionManager
	 */
	private void updateRunningSessions(HashSet newScrapingSessions) {
		// Lock order is the running table, then the completed table inside it.
		synchronized (runningScrapingSessions) {
			String key = null;
			// Go through each running scraping session, assigned IDs and see if any have completed
			for (Enumeration keys = runningScrapingSessions.keys(); keys.hasMoreElements();) {
				key = (String) keys.nextElement();
				ScrapingSession tmpScrapingSession = (ScrapingSession) runningScrapingSessions.get(key);
				// If it's completed or has been ordered to be stopped, it's done
				if (tmpScrapingSession.isCompleted() || tmpScrapingSession.shouldStopScraping()) {
					// Move from unfinished to completed
					synchronized (completedScrapingSessions) {
						completedScrapingSessions.put(key, tmpScrapingSession);
					}
					runningScrapingSessions.remove(key);
				}
			}
			// Now go through the ScrapingSessionManager's list
			for (Iterator it = newScrapingSessions.iterator(); it.hasNext();) {
				ScrapingSession tmpScrapingSession = (ScrapingSession) it.next();
				// If it's not completed and is running and it's not already in our list...
				if (tmpScrapingSession.isCompleted() == false && tmpScrapingSession.shouldStopScraping() == false && runningScrapingSessions.containsValue(tmpScrapingSession) == false) {
					addRunningSession(tmpScrapingSession);
				}
			}
		}
	}

	/**
	 * Add a scraping session to our list of running ones and returns its associated ID
	 *
	 * @param scrapingSession   The scraping session to add
	 * @return                  The ID associated w/this scraping session
	 */
	private String addRunningSession(ScrapingSession scrapingSession) {
		synchronized (runningScrapingSessions) {
			// Generate key as string
			String key = Integer.toString(++lastID);
			// The counter starts at 11 and is pre-incremented, so the first ID is "12", then "13", and
			// so on.
			runningScrapingSessions.put(key, scrapingSession);
			return key;
		}
	}

	/**
	 * Take a data record and return it as a String array of key=value String pairs
	 *
	 * @param dataRecord   The DataRecord to convert to a String array
	 * @return             The String array representation of the passed in DataRecord
	 */
	private String[] dataRecordToStringArray(DataRecord dataRecord) {
		String[] data = new String[dataRecord.size()];
		// Go through each record, put "key=value" in output array
		int i = 0;
		Enumeration keys = dataRecord.keys();
		String key = null;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			data[i++] = key + "=" + deleteInvalidCharacters((String) dataRecord.get(key));
		}
		return data;
	}

	/**
	 * Take a data set and return it as a 2-dimensional array of Strings using dataRecordToStringArray
     *
	 * @param dataSet   The DataSet to convert to a 2-dimensional String array
	 * @return          The 2-dimensional String array representation of the passed in DataSet
	 */
	private String[][] dataSetToArray(DataSet dataSet) {
		// There is one row per record, and rows can differ in length. An empty set gives a
		// zero-row array, which has the same shape as FAILURE_ARRAY_2D.
		String[][] data = new String[dataSet.getNumDataRecords()][];
		// Go through each record
		for (int i = 0; i < data.length; i++) {
			// Get the record out of the table and move it to a string array
			data[i] = dataRecordToStringArray(dataSet.getDataRecord(i));
		}
		return data;
	}

	/**
	 * Finds a scraping session
	 *
	 * @param scrapingSessionID   The id of the scraping session
	 * @return                    The scraping session - null if it couldn't be found
	 */
	private ScrapingSession getScrapingSessionByID(String scrapingSessionID) {
		ScrapingSession tmpScrapingSession = null;
		// Each table is locked on its own and never both at once. An ID present in both resolves
		// to the completed entry.
		synchronized (completedScrapingSessions) {
			// Look in the completed list first
			tmpScrapingSession = (ScrapingSession) completedScrapingSessions.get(scrapingSessionID);
		}
		if (tmpScrapingSession != null) {
			return tmpScrapingSession;
		} else {
			// Nope, it wasn't there, so check the running ones
			synchronized (runningScrapingSessions) {
				tmpScrapingSession = (ScrapingSession) runningScrapingSessions.get(scrapingSessionID);
			}
			return tmpScrapingSession;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Global/misc methods
	//
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Gets the names of all available scraping sessions
	 *
	 * @return   A list of all available scraping session names
	 */
	public String[] getScrapingSessionNames() {
		// Get scraping sessions, sorted by name
		Set sessions = ScrapingSessionManager.getInstance().getScrapingSessionsAsTreeSet();
		String[] sessionNames = new String[sessions.size()];
		// Go through them
		Iterator it = sessions.iterator();
		// Both bounds are checked so the loop stops cleanly if the set and the array length ever
		// disagree.
		for (int i = 0; it.hasNext() && i < sessionNames.length; i++) {
			sessionNames[i] = ((ScrapingSession) it.next()).getName();
		}
		// All done
		return sessionNames;
	}

	/**
	 * Gets the names of all available scripts
	 *
	 * @return   A list of all available script names
	 */
	public String[] getScriptNames() {
		// Get the scripts
		Set scripts = ScriptManager.getScripts();
		String[] scriptNames = new String[scripts.size()];
		// Go through them
		Iterator it = scripts.iterator();
		for (int i = 0; it.hasNext() && i < scriptNames.length; i++) {
			scriptNames[i] = ((Script) it.next()).getName();
		}
		// All done
		return scriptNames;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Scraping session list methods
	//
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Get a copy of the IDs associated with currently running scraping sessions
	 *
	 * @return    IDs associated with currently running scraping sessions.
	 */
	public String[] getRunningScrapingSessions() {
		// Update the list
		updateRunningSessions(ScrapingSessionManager.getInstance().getRunningScrapingSessions());
		String[] runningScrapingSessionIDs;
		synchronized (runningScrapingSessions) {
			// Make the String array...
			runningScrapingSessionIDs = new String[runningScrapingSessions.size()];
			// And copy the running scraping session keys into it
			runningScrapingSessions.keySet().toArray(runningScrapingSessionIDs);
		}
		// The returned array is a copy, so callers cannot change the table through it.
		return runningScrapingSessionIDs;
	}

	/**
	 * Get a copy of the IDs associated with completed scraping sessions
	 *
	 * @return    IDs associated with completed scraping sessions.
	 */
	public String[] getCompletedScrapingSessions() {
		// Update the list
		updateRunningSessions();
		String[] completedScrapingSessionIDs;
		synchronized (completedScrapingSessions) {
			// Make the String array...
			completedScrapingSessionIDs = new String[completedScrapingSessions.size()];
			// And copy the completed scraping session keys into it
			completedScrapingSessions.keySet().toArray(completedScrapingSessionIDs);
		}
		return completedScrapingSessionIDs;
	}

	/**
	 * Removes a single completed scraping session from the list
	 *
	 * @param scrapingSessionID   The ID of the (completed) scraping session to be removed
	 * @return                    Whether (1) or not (0) the scraping session was successfully removed
	 */
	public int removeCompletedScrapingSession(String scrapingSessionID) {
		// Only completed sessions can be removed. An ID that is still running returns FAILURE.
		// reset() runs before removal and undoes setResetOnCompletion(false) from
		// initializeScrapingSession.
		synchronized (completedScrapingSessions) {

			ScrapingSession tmpScrapingSession = (ScrapingSession) completedScrapingSessions.get(scrapingSessionID);
			if (tmpScrapingSession != null) {
				// Clean out the session's state
				tmpScrapingSession.reset();
				// Remove it from the completed list
				Object removed = completedScrapingSessions.remove(scrapingSessionID);
				if (removed != null)
					return SUCCESS;
			}
		}
		// Something went wrong
		return FAILURE;
	}

	/**
	 * Is the given scraping session finished? If it is found to be complete, SUCCESS is returned. Otherwise, FAILURE is
     * returned
	 *
	 * @param scrapingSessionID   The ID of the scraping session to check
	 * @return                    1 if scraping session is completed, otherwise 0.
	 */
	public int isFinished(String scrapingSessionID) {
		// Besides answering, this moves a session that has finished or been asked to stop into the
		// completed table. An unknown ID returns FAILURE, the same answer as a session still
		// running.
		synchronized (runningScrapingSessions) {
		synchronized (completedScrapingSessions) {
			ScrapingSession scrapingSession = null;
			// Look in the completed list first
			scrapingSession = (ScrapingSession) completedScrapingSessions.get(scrapingSessionID);
			if (scrapingSession != null) {
				// Found it!
				return SUCCESS;
			} else {
				// Nope, it wasn't there, so check the running ones
				scrapingSession = (ScrapingSession) runningScrapingSessions.get(scrapingSessionID);
				if (scrapingSession == null) {
					// Couldn't find it so return FAILURE
					return FAILURE;
				} else {
					// If it's completed or has been ordered to be stopped,
                    // it's done
					if (scrapingSession.isCompleted() || scrapingSession.shouldStopScraping()) {
						// Move from unfinished to completed
						completedScrapingSessions.put(scrapingSessionID, scrapingSession);
						runningScrapingSessions.remove(scrapingSessionID);
						return SUCCESS;
					}
				}
			}
		}
		}
		// Nada
		return FAILURE;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Scraping session specific methods
	//
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the name of a given scraping session
	 *
	 * @param scrapingSessionID   Unique identifier of the scraping session
	 * @return                    Name of the scraping session - FAILURE_STRING if it couldn't be found
	 */
	public String getScrapingSessionName(String scrapingSessionID) {
		ScrapingSession scrapingSession = getScrapingSessionByID(scrapingSessionID);
		if (scrapingSession == null)
			return FAILURE_STRING;
		return scrapingSession.getName();
	}

	/**
	 * Returns the start time of a given scraping session
	 *
	 * @param scrapingSessionID   Unique identifier of the scraping session
	 * @return                    The start time of the scraping session. -1 if it hasn't been started yet, FAILURE if
     * scraping session can't be found
	 */
	public long getScrapingSessionStartTime(String scrapingSessionID) {
		// FAILURE is 0, so an unknown ID returns 0L, while a known session that has not been
		// started returns -1.
		ScrapingSession scrapingSession = getScrapingSessionByID(scrapingSessionID);
		if (scrapingSession == null)
			return FAILURE;
		return scrapingSession.getStartTime();
	}

	/**
	 * Creates a new scraping session from the given name
     *
	 * @param scrapingSessionName   The name of the scraping session to be executed
	 * @return                      The ID of the scraping session so that it can be controlled
	 */
	public String initializeScrapingSession(String scrapingSessionName) {
		// This only prepares and registers a session. Nothing runs until scrape(id) is called with
		// the returned ID.
		if (isAcceptingConnections() == false)
			return FAILURE_STRING;
		// Reread all files from disk so the latest configuration is used
		General.doFullHotSwapFromFiles();
		ScrapingSession scrapingSession = ScrapingSessionManager.getInstance().getScrapingSessionCopy(scrapingSessionName);
		if (scrapingSession == null)
			return FAILURE_STRING;
		// Use lazy scraping
		scrapingSession.setDoLazyScrape(true);
		// Don't reset on completion - it is done by removeCompletedScrapingSession()
		// so the results can still be read after completion of the scraping
        // session
		scrapingSession.setResetOnCompletion(false);	
		// Create notification mechanism that writes the log
		FileScrapingSessionNotifiable notifiable = new FileScrapingSessionNotifiable(scrapingSession.getName(), Settings.getDefaultCharacterSet(), String.valueOf(hashCode()));
		// Each session initialised here gets its own log file, and its name is then stored as a
		// session variable.
		scrapingSession.setScrapingSessionNotifiable(notifiable);
		// Set the log's name as a variable
		scrapingSession.setLogFileNameAsSessionVariable();
		// Add the scraping session to the list of running sessions
		return addRunningSession(scrapingSession);
	}

	/**
	 * Kicks off the actual scraping process for the designated scraping session
	 *
	 * @param scrapingSessionID   The ID of the scraping session
	 * @return                    1 for success, 0 for failure
	 */
	public int scrape(String scrapingSessionID) {
		if (isAcceptingConnections() == false)
			return FAILURE;
		// Only the running table is searched. A completed ID cannot be started again, and the
		// start-time check stops a second start of the same run.
		ScrapingSession scrapingSession = (ScrapingSession) runningScrapingSessions.get(scrapingSessionID);
		if (scrapingSession == null)
			return FAILURE;
		// In case it's already been called
		if (scrapingSession.getStartTime() != -1L)
			return FAILURE;
		// Kick it off
		ScrapingSessionManager.getInstance().runScrapingSession(scrapingSession);
		return SUCCESS;
	}

	/**
	 * Sets the value (as a String) associated with a variable to use in the given scraping session
	 *
	 * @param scrapingSessionID   The ID of the scraping session
	 * @param variable            The variable to set
	 * @param value               The value of the variable to set
	 * @return                    1 for success, 0 for failure
	 */
	public int setVariable(String scrapingSessionID, String variable, String value) {
		if (isAcceptingConnections() == false)
			return FAILURE;
		// Completed sessions are also found, so variables can still be changed after a run ends.
		ScrapingSession scrapingSession = getScrapingSessionByID(scrapingSessionID);
		if (scrapingSession == null)
			return FAILURE;
		scrapingSession.setVariable(variable, value);
		return SUCCESS;
	}

	/**
	 * Sets the timeout (in minutes) of the scraping session
	 *
	 * @param scrapingSessionID   The ID of the scraping session
	 * @param timeout             The newly configured timeout (in minutes)
	 * @return                    1 for success, 0 for failure
	 */
	public int setTimeout(String scrapingSessionID, int timeout) {
		if (isAcceptingConnections() == false)
			return FAILURE;
		ScrapingSession scrapingSession = getScrapingSessionByID(scrapingSessionID);
		if (scrapingSession == null)
			return FAILURE;
		scrapingSession.setTimeout(timeout);
		return SUCCESS;
	}

	/**
	 * Stops the actual scraping process for the designated scraping session.
     *
	 * @param scrapingSessionID   The ID of the scraping session
	 * @return                    1 for success, 0 for failure
	 */
	public int stopScrapingSession(String scrapingSessionID) {
		// This is not gated on isAcceptingConnections. A null ID makes Hashtable.get throw
		// NullPointerException, which is caught and answered with FAILURE.
		ScrapingSession tmpScrapingSession;
		try {
			tmpScrapingSession = (ScrapingSession) runningScrapingSessions.get(scrapingSessionID);
		} catch (Exception ex) {
			return FAILURE;
		}
		// An unknown ID, including one already removed, reports SUCCESS.
		if (tmpScrapingSession == null) {
			// Well, if it isn't there, it must be "stopped"
			return SUCCESS;
		} else {
			// A running session is only asked to stop and stays in the running table until an
			// update or isFinished moves it. A session that was never started is dropped outright
			// and never reaches the completed table.
			if (tmpScrapingSession.isRunning()) {
				tmpScrapingSession.stopScraping();
			} else {
				runningScrapingSessions.remove(scrapingSessionID);
			}
			return SUCCESS;
		}
	}

	/**
	 * Gets the value (as a String) associated with a variable to use in the given scraping session
	 *
	 * @param scrapingSessionID   The ID of the scraping session
	 * @param variable            The variable whose value we are to return
	 * @return                    The value of the variable. FAILURE_STRING if scraping session can't be found or the
     * value is not a String. "NULL" if the variable is not set.
	 */
	public String getVariable(String scrapingSessionID, String variable) {
		ScrapingSession scrapingSession = getScrapingSessionByID(scrapingSessionID);
		if (scrapingSession == null)
			return FAILURE_STRING;
		// An unset variable and one holding the text "NULL" both return "NULL". A value of "-1"
		// cannot be told apart from FAILURE_STRING.
		Object val = scrapingSession.getVariable(variable);
		// If it's null, return "NULL"
		if (val == null)
			return "NULL";
		// If it's a String, return it
		if (val instanceof String)
			return deleteInvalidCharacters((String) val);
		return FAILURE_STRING;
	}

	/**
	 * Gets the value (as a DataRecord) associated with a variable to use in the given scraping session
	 *
	 * @param scrapingSessionID   The ID of the scraping session
	 * @param variable            The variable whose value we are to return
	 * @return                    The value of the variable. FAILURE_ARRAY if scraping session can't be found.
	 */
	public String[] getDataRecord(String scrapingSessionID, String variable) {
		ScrapingSession scrapingSession = getScrapingSessionByID(scrapingSessionID);
		if (scrapingSession == null)
			return FAILURE_ARRAY;
		// A null or non-DataRecord value gives FAILURE_ARRAY, the same as an unknown ID. An empty
		// record gives an equally empty array.
		Object val = scrapingSession.getVariable(variable);
		// If it's a DataRecord, return it as a String array
		if (val instanceof DataRecord)
			return dataRecordToStringArray((DataRecord) val);
		return FAILURE_ARRAY;
	}

	/**
	 * Gets the value (as a DataSet) associated with a variable to use in the given scraping session
	 *
	 * @param scrapingSessionID   The ID of the scraping session
	 * @param variable            The variable whose value we are to return
	 * @return                    The value of the variable. FAILURE_ARRAY_2D if scraping session can't be found.
	 */
	public String[][] getDataSet(String scrapingSessionID, String variable) {
		ScrapingSession scrapingSession = getScrapingSessionByID(scrapingSessionID);
		if (scrapingSession == null)
			return FAILURE_ARRAY_2D;
		Object val = scrapingSession.getVariable(variable);
		// If it's a DataSet, return it as a 2D String array
		if (val instanceof DataSet)
			return dataSetToArray((DataSet) val);
		else
			return FAILURE_ARRAY_2D;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Import/export/configuration methods
	//
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Updates scraping session and mapping sets with new data via XML
	 *
	 * @param xml   XML file containing scraping session and mapping set data
	 * @return      1 for success, 0 for failure
	 */
	public int update(String xml) {
		// A null xml makes the StringReader constructor throw NullPointerException, which is
		// caught here. Any exception skips all three saves below.
		try {
			// Make a reader out of it
			StringReader reader = new StringReader(xml);
			// Try to import the configurations
			ScrapingSessionManager.getInstance().importFromReader(reader, null, false);
		} catch (Exception e) {
			return FAILURE;
		}

		// Only save if there's no problem
		ScrapingSessionManager.getInstance().save();
		MappingSetManager.getInstance().save();
		ScriptManager.saveScripts();

		return SUCCESS;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Administrative methods
	//
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Removes a scraping session by name from the lists of running and completed ones and from the
	 * ScrapingSessionManager
	 *
	 * @param scrapingSessionName  The name of the scraping session to remove
	 * @return                     1 for success, 0 for failure
	 */
	public int removeScrapingSession(String scrapingSessionName) {
		// Check the running ones first
		synchronized (runningScrapingSessions) {
			// Every table entry whose name matches is removed, under any ID. Removing a running
			// entry does not call stopScraping.
			String key = null;
			// Go through each running scraping session and look for the given name
			for (Enumeration keys = runningScrapingSessions.keys(); keys.hasMoreElements();) {
				key = (String) keys.nextElement();
				ScrapingSession tmpScrapingSession = (ScrapingSession) runningScrapingSessions.get(key);
				// If it's the one we have been asked to, remove it
				if (General.equalsUpperCase(tmpScrapingSession.getName(), scrapingSessionName)) {
					runningScrapingSessions.remove(key);
				}
			}
		}
		// Then the completed ones 
		synchronized (completedScrapingSessions) {
			String key = null;
			// Go through each completed scraping session and look for the given name
			for (Enumeration keys = completedScrapingSessions.keys(); keys.hasMoreElements();) {
				key = (String) keys.nextElement();
				ScrapingSession tmpScrapingSession = (ScrapingSession) completedScrapingSessions.get(key);
				// If it's the one we have been asked to, remove it
				if (General.equalsUpperCase(tmpScrapingSession.getName(), scrapingSessionName)) {
					completedScrapingSessions.remove(key);
				}
			}
		}

		// Then get rid of it in the ScrapingSessionManager
		ScrapingSessionManager manager = ScrapingSessionManager.getInstance();
		// Only the first matching manager session is removed and deleted. FAILURE is returned when
		// none matches, even if table entries were already removed above.
		Set sessions = manager.getScrapingSessionsAsTreeSet();
		Iterator it = sessions.iterator();
		while (it.hasNext()) {
			ScrapingSession cur = (ScrapingSession) it.next();
			if (General.equalsUpperCase(cur.getName(), scrapingSessionName)) {
				manager.removeScrapingSession(cur);
				cur.delete();
				return SUCCESS;
			}
		}
		return FAILURE;
	}

	/**
	 * Removes a script by name from the list of currently available ones
	 *
	 * @param scriptName  The name of the script to remove
	 * @return            1 for success, 0 for failure
	 */
	public int removeScript(String scriptName) {
		// Only the first script whose name matches is removed and deleted.
		Set scripts = ScriptManager.getScripts();
		Iterator it = scripts.iterator();
		while (it.hasNext()) {
			Script cur = (Script) it.next();
			// If it's the one we have been asked to...
			if (General.equalsUpperCase(cur.getName(), scriptName)) {
				// Then get rid of it
				ScriptManager.removeScript(cur);
				cur.delete();
				return SUCCESS;
			}
		}
		return FAILURE;
	}

	/**
	 * Get the list of all available log files.
	 *
	 * @return   String array containing list of all available log files
	 */
	public String[] getLogNames() {
		return ScrapingSessionServerLog.getLogNames();
	}

	/**
	 * Gets the size of a requested log.
	 *
	 * @param logFile   The name of the log of which to get the size
	 * @return          The size of the log file in bytes. FAILURE if it couldn't be read
	 */
	public long getLogSize(String logFile) {
		// FAILURE is 0, so an unlisted or unreadable log gives the same answer as an empty one.
		if (isAvailableLog(logFile) == false)
			return FAILURE;
		try {
			return ScrapingSessionServerLog.getLogSize(logFile);
		} catch (IOException ioe) {
			return FAILURE;
		}
	}

	/**
	 * Retrieves an available log file.
	 *
	 * @param logFile   The name of the log to retrieve
	 * @return          String with entire log contents.
	 */
	public String getLog(String logFile) {
		if (isAvailableLog(logFile) == false)
			return FAILURE_STRING;
		// The whole log passes through deleteInvalidCharacters before it is returned.
		return deleteInvalidCharacters(ScrapingSessionServerLog.getLog(logFile));
	}

	/**
	 * Returns the part of a log file - the beginning or end - to save on bandwidth. In this context, "head" means first
     * N lines and "tail" means latest N lines.
     *
	 * @param logFile    The log file to retrieve
	 * @param useHead    True if we are to return the head of the log
	 * @param numLines   The number of lines to return
	 * @return           The specified number of line from the beginning/end of the log
	 */
	public String getLog(String logFile, boolean useHead, int numLines) {
		if (isAvailableLog(logFile) == false)
			return FAILURE_STRING;
		return deleteInvalidCharacters(ScrapingSessionServerLog.getLog(logFile, useHead, numLines));
	}

	/**
	 * Removes specified log file from server's logs directory.
	 *
	 * @param logFile   File to be deleted
	 * @return          1 for success, 0 for failure
	 */
	public int removeLog(String logFile) {
		if (isAvailableLog(logFile) == false)
			return FAILURE;
		try {
			return (ScrapingSessionServerLog.removeLog(logFile) ? SUCCESS : FAILURE);
		} catch (Exception ex) {
			return FAILURE;
		}
	}

	/**
	 * Determines whether the given name is one of the log files listed in the server's logs directory.
	 *
	 * @param logFile   The name of the log
	 * @return          True if the log is among the available log files, otherwise false
	 */
	private boolean isAvailableLog(String logFile) {
		// The name must equal an entry in the current listing exactly. The comparison is
		// case-sensitive, and the listing is read again on every call.
		if (logFile == null)
			return false;
		String[] logNames = ScrapingSessionServerLog.getLogNames();
		if (logNames == null)
			return false;
		for (int i = 0; i < logNames.length; i++) {
			if (logFile.equals(logNames[i]))
				return true;
		}
		return false;
	}

}
