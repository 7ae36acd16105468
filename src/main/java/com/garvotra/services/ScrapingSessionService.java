/*
 * Declares the GWT remote-service operations a client can invoke on the server: listing, running,
 * scheduling and stopping scraping sessions, peeking at logs, managing scrapeable sessions and
 * their variables, and reading or saving settings. ScrapingSessionServiceAsync mirrors every
 * method here with a void return and a trailing AsyncCallback, so the two interfaces must change
 * together.
 */
package com.garvotra.services;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists and maps are raw types, so their element types are fixed only by the server implementation
 * and the client code that casts the results.
 */
public interface ScrapingSessionService
	extends RemoteService
{
	public ArrayList getRunnableScrapingSessions()
			throws Exception;
	
	public ArrayList getRunnableScrapingSessionsInFolders()
			throws Exception;
	
	public ArrayList getScheduledScrapingSessions();
	
	/**
	 * Exceptions declared here are sent back across GWT RPC and reach the client through the
	 * callback's onFailure.
	 */
	public int runScrapingSession(String name, String contextURL)
			throws Exception;
	
	void runScrapingSessionsForFolder(String folderName)
		throws Exception;
	
	void runScrapingSessions(ArrayList sessionNames);
		
	public void removeScrapingSession(String scrapingSessionName)
			throws Exception;
	
	public int setScheduledScrapingSession(HashMap scheduledSession)
			throws Exception;
	
	public void disableEnableScheduledScrapingSession(String sessionName, boolean disable)
			throws Exception;
	
	public void stopRunningScrapingSession(String scrapingSessionName)
			throws Exception;
	
	public String peekLog(String file, int lines);
	
	public String getScrapingSessionNotes(String scrapingSessionName);
	
	public void stopAllRunningScrapingSessions()
			throws Exception;
	
	public void removeScheduledScrapingSession(String sessionName)
			throws Exception;
	
	public ArrayList getScrapeableSessions()
			throws Exception;
	
	/**
	 * Removes a scrapeable session.
	 * 
	 * @param sessionName the name of the session to remove.
	 * @throws Exception if anything goes wrong.
	 */
	public void removeScrapeableSession(String sessionName)
			throws  Exception;
	
	public void saveSettings(HashMap actualSettings)
			throws Exception;
	
	public void reloadSettings()
			throws Exception;
	
	public HashMap getSettings();
	
	public boolean valEA(String LE);
	
	public boolean hasBeenVal();
	
	public int getMemoryUsage()
		throws Exception;
	
	public String getSessionVariableOnScrapeableSession(String scrapeableSessionName, String variableName)
			throws Exception;
	
	public void setSessionVariableOnScrapeableSession(String scrapeableSessionName, String variableName, String value)
			throws Exception;
}
