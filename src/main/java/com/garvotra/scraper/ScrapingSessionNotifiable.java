package com.garvotra.scraper;

import com.garvotra.common.Notifiable;

/**
 * Receives the log lines of a running scraping session and the notice that it has completed.
 * Levels run 1 (debug) to 4 (error).
 */
public interface ScrapingSessionNotifiable extends Notifiable {

	/**
	 * Returns the lowest level that is written; -1 for a notifiable that ignores levels.
	 */
	default int getLoggingLevel() {
		return -1;
	}

	/**
	 * Sets the lowest level that is written. Ignored by default.
	 */
	default void setLoggingLevel(int loggingLevel) {
	}

	/**
	 * Called once the scraping session has finished.
	 */
	void scrapingSessionCompleted();
}
