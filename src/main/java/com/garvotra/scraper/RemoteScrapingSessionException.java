package com.garvotra.scraper;

import org.apache.log4j.Category;

/**
 * <p>The exception class that is thrown whenever an error occurs while connected to a remote scraping session.</p>
 *
 */
public class RemoteScrapingSessionException extends Exception {

    // A logger, used to output program status
    public static Category log = Category.getInstance((RemoteScrapingSessionException.remoteScrapingSessionExceptionClass == null ? (RemoteScrapingSessionException.remoteScrapingSessionExceptionClass = classForName("com.garvotra.scraper.RemoteScrapingSessionException")) : RemoteScrapingSessionException.remoteScrapingSessionExceptionClass).getName());

	/**
	 * The exception message, usually a reason why this exception was thrown
	 */
	private String message = null;

	/**
	 * Constructs a new RemoteScrapingSessionException() with the given message.
	 *
	 * @param exceptionText a String containing the reason why the exception was thrown
	 */
	public RemoteScrapingSessionException(String exceptionText) {
		// The text is kept here rather than passed to Exception's constructor, which is why
		// getMessage is overridden to return it.
		this.message = exceptionText;
	}
	
	/**
	 * Returns the reason why the exception was thrown.
	 *
	 * @return a String containing the reason why the exception was thrown
	 */
	public String getMessage() {
		// Throwable's toString and getLocalizedMessage call this method, so they show the same
		// text.
		return this.message;
	}

	static Class remoteScrapingSessionExceptionClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
