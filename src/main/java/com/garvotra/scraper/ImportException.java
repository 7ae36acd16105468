package com.garvotra.scraper;

/**
 * Thrown when an object was read from an import file but could not be imported. The object that
 * was read stays available to the caller.
 */
public class ImportException extends Exception {

	private Object importedObject = null;

	public ImportException(String message, Object importedObject) {
		super(message);
		this.importedObject = importedObject;
	}

	public Object getImportedObject() {
		return importedObject;
	}
}
