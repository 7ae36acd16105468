package com.garvotra.action;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.garvotra.scraper.ScrapingSessionState;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Clicks one element and returns the page the click leads to.
 */
public class ClickNavigationActionDoer extends NavigationActionDoer
{
	/** Logger for this class. */
	public static Logger log =  Logger.getLogger(ClickNavigationActionDoer.class);	

	////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Parameterized constructor.
	 */

	public ClickNavigationActionDoer(HtmlElement htmlElement)
	{
		setHtmlElement(htmlElement);
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Public Non-Static Methods
	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Performs the specific action that this class represents.
	 * @param scrapingSessionState The current state of the scraping session.
	 * @param enableJavaScript Whether or not to enable JavaScript execution.	
	 * @return An HtmlPage object, if applicable for this type of action; will return null if there is no htmlElement to operate on.
	 * @throws IOException 
	 */

	@Override
	public HtmlPage doAction(
			ScrapingSessionState scrapingSessionState, boolean enableJavaScript) throws IOException
	{
		// With no element there is no click and no page, so callers must handle null.
		if (getHtmlElement() == null)
		{	
			return null;
		}
		
		// Either enable or disable JavaScript, depending on what we were told to do
		getHtmlElement().getPage().getWebClient().getOptions().setJavaScriptEnabled(enableJavaScript);

		// The JavaScript setting above applies to the whole WebClient and stays in effect after
		// this click. The cast fails with ClassCastException if the click does not yield an HTML
		// page.
		return (HtmlPage) getHtmlElement().click();
	}
	
}
