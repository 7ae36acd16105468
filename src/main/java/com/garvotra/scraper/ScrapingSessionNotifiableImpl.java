package com.garvotra.scraper;

/**
 * Class implementing the ScrapingSessionNotifiable interface.
 * This is an "empty" implementation designed to be overwritten
 * by any class utilizing it.
 */
public class ScrapingSessionNotifiableImpl implements ScrapingSessionNotifiable {

	public static org.apache.log4j.Category log =
		org.apache.log4j.Category.getInstance( ScrapingSessionNotifiableImpl.class.getName() );
	
	// This exists so we can have a parent communicate with its only child
	private ScrapingSessionNotifiable parentScrapingSessionNotifiable = null;

	public void log( String message )
	{
		// Do nothing by default
	}

	/**
	 * Completion is forwarded to the parent when one is set. Otherwise it is dropped.
	 */
	public void scrapingSessionCompleted() {
		// Call the parent's method
		if ( getParentScrapingSessionNotifiable() != null ) {
			getParentScrapingSessionNotifiable().scrapingSessionCompleted();
		}
	}

	/**
	 * Holds a single parent. Setting it again replaces the parent, and null stops forwarding.
	 */
	public void setParentScrapingSessionNotifiable(
			ScrapingSessionNotifiable parentScrapingSessionNotifiable) {
		this.parentScrapingSessionNotifiable = parentScrapingSessionNotifiable;
	}

	private ScrapingSessionNotifiable getParentScrapingSessionNotifiable() {
		return parentScrapingSessionNotifiable;
	}
	
	/**
	 * Always -1, whatever setLoggingLevel is given.
	 */
	public int getLoggingLevel() { return -1; }
	public void setLoggingLevel(int loggingLevel) {
		// Do nothing - always keep this to at least none
	}

	public void logDebug(String msg) {
		// do nothing for now
	}
	public void logInfo(String msg) {
		// do nothing for now
	}
	public void logWarn(String msg) {
		// do nothing for now
	}
	public void logError(String msg) {
		// do nothing for now
	}

}
