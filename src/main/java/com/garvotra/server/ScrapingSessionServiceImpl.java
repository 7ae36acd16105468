package com.garvotra.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.client.util.WebConstants;
import com.garvotra.client.util.WebUtil;
import com.garvotra.common.MemoryTracker;
import com.garvotra.model.Folder;
import com.garvotra.model.FolderManager;
import com.garvotra.scraper.FileScrapingSessionNotifiable;
import com.garvotra.scraper.ScheduledScrapingSession;
import com.garvotra.scraper.ScheduledScrapingSessionManager;
import com.garvotra.scraper.ScrapeableSession;
import com.garvotra.scraper.ScrapeableSessionManager;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.services.ScrapingSessionService;
import com.garvotra.util.General;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The server-side implementation of the RPC interface for handling scraping sessions and their scheduling.
 */
public class ScrapingSessionServiceImpl extends RemoteServiceServlet implements ScrapingSessionService, WebConstants
{
	/**
	 * Apache Log4j based logger.
	 */
	public static Logger log = Logger.getLogger(ScrapingSessionServiceImpl.class);
	
	/**
	 * Gets a list of the runnable scraping sessions.
	 * 
	 * @return an ArrayList of Maps describing runnable Scraping Sessions.
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getRunnableScrapingSessions() throws Exception
	{
		ArrayList runnableScrapingSessions = new ArrayList();
		Iterator i = ScrapingSessionManager.getInstance().getScrapingSessionsAsTreeSet().iterator();
		ScrapingSession tmpSession;
		HashMap runnableScrapingSession;

		while(i.hasNext())
		{
			tmpSession = (ScrapingSession) i.next();
			runnableScrapingSession = getHashMapForScrapingSession(tmpSession);
			runnableScrapingSessions.add(runnableScrapingSession);
		}
		return runnableScrapingSessions;
	}

	/**
	 * Creates a map of string keys to scraping session properties.
	 * @param scrapingSession The ScrapingSession to convert
	 * @return The ScrapingSession as a HashMap
	 */
	@SuppressWarnings("unchecked")
	private HashMap getHashMapForScrapingSession(ScrapingSession scrapingSession)
	{
		HashMap runnableScrapingSession = new HashMap();
		runnableScrapingSession.put("Name",scrapingSession.getName());
		// Every value in these maps is a String, so numeric IDs are converted.
		runnableScrapingSession.put("ScrapingSessionID",String.valueOf(scrapingSession.getID()));
		ScrapeableSession scrapeableSession = ScrapeableSessionManager.getMostRecentScrapeableSession(scrapingSession.getName());
		// When the session has never been run, the map holds only Name and ScrapingSessionID.
		// Callers must cope with the other keys being absent.
		if (scrapeableSession != null)
		{
			runnableScrapingSession.put("StartTime",scrapeableSession.getStartTimeAsString());
			runnableScrapingSession.put("RunningTime",General.getHumanReadableRepresentationOfMilliseconds(scrapeableSession.getElapsedTime()));
			// A negative previous elapsed time means there was no earlier run.
			if (scrapeableSession.getPreviousElapsedTime() < 0)
			{
				runnableScrapingSession.put("PreviousRunningTime","No previous running time");
			}
			else
			{
				runnableScrapingSession.put("PreviousRunningTime",General.getHumanReadableRepresentationOfMilliseconds(scrapeableSession.getPreviousElapsedTime()));
			}
			runnableScrapingSession.put("NumRecords",String.valueOf(scrapeableSession.getNumRecordsScraped()));
			// The previous record count is clamped to zero here. getScrapeableSessions sends the
			// raw value, which can be negative.
			runnableScrapingSession.put("PreviousNumRecords",String.valueOf(General.lessThanZeroToZero(scrapeableSession.getPreviousNumRecordsScraped())));
			runnableScrapingSession.put("Status",String.valueOf(scrapeableSession.getStatus()));
		}
		return runnableScrapingSession;
	}

