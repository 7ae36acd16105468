/*
 * Connects to a scraping server on this computer and scrapes "Weather" with ZIP_CODE set, then
 * prints TEMPERATURE in degrees Fahrenheit; any exception prints only its message.
 */
package com.garvotra.examples;

import com.garvotra.scraper.RemoteScrapingSession;

public class BasicRemoteScrapingSessionExample
{
	public static void main(String[] args)
	{
		try
		{
			// The server's ServerPort on this computer: 8778 unless given as the first argument.
			int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8778;
			RemoteScrapingSession remoteSession = new RemoteScrapingSession("Weather", "localhost", port);
			// Set before scrape() so the value is in place when the run starts.
			remoteSession.setVariable("ZIP_CODE", "90001");
			remoteSession.scrape();
			System.out.println("Temperature: " + remoteSession.getVariable("TEMPERATURE") + "\u00B0F");
			remoteSession.disconnect();
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
		}
	}
}
