package com.garvotra.scraper;

/**
 * Optional listener told the text of the last request and the last response of a scrapeable file.
 */
public interface ScrapeableFileNotifiable {

	public void setLastRequest(String lastRequest);

	public void setLastResponse(String lastResponse);
}