	/**
	 * Gets a list of the runnable Scraping Sessions in the Folders.
	 * 
	 * @return an ArrayList of HashMaps describing Folders.
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getRunnableScrapingSessionsInFolders() throws Exception
	{
		ArrayList folders = new ArrayList();
		Iterator foldersIterator = FolderManager.getFoldersIterator();

		Folder tmpFolder;
		HashMap hmFolder;
		while(foldersIterator.hasNext())
		{
			tmpFolder = (Folder) foldersIterator.next();
			hmFolder = new HashMap();
			hmFolder.put("FolderName",tmpFolder.getName());
			ArrayList scrapingSessions = new ArrayList();
			HashMap hmScrapingSession = null;

			Iterator i = tmpFolder.getChildrenIterator();
			Object obj = null;
			while(i.hasNext())
			{
				obj = i.next();
				// Folder children may be objects other than scraping sessions, and those are
				// skipped. A folder with no sessions is still emitted with an empty list.
				if (obj instanceof ScrapingSession)
				{
					hmScrapingSession = getHashMapForScrapingSession((ScrapingSession)obj);
					scrapingSessions.add(hmScrapingSession);
				}
			}

			hmFolder.put("ScrapingSessions",scrapingSessions);
			folders.add(hmFolder);
		}

		return folders;
	}

	/**
	 * Gets a list of scrapeable scraping sessions.
	 * 
	 * @return an ArrayList of HashMaps describing Scrapeable Sessions.
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getScrapeableSessions() throws Exception
	{
		ArrayList scrapeableScrapingSessions = new ArrayList();

		// If not in server run mode, return fake data...
		if (Settings.getRunMode()!=Settings.RUN_MODE_SERVER)
		{
			HashMap scrapeableScrapingSession1 = new HashMap();
			scrapeableScrapingSession1.put("Name","Scraping Session 1");
			scrapeableScrapingSession1.put("ScrapingSessionID","1");
			scrapeableScrapingSession1.put("RunningTime","90");
			scrapeableScrapingSession1.put("PreviousRunningTime","95");
			scrapeableScrapingSession1.put("NumRecords","0");
			scrapeableScrapingSession1.put("PreviousNumRecords","-1");
			scrapeableScrapingSession1.put("Status","In Process");
			scrapeableScrapingSession1.put("Error","No");
			scrapeableScrapingSession1.put("ErrorMessage","");
			scrapeableScrapingSessions.add(scrapeableScrapingSession1);

			HashMap scrapeableScrapingSession2 = new HashMap();
			scrapeableScrapingSession2.put("Name","Scraping Session 2");
			scrapeableScrapingSession2.put("ScrapingSessionID","2");
			scrapeableScrapingSession2.put("RunningTime","80");
			scrapeableScrapingSession2.put("PreviousRunningTime","85");
			scrapeableScrapingSession2.put("NumRecords","");
			scrapeableScrapingSession2.put("PreviousNumRecords","120");
			scrapeableScrapingSession2.put("Status","Completed");
			scrapeableScrapingSession2.put("Error","Yes");
			scrapeableScrapingSession2.put("ErrorMessage","Error message here...");
			scrapeableScrapingSessions.add(scrapeableScrapingSession2);
		}
		else
		{
			// Sort the scrapeable sessions before emitting.
			ScrapeableSessionManager.sortScrapeableSessions();

			Iterator i = ScrapeableSessionManager.getScrapeableSessionsIterator();
			ScrapeableSession tmpSession;
			HashMap runningScrapingSession;

			while(i.hasNext())
			{
				tmpSession = (ScrapeableSession) i.next();
				runningScrapingSession = new HashMap();
				runningScrapingSession.put("Name",tmpSession.getScrapingSessionName());
				runningScrapingSession.put("StartTime",tmpSession.getStartTimeAsString());
				runningScrapingSession.put("ScrapeableSessionID",String.valueOf(tmpSession.getID()));
				runningScrapingSession.put("RunningTime",General.getHumanReadableRepresentationOfMilliseconds(tmpSession.getElapsedTime()));
				if (tmpSession.getPreviousElapsedTime() < 0)
				{
					runningScrapingSession.put("PreviousRunningTime","No previous running time");
				}
				else
				{
					runningScrapingSession.put("PreviousRunningTime",General.getHumanReadableRepresentationOfMilliseconds(tmpSession.getPreviousElapsedTime()));
				}
				runningScrapingSession.put("NumRecords",String.valueOf(tmpSession.getNumRecordsScraped()));
				// Unlike getHashMapForScrapingSession, this value is not clamped, so a negative
				// count reaches the client as is.
				runningScrapingSession.put("PreviousNumRecords",String.valueOf(tmpSession.getPreviousNumRecordsScraped()));
				runningScrapingSession.put("Status",tmpSession.getStatus());
				runningScrapingSession.put("Error",tmpSession.getFatalErrorOccurred()?"Yes":"No");
				runningScrapingSession.put("ErrorMessage",tmpSession.getErrorMessage());
				scrapeableScrapingSessions.add(runningScrapingSession);
			}

			// Write out the scrapeable sessions after sorting so the new order is kept.
			ScrapeableSessionManager.save();
		}
		return scrapeableScrapingSessions;
	}
	
	/**
	 * Runs the scraping sessions for a folder.
	 * @param folderName The name of the folder for which scraping sessions should be run.
	 * @throws Exception 
	 */
	public void runScrapingSessionsForFolder(String folderName) throws Exception
	{
		Folder folder = FolderManager.getFolderByName(folderName);
		if (folder == null)
		{
			return;
		}
		
		Iterator i = folder.getChildrenIterator();
		ScrapingSession scrapingSession;
		while(i.hasNext())
		{
			Object obj = i.next();
			if (obj instanceof ScrapingSession)
			{
				scrapingSession = (ScrapingSession) obj;
				// runScrapingSession throws on a name it cannot resolve. Nothing here catches it,
				// so one failure stops the remaining sessions in the folder from starting.
				runScrapingSession(scrapingSession.getName(),null);	
			}
		}
	}

