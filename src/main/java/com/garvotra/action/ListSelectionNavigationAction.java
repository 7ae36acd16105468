/*
 * Defines the list-selection kind of navigation action: it supplies the attributes a list can be
 * matched by and builds a ListSelectionNavigationActionDoer for each matched element. The value to
 * select is the whole stored form-parameter string, not parsed name/value pairs. Finding the
 * elements, saving and ordering are inherited from NavigationAction.
 */
package com.garvotra.action;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.garvotra.scraper.ScrapeableFile;

import org.apache.log4j.Logger;

/**
 * Navigation action that selects an option in a matched list (select element). It reports type
 * code 4, and its form parameters hold the option to select.
 */
public class ListSelectionNavigationAction extends NavigationAction {

	public static Logger log = Logger.getLogger(ListSelectionNavigationAction.class);

	public ListSelectionNavigationAction() {
	}

	/**
	 * Starts with the bare criteria prefix "name=".
	 */
	public ListSelectionNavigationAction(ScrapeableFile scrapeableFile) {
		// A new action starts with a criteria prefix only; the identifier is built from that same
		// string, so it holds attribute "name" and an empty value until the criteria is edited.
		setScrapeableFile(scrapeableFile);
		setCriteria("name=");
		setHtmlElementIdentifier(new HtmlElementIdentifier(getCriteria()));
	}

	public ListSelectionNavigationAction(int navigationActionID, ScrapeableFile scrapeableFile, String name, ScrapeableFile targetScrapeableFile, String criteria, String formParametersToSet, boolean invokedFromScript, int sequence) {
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
	 * Copies every field by reference, so the copy shares the same scrapeable files and
	 * HtmlElementIdentifier object as the source.
	 */
	public ListSelectionNavigationAction(ListSelectionNavigationAction listSelectionNavigationAction) {
		setID(listSelectionNavigationAction.getID());
		setScrapeableFile(listSelectionNavigationAction.getScrapeableFile());
		setName(listSelectionNavigationAction.getName());
		setTargetScrapeableFile(listSelectionNavigationAction.getTargetScrapeableFile());
		setCriteria(listSelectionNavigationAction.getCriteria());
		setInvokedFromScript(listSelectionNavigationAction.getInvokedFromScript());
		setSequence(listSelectionNavigationAction.getSequence());
		setFormParametersToSet(listSelectionNavigationAction.getFormParametersToSet());
		setHtmlElementIdentifier(listSelectionNavigationAction.getHtmlElementIdentifier());
	}

	/**
	 * Attribute names a list can be matched by.
	 */
	public String[] getAttributes() {
		// A new array is built on each call, so a caller may change it without affecting later
		// calls; "text anywhere" equals HtmlElementIdentifier.TEXT_ANYWHERE.
		String[] attributes = new String[] {"id", "name", "text anywhere", "value"};
		return attributes;
	}

	protected NavigationActionDoer getNavigationActionDoerForHtmlElement(HtmlElement htmlElement) {
		// The stored string is passed unparsed, so any session variables in it stay unresolved
		// here and are resolved by the doer when it acts.
		return new ListSelectionNavigationActionDoer(htmlElement, getFormParametersToSetAsSingleValue());
	}

	/**
	 * save() writes this number as the stored type.
	 */
	public int getNavigationActionType() {
		// list selection action type
		return 4;
	}
}
