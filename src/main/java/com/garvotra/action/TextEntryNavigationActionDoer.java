/*
 * Carries out a text entry on one HTML element. It puts a session-resolved value into a textarea
 * or input and returns the page that follows.
 */
package com.garvotra.action;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlTextArea;
import com.garvotra.scraper.ScrapingSessionState;

import java.io.IOException;

import org.apache.log4j.Logger;

public class TextEntryNavigationActionDoer extends NavigationActionDoer {
	
	public static Logger log = Logger.getLogger(TextEntryNavigationActionDoer.class);
	
	/**
	 * Raw value, which may hold variables; it is resolved against the session state only when
	 * doAction runs.
	 */
	private String valueToSet = null;
	
	public TextEntryNavigationActionDoer(HtmlElement htmlElement, String valueToSet) {
		setHtmlElement(htmlElement);
		setValueToSet(valueToSet);
	}
	
	private String getValueToSet() { return valueToSet; }
	private void setValueToSet(String valueToSet) { this.valueToSet = valueToSet; }
	
	/**
	 * Returns null when no element is set. The JavaScript flag is applied to the whole WebClient
	 * behind the element's page, so it also governs any later requests from that client. A
	 * textarea gets its text set and is then clicked, and the click's page is returned. Any other
	 * element is cast to HtmlInput without a check, so it must be an input.
	 */
	public HtmlPage doAction(ScrapingSessionState scrapingSessionState, boolean enableJavaScript) throws IOException {
		
		if (getHtmlElement() == null) {
			return null;
		}
		
		getHtmlElement().getPage().getWebClient().getOptions().setJavaScriptEnabled(enableJavaScript);
		
		if (getHtmlElement() instanceof HtmlTextArea) {
			((HtmlTextArea)getHtmlElement()).setText(scrapingSessionState.resolveVariables(getValueToSet()));
			return (HtmlPage)((HtmlTextArea)getHtmlElement()).click();
		}
		else {
			return (HtmlPage)((HtmlInput)getHtmlElement()).setValueAttribute(scrapingSessionState.resolveVariables(getValueToSet()));
		}
	}
}