	/**
	 * Runs a scraping session and returns its Scrapeable Scraping Session ID
	 * @param scrapingSessionName The name of the Scraping Session to run 
	 * @param settableSessionVariables The session variables to set, in URL query format.
	 * @return The ID of the Scrapeable Scraping Session.
	 * @throws Exception 
	 */
	public int runScrapingSession(String scrapingSessionName, String settableSessionVariables) throws Exception
	{
		// The scraping session found here is the object whose variables, notifiable and limits are
		// configured below and then run.
		ScrapingSession scrapingSession = ScrapingSessionManager.getInstance().getScrapingSessionCopy(scrapingSessionName);
		if (scrapingSession == null)
		{
			//If scraping session was not found, throw an exception.
			throw new Exception("The scraping session \"" + scrapingSessionName + "\" is invalid.");
		}
		
		// Reload everything from files before running.
		General.doFullHotSwapFromFiles();
		
		//We want to do lazy scraping when executing a session using this method.
		scrapingSession.setDoLazyScrape(true);
		
		// The suffix is this servlet instance's hashCode. Every run started through the same
		// instance passes the same value.
		FileScrapingSessionNotifiable notifiable = 
			new FileScrapingSessionNotifiable(
				scrapingSession.getName(), 
				Settings.getDefaultCharacterSet(), 
				String.valueOf(hashCode()));	//Using the instance's hashCode for uniqueness.
		scrapingSession.setScrapingSessionNotifiable(notifiable);
		scrapingSession.setLogFileNameAsSessionVariable();

		try
		{
			//We'll attempt to access timeouts, etc.
			scrapingSession.setTimeout(Integer.parseInt(Settings.getProperties().getProperty("DefaultTimeout")));			
		}
		catch(Exception e)
		{
		}
		try
		{
			scrapingSession.setRelativeTimeThreshold(Integer.parseInt(Settings.getProperties().getProperty("DefaultThresholdTime")));
		}
		catch(Exception e)
		{
		}
		try
		{
			scrapingSession.setRelativeRecordsScrapedThreshold(Integer.parseInt(Settings.getProperties().getProperty("DefaultThresholdRecordCount")));			
		}
		catch(Exception e)
		{
		}
		
		if (settableSessionVariables != null && settableSessionVariables.trim().length() > 0)
		{
			// Escaped && and == are swapped for the --@-- and --!-- placeholders so that
			// values containing & or = survive splitting the query on & and =.
			settableSessionVariables = settableSessionVariables.replaceAll("&&","--@--")
				.replaceAll("==([^=]|$)","--!--$1");
			// Both placeholders contain neither '&' nor '=', so they survive both splits intact.
			final String[] keyValues = settableSessionVariables.split("&");
			for(int i = 0; i < keyValues.length; i++)
			{
				// Only the text between the first and second '=' is used as the value.
				// String.split drops trailing empty strings, so "a=" gives a one-element array.
				final String[] keyValue = keyValues[i].split("=");
				
				// Pairs with no '=' or with an empty value, such as "a" or "a=", are skipped. They
				// never set a variable to an empty string.
				if (keyValue.length > 1)
				{
					final String key = WebUtil.unescapeSessionVarChars(keyValue[0]);
					String value = WebUtil.unescapeSessionVarChars(keyValue[1]);
					
					// An empty key after unescaping, as in "=x", is ignored.
					if (key != null && key.length() >= 1)
					{
						if (value != null && value.length() > 0)
						{
							// Placeholders are restored after unescaping the value. This keeps the
							// restored '&' and '=' from being affected by unescapeSessionVarChars.
							value = value.replaceAll("--@--","&").replaceAll("--!--","=");
						}
						
						scrapingSession.setVariable(key,value);
					}
				}
			}
		}
		
		ScrapingSessionManager.getInstance().runScrapingSession(scrapingSession);
		
		// The ID is read from the session only after it has been handed to the manager to run.
		return scrapingSession.getScrapeableSessionID();
	}
	
