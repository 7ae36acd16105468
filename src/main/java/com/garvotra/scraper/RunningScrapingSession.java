/*
 * Declares what a running scraping session offers scripts: a stack of script contexts, session
 * variables, logging by level, running further scrapeable files and scripts by name, pausing and
 * stopping, downloads, cookies, a fatal-error flag with its message, a record count, mail, date
 * reformatting, the proxy server pool and elapsed time.
 */
package com.garvotra.scraper;

import com.garvotra.util.ProxyServerPool;

/**
 * The view of a running scraping session that scripts get as "session". It also holds the stack
 * of script contexts that are running in the session.
 */
public interface RunningScrapingSession {

	public void pushScriptContext(ScriptContext scriptContext);

	/**
	 * Takes no argument, so it removes the context pushed most recently; getNumScriptsOnStack
	 * gives the current depth.
	 */
	public void popScriptContext();

	public int getNumScriptsOnStack();

	public String getName();

	public Object getVariable(String variable);

	public void setVariable(String variable, Object value);

	/**
	 * Same parameters and return type as getVariable and setVariable.
	 */
	public Object getv(String variable);

	public void setv(String variable, Object value);

	/**
	 * Adds an int to the named variable and may throw.
	 */
	public void addToVariable(String variable, int value) throws Exception;

	public void loadVariables(String fileToReadFrom) throws Exception;

	public void saveVariables(String fileToSaveTo) throws Exception;

	public void logVariables() throws Exception;

	public void log(Object message);

	public void logDebug(Object message) throws Exception;

	public void logInfo(Object message);

	public void logWarn(Object message);

	public void logError(Object message);

	/**
	 * Scrapeable files and scripts are named here, not passed as objects.
	 */
	public void scrapeFile(String scrapeableFileName) throws Exception;

	public void executeScript(String scriptName) throws Exception;

	public void pause(long time) throws Exception;

	public void breakpoint() throws Exception;

	public void stopScraping();

	public boolean shouldStopScraping();

	public boolean downloadFile(String urlString, String fileName) throws Exception;

	/**
	 * Each downloadFile overload adds one parameter, first the attempt count and then the lazy
	 * flag; all return a boolean.
	 */
	public boolean downloadFile(String urlString, String fileName, int maxNumAttempts) throws Exception;

	public boolean downloadFile(String urlString, String fileName, int maxNumAttempts, boolean doLazy) throws Exception;

	public void setCookie(String domain, String name, String value) throws Exception;

	public void clearCookies() throws Exception;

	public boolean getFatalErrorOccurred();

	public void setFatalErrorOccurred(boolean fatalErrorOccurred) throws Exception;

	public String getErrorMessage();

	public void setErrorMessage(String errorMessage) throws Exception;

	/**
	 * Adds to the error message, where setErrorMessage replaces it.
	 */
	public void appendErrorMessage(String errorMessage) throws Exception;

	public int getNumRecordsScraped();

	public void addToNumRecordsScraped(int numRecordsScraped) throws Exception;

	public void sendMail(String subject, String body, String recipients,
		String attachments, String headers) throws Exception;

	public String reformatDate(String date, String dateFormatFrom, String dateFormatTo) throws Exception;

	public ProxyServerPool getProxyServerPool();

	public void setProxyServerPool(ProxyServerPool proxyServerPool);

	/**
	 * Takes no argument, so it applies to whichever proxy server the session is using now.
	 */
	public void currentProxyServerIsBad();

	public void addXMLFeedItem(String title, String link, String description, java.util.Date publishedDate);

	public void sendDataToClient(String key, Object value) throws Exception;

	public void setTimeout(int timeout);

	public long getElapsedRunningTime();

	public void logElapsedRunningTime() throws Exception;

	public String getLogFileName();

	public int getScrapeableSessionID();
}
