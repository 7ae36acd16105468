package com.garvotra.examples;

import com.garvotra.scraper.RemoteScrapingSession;

public class BasicRemoteScrapingSessionExample
{
	public static void main(String[] args)
	{
		try
		{
			RemoteScrapingSession remoteSession = new RemoteScrapingSession("Weather");
			remoteSession.setVariable("ZIP_CODE", "90001");
			// ZIP_CODE is set before scrape() runs, and TEMPERATURE is read only after scrape()
			// returns.
			remoteSession.scrape();
			System.out.println("Temperature: " + remoteSession.getVariable("TEMPERATURE") + "°F");
			remoteSession.disconnect();
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
		}
	}
}