	/**
	 * Runs a collection of scraping sessions. Scraping sessions that do not exist will be ignored.
	 * @param scrapingSessionIDs An ArrayList of Strings representing the IDs of the scraping sessions to run.
	 */
	public void runScrapingSessions(ArrayList scrapingSessionIDs)
	{
		for(int i = 0; i < scrapingSessionIDs.size(); i++)
		{
			// The cast sits outside the try, so a non-String element ends the loop with a
			// ClassCastException. A null list throws at size().
			String scrapingSessionID = (String)scrapingSessionIDs.get(i);

			try
			{
				// A non-numeric ID, an unknown ID and a failed run are all swallowed per element.
				// The remaining IDs still run.
				ScrapingSession tmpScrapingSession = ScrapingSessionManager.getInstance().getScrapingSession(Integer.parseInt(scrapingSessionID));
				if (tmpScrapingSession != null)
				{
					runScrapingSession(tmpScrapingSession.getName(),null);
				}
			}
			catch(Exception e)
			{
				//Ignore. We're simply running a bunch of them.
				//Parsing the ID may also raise an exception.
			}
		}
	}

	/**
	 * Sets a scheduled scraping session in the Scheduled Scraping Session Manager.
	 * The properties that should be in the HashMap:
	 * <ul>
	 * <li>Name</li>
	 * <li>ScheduledScrapingSessionID</li>
	 * <li>Timeout</li>
	 * <li>ScheduleDate</li>
	 * <li>ScheduleTime</li>
	 * <li>RepeatDays</li>
	 * <li>RepeatHours</li>
	 * <li>RepeatMinutes</li>
	 * <li>RepeatSeconds</li>
	 * <li>ThresholdTime</li>
	 * <li>ThresholdRecordCount</li>
	 * <li>SettableSessionVariables</li>
	 * </ul>
	 * 
	 * @param params The properties that correspond to the scheduled scraping session.
	 * @return The scrapeable session ID of the scheduled session's scraping session, or -1 if params is null.
	 * @throws Exception 
	 */
	public int setScheduledScrapingSession(HashMap params) throws Exception
	{
		// A null map returns -1 before any validation, rather than throwing.
		if (params == null)
		{
			return -1;
		}
		
		//Verify that params is valid.
		if (params.get("Name") == null)
		{
			throw new Exception("A scraping session name must be specified.");
		}
		
		if (ScrapingSessionManager.getInstance().getScrapingSession((String)params.get("Name")) == null)
		{
			throw new Exception("A scraping session with the name \"" + params.get("Name") + "\" could not be found.");
		}

		// All numeric fields are checked before anything is created or changed. A bad value
		// therefore leaves no partly saved schedule. Empty or missing values pass the check.
		if (!General.isNullOrEmptyString(params.get("Timeout")) && !General.isInt((String)params.get("Timeout")))
		{
			throw new Exception(params.get("Timeout") + " is not a valid timeout value.");
		}
		
		if (!General.isNullOrEmptyString(params.get("RepeatDays")) && !General.isInt((String)params.get("RepeatDays")))
		{
			throw new Exception(params.get("RepeatDays") + " is not a valid repeat days value.");
		}
		
		if (!General.isNullOrEmptyString(params.get("RepeatHours")) && !General.isInt((String)params.get("RepeatHours")))
		{
			throw new Exception(params.get("RepeatHours") + " is not a valid repeat hours value.");
		}
		
		if (!General.isNullOrEmptyString(params.get("RepeatMinutes")) && !General.isInt((String)params.get("RepeatMinutes")))
		{
			throw new Exception(params.get("RepeatMinutes") + " is not a valid repeat minutes value.");
		}
		
		if (!General.isNullOrEmptyString(params.get("RepeatSeconds")) && !General.isInt((String)params.get("RepeatSeconds")))
		{
			throw new Exception(params.get("RepeatSeconds") + " is not a valid repeat seconds value.");
		}
		
		if (!General.isNullOrEmptyString(params.get("ThresholdTime")) && !General.isInt((String)params.get("ThresholdTime")))
		{
			throw new Exception(params.get("ThresholdTime") + " is not a valid threshold time value.");
		}
		
		if (!General.isNullOrEmptyString(params.get("ThresholdRecordCount")) && !General.isInt((String)params.get("ThresholdRecordCount")))
		{
			throw new Exception(params.get("ThresholdRecordCount") + " is not a valid threshold record count value.");
		}
		
		ScheduledScrapingSession scheduledScrapingSession = null;
		
		// A missing or empty ScheduledScrapingSessionID means a new schedule. Any other value must
		// name an existing one, or an exception follows.
		if (General.isNullOrEmptyString(params.get("ScheduledScrapingSessionID")))
		{
			//This means that it's a brand spankin' new session.
			scheduledScrapingSession = 
				new ScheduledScrapingSession(
					-1,
					ScrapingSessionManager.getInstance().getScrapingSession((String)params.get("Name")), 
					General.getIntForObject(params.get("Timeout")),
					ScheduledScrapingSession.ensureDateIsInTheFuture(ScheduledScrapingSession.getDateFromDateAndTimeStrings((String)params.get("ScheduleDate"), (String)params.get("ScheduleTime"))), 
					ScheduledScrapingSession.getMillisecondsForDaysHoursMinutesSeconds(
						General.getIntForObject(params.get("RepeatDays")), 
						General.getIntForObject(params.get("RepeatHours")), 
						General.getIntForObject(params.get("RepeatMinutes")), 
						General.getIntForObject(params.get("RepeatSeconds"))), 
					General.getIntForObject(params.get("ThresholdTime")), 
					General.getIntForObject(params.get("ThresholdRecordCount")), 
					General.nullToEmptyString((String)params.get("SettableSessionVariables")), 
					true);		//true here is "enabled" (we default to that).
			// The new schedule is saved before it is registered with the manager.
			scheduledScrapingSession.save();
			ScheduledScrapingSessionManager.addScheduledScrapingSession(scheduledScrapingSession);
		}
		else
		{
			scheduledScrapingSession = 
				ScheduledScrapingSessionManager.getScheduledScrapingSessionByID(
					General.getIntForObject(params.get("ScheduledScrapingSessionID")));
			
			if (scheduledScrapingSession == null)
			{
				throw new Exception("Unable to find a scheduled scraping session with ID: " + params.get("ScheduledScrapingSessionID") + ".");
			}
			
			// The whole params map is handed to setData. The Name was already confirmed to exist
			// above.
			scheduledScrapingSession.setData(params);
			scheduledScrapingSession.save();
		}
		
		//We know it exists at this point, so it will not be null.
		return scheduledScrapingSession.getScrapingSession().getScrapeableSessionID();
	}

