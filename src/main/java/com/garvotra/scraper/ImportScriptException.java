package com.garvotra.scraper;

/**
 * Thrown when importing a script fails or is refused.
 */
public class ImportScriptException extends Exception {

	public ImportScriptException(String message) {
		super(message);
	}
}
