package com.garvotra.common;

/**
 * Receives the log messages of a running job (a scraping session, a proxy session, a
 * script). Only log is required; the levelled methods fall back to it, so an implementation
 * that has no notion of levels logs everything the same way.
 */
public interface Notifiable
{
	public void log(String message);

	public default void logDebug(String message)
	{
		log(message);
	}

	public default void logInfo(String message)
	{
		log(message);
	}

	public default void logWarn(String message)
	{
		log(message);
	}

	public default void logError(String message)
	{
		log(message);
	}
}