	/**
	 * Returns the list of scheduled scraping sessions.
	 * @return An ArrayList of HashMaps for scheduled scraping sessions. The keys are:
	 * <ul>
	 * <li>Name</li>
	 * <li>ScrapingSessionID</li>
	 * <li>Timeout</li>
	 * <li>ScheduleDate</li>
	 * <li>ScheduleTime</li>
	 * <li>RepeatDays</li>
	 * <li>RepeatHours</li>
	 * <li>RepeatMinutes</li>
	 * <li>RepeatSeconds</li>
	 * <li>ThresholdTime</li>
	 * <li>ThresholdRecordCount</li>
	 * <li>SettableSessionVariables</li>
	 * <li>Enabled</li>
	 * </ul>
	 */
	public ArrayList getScheduledScrapingSessions()
	{
		ArrayList scheduledScrapingSessions = null;
		
		if (Settings.getRunMode()!=Settings.RUN_MODE_SERVER)
		{
			//We are not running on the actual server. We'll emit some fake data.
			scheduledScrapingSessions = new ArrayList();
			
			HashMap scheduledScrapingSession1 = new HashMap();
			scheduledScrapingSession1.put("Name","Scraping Session 1");
			scheduledScrapingSession1.put("ScrapingSessionID","1");
			scheduledScrapingSession1.put("Timeout","5");
			scheduledScrapingSession1.put("ScheduleDate","01/01/2007");
			scheduledScrapingSession1.put("ScheduleTime","02:10:00");
			scheduledScrapingSession1.put("RepeatDays","1");
			scheduledScrapingSession1.put("RepeatHours","0");
			scheduledScrapingSession1.put("RepeatMinutes","0");
			scheduledScrapingSession1.put("RepeatSeconds","0");
			scheduledScrapingSession1.put("ThresholdTime","78");
			scheduledScrapingSession1.put("ThresholdRecordCount","84");
			scheduledScrapingSession1.put("SettableSessionVariables","one=two");
			scheduledScrapingSession1.put("Enabled","true");
			scheduledScrapingSessions.add(scheduledScrapingSession1);
			
			HashMap scheduledScrapingSession2 = new HashMap();
			scheduledScrapingSession2.put("Name","Scraping Session 2");
			scheduledScrapingSession2.put("ScrapingSessionID","2");
			scheduledScrapingSession2.put("Timeout","5");
			scheduledScrapingSession2.put("ScheduleDate","03/02/2007");
			scheduledScrapingSession2.put("ScheduleTime","12:10:00");
			scheduledScrapingSession2.put("RepeatDays","2");
			scheduledScrapingSession2.put("RepeatHours","1");
			scheduledScrapingSession2.put("RepeatMinutes","3");
			scheduledScrapingSession2.put("RepeatSeconds","4");
			scheduledScrapingSession2.put("ThresholdTime","80");
			scheduledScrapingSession2.put("ThresholdRecordCount","90");
			scheduledScrapingSession2.put("SettableSessionVariables","foo=bar");
			scheduledScrapingSession2.put("Enabled","false");
			scheduledScrapingSessions.add(scheduledScrapingSession2);			
		}
		else
		{
			// In server mode the list comes straight from the manager, whose maps hold the keys
			// listed above.
			scheduledScrapingSessions = ScheduledScrapingSessionManager.getScheduledScrapingSessionsAsArrayListOfHashMaps();
		}
		
		return scheduledScrapingSessions;
	}
	
