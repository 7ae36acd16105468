/*
 * Client-side asynchronous counterpart of ScrapingSessionService used by GWT RPC. Each method has
 * the same name and arguments as its synchronous twin plus a final AsyncCallback, and returns
 * void; the server's return value arrives in onSuccess, and a thrown exception arrives in
 * onFailure.
 */
package com.garvotra.services;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GWT pairs methods with ScrapingSessionService by name and parameters, not by order, so a method
 * added there without a matching one here fails when GWT generates the proxy.
 */
public interface ScrapingSessionServiceAsync
{	
	public void getRunnableScrapingSessions(AsyncCallback async);
	
	public void getRunnableScrapingSessionsInFolders(AsyncCallback async);
	
	public void getScheduledScrapingSessions(AsyncCallback async);
	
	public void runScrapingSession(String name, String contextURL, AsyncCallback async);
	
	public void runScrapingSessionsForFolder(String folderName, AsyncCallback async);
	
	public void runScrapingSessions(ArrayList sessionNames, AsyncCallback async);
		
	public void setScheduledScrapingSession(HashMap scheduledSession, AsyncCallback async);
	
	public void removeScrapingSession(String sessionName, AsyncCallback async);
	
	public void disableEnableScheduledScrapingSession(String sessionName, boolean disable, AsyncCallback async);
	
	public void stopRunningScrapingSession(String scrapingSessionName, AsyncCallback async);
	
	public void peekLog(String file, int lines, AsyncCallback async);
	
	public void getScrapingSessionNotes(String scrapingSessionName, AsyncCallback async);
	
	public void stopAllRunningScrapingSessions(AsyncCallback async);
	
	public void removeScheduledScrapingSession(String sessionName, AsyncCallback async);
	
	/**
	 * Receives in onSuccess the raw ArrayList that getScrapeableSessions returns on the server.
	 */
	public void getScrapeableSessions(AsyncCallback scrapingSessionsReceivedCallback);
	
	public void removeScrapeableSession(String sessionName, AsyncCallback callback);
	
	public void saveSettings(HashMap actualSettings, AsyncCallback async);
	
	public void reloadSettings(AsyncCallback async);
	
	public void getSettings(AsyncCallback async);
	
	public void valEA(String LE, AsyncCallback async);
	
	public void hasBeenVal(AsyncCallback async);
	
	public void getMemoryUsage(AsyncCallback async);
	
	public void getSessionVariableOnScrapeableSession(String scrapeableSessionName, String variableName, AsyncCallback async);
	
	public void setSessionVariableOnScrapeableSession(String scrapeableSessionName, String variableName, String value, AsyncCallback async);
}
