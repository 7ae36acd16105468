package com.garvotra.scraper;

/**
 * An object that scripts can be attached to (scraping session, scrapeable file, extractor pattern
 * or proxy HTTP session).
 */
public interface ScriptInstancesContainer {

	public int getID();

	public String getName();

	public ScriptInstances getScriptInstances();
}