	/**
	 * Disables or enables the scheduled scraping session with the given ID.
	 * @param scheduledScrapingSessionID The ID of the Scheduled Scraping Session to disable/enable.
	 * @param enable If true, enables the session; otherwise disables it.
	 */
	public void disableEnableScheduledScrapingSession(String scheduledScrapingSessionID, boolean enable) throws Exception
	{
		ScheduledScrapingSession scheduledScrapingSession = ScheduledScrapingSessionManager.getScheduledScrapingSessionByID(
			General.getIntForObject(scheduledScrapingSessionID));
		if (scheduledScrapingSession != null)
		{
			// The change is saved right away, so an enable or disable persists even if the
			// scheduler is not consulted again.
			scheduledScrapingSession.setEnabled(enable);
			scheduledScrapingSession.save();
		}
		else
		{
			throw new Exception("A scheduled scraping session with ID: " + scheduledScrapingSessionID + " could not be found.");
		}
	}
	
	/**
	 * Removes the scheduled scraping session with the given ID.
	 * @param scheduledScrapingSessionID The ID of the Scheduled Scraping Session to remove.
	 */
	public void removeScheduledScrapingSession(String scheduledScrapingSessionID) throws Exception
	{
		// The ID is passed through as a String. Any parsing or not-found handling happens in the
		// manager.
		ScheduledScrapingSessionManager.removeScheduledScrapingSession(scheduledScrapingSessionID);		
	}
	
	/**
	 * Removes the scrapeable session with the given ID.
	 * @param scrapeableSessionID The ID of the Scrapeable Session to remove.
	 */
	public void removeScrapeableSession(String scrapeableSessionID) throws Exception
	{
		// Stop the scraping session before removing it.
		try
		{
			stopRunningScrapingSession(scrapeableSessionID);
		}
		catch(Exception e)
		{
			// Don't care.
		}
		
		ScrapeableSessionManager.removeScrapeableSession(Integer.parseInt(scrapeableSessionID));
	}
	
	/**
	 * Removes the scraping session with the given name.
	 * @param name The name of the scraping session to remove.
	 */
	public void removeScrapingSession(String name) throws Exception
	{
		ScrapingSession scrapingSession = ScrapingSessionManager.getInstance().getScrapingSession(name);
		if (scrapingSession == null)
		{
			//If scraping session was not found, throw an exception.
			throw new Exception("The scraping session \"" + name + "\" is invalid.");
		}
		
		// The session is taken out of the manager before its delete call runs.
		ScrapingSessionManager.getInstance().removeScrapingSession(scrapingSession);
		scrapingSession.delete();
	}

	/**
	 * Returns up to the specified number of lines from the specified scraping session's log.
	 * The log returned is in HTML format.
	 * If the scrapeable session cannot be found, returns a nice declarative message.
	 * @param scrapeableSessionID The ID of the scrapeable session to peek at.
	 * @param numberOfLines The number of lines to return.
	 * @return A String containing the HTML log.
	 */
	public String peekLog(String scrapeableSessionID, int numberOfLines)
	{
		final ScrapeableSession scrapeableSession;
		
		try
		{
			// A non-numeric ID and an unknown ID produce the same reply string, not an exception.
			scrapeableSession = ScrapeableSessionManager.getScrapeableSession(Integer.parseInt(scrapeableSessionID));
		}
		catch(Exception e)
		{
			if (log.isDebugEnabled()) log.debug("Returning because the following exception occurred: " + e.getMessage());
			return "Sorry, I couldn't find the scraping session you were looking for.";
		}
		
		if (scrapeableSession == null)
		{
			return "Sorry, I couldn't find the scraping session you were looking for.";
		}
		
		// This local variable hides the static logger for the rest of the method.
		final String log = ScrapingSessionServerLog.getLog(scrapeableSession.getLogFileName(),false,numberOfLines);
		return log;
	}

