/*
 * Selects one entry of a matched select list, or marks a matched option as selected, and returns
 * the page that results. The value to select is resolved against the session's variables only when
 * doAction runs. For a select element, the value is looked up first among option values and then
 * among option texts.
 */
package com.garvotra.action;

import com.gargoylesoftware.htmlunit.ElementNotFoundException;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlOption;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;
import com.garvotra.scraper.ScrapingSessionState;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Selects an option of one list. The option is found by its value, or else by its text. A matched
 * option element is selected itself; any other element is left as it is.
 */
public class ListSelectionNavigationActionDoer extends NavigationActionDoer {

	public static Logger log = Logger.getLogger(ListSelectionNavigationActionDoer.class);

	/**
	 * Raw value from the action, which may still contain session variables; null is treated as "".
	 */
	private String valueToSelect = null;

	public ListSelectionNavigationActionDoer(HtmlElement htmlElement, String valueToSelect) {
		setHtmlElement(htmlElement);
		this.valueToSelect = valueToSelect;
	}

	public HtmlPage doAction(ScrapingSessionState scrapingSessionState, boolean enableJavaScript) throws IOException {
		if (getHtmlElement() == null) {
			return null;
		}

		// This setting applies to the page's whole WebClient, not only to this selection, and it
		// is set before selecting so that any script triggered by the change runs, or not,
		// accordingly.
		getHtmlElement().getPage().getWebClient().getOptions().setJavaScriptEnabled(enableJavaScript);

		String value = (valueToSelect == null ? "" : scrapingSessionState.resolveVariables(valueToSelect));

		if (getHtmlElement() instanceof HtmlSelect) {
			HtmlSelect htmlSelect = (HtmlSelect)getHtmlElement();
			HtmlOption htmlOption = null;
			try {
				// Value is tried before text: for an option with value "CA" and text "California",
				// the input "CA" matches by value, while "California" fails by value and then
				// matches by text.
				htmlOption = htmlSelect.getOptionByValue(value);
			}
			catch (ElementNotFoundException enfe) {
				try {
					htmlOption = htmlSelect.getOptionByText(value);
				}
				catch (ElementNotFoundException enfe2) {
					log.warn("The list has no option \"" + value + "\".");
					// An option missing under both lookups only logs a warning and returns the
					// current page unchanged, without throwing.
					return (HtmlPage)getHtmlElement().getPage();
				}
			}
			// HtmlUnit returns the page the selection leads to, which can be a new page when
			// script runs on the change.
			return (HtmlPage)htmlSelect.setSelectedAttribute(htmlOption, true);
		}
		else if (getHtmlElement() instanceof HtmlOption) {
			return (HtmlPage)((HtmlOption)getHtmlElement()).setSelected(true);
		}
		// Any other element type is left untouched and its current page is returned.
		return (HtmlPage)getHtmlElement().getPage();
	}
}
