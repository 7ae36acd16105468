package com.garvotra.httpeek;

import com.garvotra.scraper.ScrapingSessionState;

import java.util.ArrayList;

/**
 * This is the view of a proxy session that scripts receive as "session" and "proxySession": its
 * name, port and settings, the session variables, and saving and loading.
 */
public interface RunningHTTPSession {

	/**
	 * Returns the unique identifier of the proxy session; -1 until it has been saved.
	 */
	public int getID();

	public void setID(int httpSessionID);

	public String getName();

	public void setName(String name);

	/**
	 * Returns the port the proxy server for this session listens on.
	 */
	public int getPort();

	public void setPort(int port);

	/**
	 * Returns <code>true</code> if binary files are left out of the recorded transactions.
	 */
	public boolean getDontLogBinaryFiles();

	public void setDontLogBinaryFiles(boolean dontLogBinaryFiles);

	/**
	 * Tells the session that one of its transactions has changed.
	 */
	public void transactionUpdated(HTTPTransaction transaction);

	/**
	 * Returns the state holding the variables shared by the session's scripts.
	 */
	public ScrapingSessionState getScrapingSessionState();

	public void setScrapingSessionState(ScrapingSessionState scrapingSessionState);

	public Object getVariable(String variable);

	public void setVariable(String variable, Object value);

	/**
	 * Returns the cookies that requests sent although no earlier response set them, which points
	 * to cookies set by JavaScript.
	 */
	public ArrayList<ProxySearchResult> getJavaScriptCookies();

	/**
	 * Writes the message to the session's log.
	 */
	public void log(String message);

	public void save();

	public void load();

	/**
	 * Writes the session's name and ID to the application log.
	 */
	public void dumpToLog();
}