	/**
	 * Returns the scraping session's notes.
	 * If the scraping session cannot be found, returns a message saying so.
	 * @param scrapingSessionID The ID of the scraping session to return the notes for.
	 * @return The notes.
	 */
	public String getScrapingSessionNotes(String scrapingSessionID)
	{
		final ScrapingSession scrapingSession;
		
		try
		{
			// Parse failures are logged at debug level only and reported to the caller as "not
			// found".
			scrapingSession = ScrapingSessionManager.getInstance().getScrapingSession(Integer.parseInt(scrapingSessionID));
		}
		catch(Exception e)
		{
			if (log.isDebugEnabled()) log.debug("Returning because the following exception occurred: " + e.getMessage());
			return "Sorry, I couldn't find the scraping session you were looking for.";
		}
		
		if (scrapingSession == null)
		{
			return "Sorry, I couldn't find the scraping session you were looking for.";
		}
		
		return scrapingSession.getNotes();
	}
	
	/**
	 * Stops the running scraping session with the given scrapeable session ID.
	 * @param scrapeableSessionID The ID of the scrapeable session to stop.
	 * @throws An exception will be thrown, noting the exact problem, if the session could not be stopped.
	 */
	public void stopRunningScrapingSession(String scrapeableSessionID) throws Exception
	{
		// A non-numeric ID throws NumberFormatException from parseInt before the lookup.
		final ScrapeableSession scrapeableSession = ScrapeableSessionManager.getScrapeableSession(Integer.parseInt(scrapeableSessionID));
		// A scrapeable session whose scraping session is null is reported the same way as an
		// unknown ID.
		if (scrapeableSession == null || scrapeableSession.getScrapingSession() == null)
		{
			throw new Exception("Unable to find a scrapeable session with ID: " + scrapeableSessionID + ".");
		}
		
		scrapeableSession.getScrapingSession().stopScraping();
	}
	
	/**
	 * Stops all running scraping sessions.
	 * @throws An exception will be thrown, noting the exact problem, if the session could not be stopped.
	 */
	public void stopAllRunningScrapingSessions() throws Exception
	{
		ScrapingSessionManager.getInstance().stopAllRunningScrapingSessions();
	}
	
	/**
	 * Saves some settings.
	 * @param settings A HashMap of settings to save.
	 * @throws An exception will be thrown, noting the exact problem, if the settings could not be saved.
	 */
	public void saveSettings(HashMap settings) throws Exception
	{
		// Keys absent from the map are stored as empty strings, not removed. Nothing here checks
		// that the values are numeric.
		Settings.getProperties().setProperty("DefaultTimeout",General.nullToEmptyString((String)settings.get("DefaultTimeout")));
		Settings.getProperties().setProperty("DefaultRepeatDays",General.nullToEmptyString((String)settings.get("DefaultRepeatDays")));
		Settings.getProperties().setProperty("DefaultRepeatHours",General.nullToEmptyString((String)settings.get("DefaultRepeatHours")));
		Settings.getProperties().setProperty("DefaultRepeatMinutes",General.nullToEmptyString((String)settings.get("DefaultRepeatMinutes")));
		Settings.getProperties().setProperty("DefaultRepeatSeconds",General.nullToEmptyString((String)settings.get("DefaultRepeatSeconds")));
		Settings.getProperties().setProperty("DefaultThresholdTime",General.nullToEmptyString((String)settings.get("DefaultThresholdTime")));
		Settings.getProperties().setProperty("DefaultThresholdRecordCount",General.nullToEmptyString((String)settings.get("DefaultThresholdRecordCount")));
		// Properties are changed in memory first. If save throws, the in-memory values stay
		// changed.
		Settings.save();		
	}
	
	/**
	 * Reloads Settings.
	 */
	public void reloadSettings() throws Exception
	{
		Settings.reload();
	}

