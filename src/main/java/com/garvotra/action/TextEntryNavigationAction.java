/*
 * Models a navigation action for a text entry element: it records the owning and target scrapeable
 * files, a criteria string and the form parameters to enter. For a matched HtmlElement it creates
 * a TextEntryNavigationActionDoer that holds the form parameters flattened to one value.
 * getAttributes lists the attribute choices for identifying the element, and
 * getNavigationActionType reports the numeric type code.
 */
package com.garvotra.action;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.garvotra.scraper.ScrapeableFile;

import org.apache.log4j.Logger;

public class TextEntryNavigationAction extends NavigationAction {
	
	public static Logger log = Logger.getLogger(TextEntryNavigationAction.class);
			
	public TextEntryNavigationAction() {
	}
	
	/**
	 * setCriteria must run before the identifier is built, because HtmlElementIdentifier is
	 * constructed from getCriteria(), which at that point is the default "name=".
	 */
	public TextEntryNavigationAction(ScrapeableFile scrapeableFile) {
		setScrapeableFile(scrapeableFile);
		setCriteria("name=");
		HtmlElementIdentifier htmlElementIdentifier = new HtmlElementIdentifier(getCriteria());
		setHtmlElementIdentifier(htmlElementIdentifier);
	}

	/**
	 * Unlike the one-argument constructor, this one sets no HtmlElementIdentifier itself and
	 * stores the criteria exactly as passed.
	 */
	public TextEntryNavigationAction(int navigationActionID, ScrapeableFile scrapeableFile, String name, ScrapeableFile targetScrapeableFile, String criteria, String formParametersToSet, boolean invokedFromScript, int sequence) {
		setID(navigationActionID);
		setScrapeableFile(scrapeableFile);
		setName(name);
		setTargetScrapeableFile(targetScrapeableFile);
		setCriteria(criteria);
		setInvokedFromScript(invokedFromScript);
		setSequence(sequence);
		setFormParametersToSet(formParametersToSet);
	}
	
	/**
	 * Copies each field through its getter and setter, so object-valued fields such as the
	 * scrapeable files and the identifier are passed on as the getters return them.
	 */
	public TextEntryNavigationAction(TextEntryNavigationAction textEntryNavigationAction) {
		setID(textEntryNavigationAction.getID());
		setScrapeableFile(textEntryNavigationAction.getScrapeableFile());
		setName(textEntryNavigationAction.getName());
		setTargetScrapeableFile(textEntryNavigationAction.getTargetScrapeableFile());
		setCriteria(textEntryNavigationAction.getCriteria());
		setInvokedFromScript(textEntryNavigationAction.getInvokedFromScript());
		setSequence(textEntryNavigationAction.getSequence());
		setFormParametersToSet(textEntryNavigationAction.getFormParametersToSet());
		setHtmlElementIdentifier(textEntryNavigationAction.getHtmlElementIdentifier());
	}
	
	public String[] getAttributes() {
		// A new array is built on each call, so a caller that changes the returned array does not
		// affect later calls.
		String[] attributes = new String[] {"id", "name", "text anywhere", "value"};
		return attributes;
	}
	
	protected NavigationActionDoer getNavigationActionDoerForHtmlElement(HtmlElement htmlElement) {
		
		// The doer receives one string, built from the form parameters by
		// getFormParametersToSetAsSingleValue, rather than the separate parameters.
		TextEntryNavigationActionDoer doer = new TextEntryNavigationActionDoer(htmlElement, getFormParametersToSetAsSingleValue());
		return doer;
	}
	
	public int getNavigationActionType() {
		// text entry action type
		return 2;
	}
}