	/**
	 * Returns the settings that the web app can modify.
	 * @return A HashMap containing the settings.
	 */
	@SuppressWarnings("unchecked")
	public HashMap getSettings()
	{
		HashMap settings = new HashMap();
		// getProperty returns null for absent keys, so the map may hold null values.
		settings.put("DefaultTimeout",Settings.getProperties().getProperty("DefaultTimeout"));
		settings.put("DefaultRepeatDays",Settings.getProperties().getProperty("DefaultRepeatDays"));
		settings.put("DefaultRepeatHours",Settings.getProperties().getProperty("DefaultRepeatHours"));
		settings.put("DefaultRepeatMinutes",Settings.getProperties().getProperty("DefaultRepeatMinutes"));
		settings.put("DefaultRepeatSeconds",Settings.getProperties().getProperty("DefaultRepeatSeconds"));
		settings.put("DefaultThresholdTime",Settings.getProperties().getProperty("DefaultThresholdTime"));
		settings.put("DefaultThresholdRecordCount",Settings.getProperties().getProperty("DefaultThresholdRecordCount"));
		return settings;
	}
	
	/**
	 * Validates the e-mail address used for the license.
	 * @param em The email used for the license.
	 */
	public boolean valEA(String em)
	{
		return General.valEA(em);
	}
	
	public boolean hasBeenVal()
	{
		// Outside server mode this always reports true, whatever getLE returns.
		if (Settings.getRunMode() != Settings.RUN_MODE_SERVER)
		{
			// If we're not in the server run mode, we don't bother with validation.
			return true;
		}
		return BScrapingSession.getLE()!=null;
	}
	
	/**
	 * Gets the recent average memory usage.
	 * @return The recent average memory usage.
	 * @throws Exception
	 */
	public int getMemoryUsage() throws Exception
	{
		// Math.round on a float returns an int, rounding halves up, so 41.5 becomes 42.
		return Math.round(MemoryTracker.getInstance().getAverageMemoryUsage());
	}
	
	/**
	 * Gets the value of a session variable for a running scrapeable session.
	 * @param scrapeableSessionID The ID of the scrapeable session whose SV is being read.
	 * @param name The name of the session variable.
	 */
	public String getSessionVariableOnScrapeableSession(String scrapeableSessionID, String name) throws Exception
	{
		// The ID is checked first so that a malformed ID gets its own message instead of a parse
		// error.
		if (!General.isInt(scrapeableSessionID))
		{
			throw new Exception(scrapeableSessionID + " is not a valid ID.");
		}
		ScrapeableSession scrapeableSession = ScrapeableSessionManager.getScrapeableSession(General.getIntForObject(scrapeableSessionID));
		if (scrapeableSession != null)
		{
			// Only a session whose status is "In Process" may be read. A finished session throws
			// even though it is still known.
			if (!"In Process".equals(scrapeableSession.getStatus()))
			{
				throw new Exception("Error--the scrapeable session is no longer running.");
			}
			
			if (scrapeableSession.getScrapingSession() == null)
			{
				throw new Exception("Error--the scraping session is null.");
			}
			
			// An unset variable returns null to the client rather than throwing.
			final Object obj = scrapeableSession.getScrapingSession().getVariable(name);
			if (obj != null)
			{
				return obj.toString();
			}
			else
			{
				// A null here cannot be told apart from a variable that was set to null.
				return null;
			}
		}
		else
		{
			throw new Exception("Couldn't find a scrapeable session with the ID: " + scrapeableSessionID + ".");
		}
	}

	/**
	 * Sets the value of a session variable for a running scrapeable session.
	 * @param scrapeableSessionID The ID of the scrapeable session whose SV is being set.
	 * @param name The name of the session variable.
	 * @param value The value to send.
	 */
	public void setSessionVariableOnScrapeableSession(String scrapeableSessionID, String name, String value) throws Exception
	{
		if (!General.isInt(scrapeableSessionID))
		{
			throw new Exception(scrapeableSessionID + " is not a valid ID.");
		}
		ScrapeableSession scrapeableSession = ScrapeableSessionManager.getScrapeableSession(General.getIntForObject(scrapeableSessionID));
		if (scrapeableSession != null)
		{
			// The same running-state rule as the getter applies. Values can only be pushed into a
			// session that is still in process.
			if (!"In Process".equals(scrapeableSession.getStatus()))
			{
				throw new Exception("Error--the scrapeable session is no longer running.");
			}
			
			if (scrapeableSession.getScrapingSession() == null)
			{
				throw new Exception("Error--the scraping session is null.");
			}
			
			scrapeableSession.getScrapingSession().setVariable(name,value);
		}
		else
		{
			throw new Exception("Couldn't find a scrapeable session with the ID: " + scrapeableSessionID + ".");
		}
	}
}
